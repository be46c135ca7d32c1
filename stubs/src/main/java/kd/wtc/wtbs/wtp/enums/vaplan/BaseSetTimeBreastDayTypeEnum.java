// Stand-in for the attendance base service's lactation methods; the ids are those of the wtp_breastdaytype records.
package kd.wtc.wtbs.wtp.enums.vaplan;

public enum BaseSetTimeBreastDayTypeEnum {
    COME_LATE(1L), GO_EARLY(2L), CUSTOM(3L);

    public final long id;

    BaseSetTimeBreastDayTypeEnum(long id) {
        this.id = id;
    }

    public static BaseSetTimeBreastDayTypeEnum getById(long id) {
        for (BaseSetTimeBreastDayTypeEnum type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
