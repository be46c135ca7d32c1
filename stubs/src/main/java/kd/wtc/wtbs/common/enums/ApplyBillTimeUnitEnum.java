// Stand-in for the attendance base service's time units of an applied row: A day, B hour.
package kd.wtc.wtbs.common.enums;

public enum ApplyBillTimeUnitEnum {
    DAY("A"), HOUR("B");

    public final String unit;

    ApplyBillTimeUnitEnum(String unit) {
        this.unit = unit;
    }
}
