// Stand-in for the attendance base service's time unit of a vacation base set: A day, B hour.
package kd.wtc.wtbs.wtp.enums.vaplan;

import kd.bos.dataentity.resource.ResManager;

public enum BaseSetTimeUnitEnum {
    DATE("A"), HOUR("B");

    public final String code;

    BaseSetTimeUnitEnum(String code) {
        this.code = code;
    }

    /** The unit's name in the user's language; empty for an unknown code. */
    public static String getLocalName(String code) {
        if (DATE.code.equals(code)) {
            return ResManager.loadKDString("天", "BaseSetTimeUnitEnum_0", "wtc-wtbs-common");
        }
        if (HOUR.code.equals(code)) {
            return ResManager.loadKDString("小时", "BaseSetTimeUnitEnum_1", "wtc-wtbs-common");
        }
        return "";
    }
}
