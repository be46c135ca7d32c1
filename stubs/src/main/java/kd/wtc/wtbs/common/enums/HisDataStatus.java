// Stand-in for the attendance base service's data status of versioned records.
package kd.wtc.wtbs.common.enums;

public enum HisDataStatus {
    EFFECTIVE("1");

    public final String code;

    HisDataStatus(String code) {
        this.code = code;
    }
}
