// Stand-in for the attendance base service's start and end methods of a time range: whole day, morning, afternoon, custom time.
package kd.wtc.wtbs.common.enums.wtctimerange;

public enum WtcTimeRangeBtnTypeEnum {
    DAY(1), HALF_UP(2), HALF_DOWN(3), CUSTOM(4);

    public final int code;
    public final String value;

    WtcTimeRangeBtnTypeEnum(int code) {
        this.code = code;
        this.value = String.valueOf(code);
    }

    /** The method of a value, or null when the value is empty or unknown. */
    public static WtcTimeRangeBtnTypeEnum getEnumByValue(String value) {
        for (WtcTimeRangeBtnTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public static String getValueByCode(int code) {
        return String.valueOf(code);
    }
}
