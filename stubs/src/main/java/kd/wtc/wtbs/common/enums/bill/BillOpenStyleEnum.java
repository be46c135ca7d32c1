// Stand-in for the attendance base service's bill styles: rows in a grid (MULTI) or one card (SINGLE).
package kd.wtc.wtbs.common.enums.bill;

public enum BillOpenStyleEnum {
    MULTI("0"), SINGLE("1");

    private final String code;

    BillOpenStyleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
