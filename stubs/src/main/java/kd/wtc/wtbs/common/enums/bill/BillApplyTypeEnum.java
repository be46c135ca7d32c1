// Stand-in for the attendance base service's ways of applying: for oneself, for others, in batch.
package kd.wtc.wtbs.common.enums.bill;

public enum BillApplyTypeEnum {
    SELF("0"), OTHER("1"), BATCH("2");

    private final String code;

    BillApplyTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
