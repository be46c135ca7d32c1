// Stand-in for the attendance base service's vacation rule lookup: the rule row of a vacation type and its change setting.
package kd.wtc.wtbs.business.web.applybill.operatecore.va;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.business.web.applybill.operatecore.extend.WtcAbstractUnityBillAutoOperator;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class VaAutoOperator extends WtcAbstractUnityBillAutoOperator {

    @Override
    protected String getRuleEntity() {
        return "wtp_varule";
    }

    /** The rule row of the vacation type for the attendance file, or null. */
    public DynamicObject getRuleEntry(long attFileBoId, long vaTypeId) {
        for (DynamicObject rule : getAllRule(attFileBoId)) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                if (entry.getLong("vatype.id") == vaTypeId) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The change setting of each day of the range: the rule row when it allows a change; empty when none does. */
    public Map<Date, DynamicObject> getChangeSetDy(long attFileBoId, Date start, Date end, long vaTypeId) {
        Map<Date, DynamicObject> changeSets = new LinkedHashMap<>();
        DynamicObject entry = getRuleEntry(attFileBoId, vaTypeId);
        if (entry == null || !entry.getBoolean("allowchange") || start == null || end == null) {
            return changeSets;
        }
        for (Date day = WTCDateUtils.getDayStartTime(start); !day.after(end); day = WTCDateUtils.addDays(day, 1)) {
            changeSets.put(day, entry);
        }
        return changeSets;
    }
}
