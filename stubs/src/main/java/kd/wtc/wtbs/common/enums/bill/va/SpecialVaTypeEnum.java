// Stand-in for the attendance base service's special vacation types of a base set.
package kd.wtc.wtbs.common.enums.bill.va;

public enum SpecialVaTypeEnum {
    LACTATION_TYPE("1");

    public final String vaType;

    SpecialVaTypeEnum(String vaType) {
        this.vaType = vaType;
    }

    /** The type of a code, or null when the code is empty or unknown. */
    public static SpecialVaTypeEnum getByType(String vaType) {
        for (SpecialVaTypeEnum value : values()) {
            if (value.vaType.equals(vaType)) {
                return value;
            }
        }
        return null;
    }
}
