// Stand-in for the attendance base service's kinds of checked bill data: the bill entry or the entry page.
package kd.wtc.wtbs.common.enums;

public enum ApplyBillCheckEnum {
    VACATION("owndate"), VACATIONFORM("owndate");

    private final String owndate;

    ApplyBillCheckEnum(String owndate) {
        this.owndate = owndate;
    }

    /** The field that holds the date the application counts for. */
    public String getOwndate() {
        return owndate;
    }
}
