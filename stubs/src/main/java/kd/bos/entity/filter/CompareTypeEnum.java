// Stand-in for the form platform's compare types of a list filter scheme.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    TODAY("today"), YESTERDAY("yesterday"), THISWEEK("thisweek"), LASTWEEK("lastweek"), THISMONTH("thismonth"),
    LASTMONTH("lastmonth"), LASTONEMONTH("lastonemonth"), LASTTHREEMONTH("lastthreemonth"), THISQUARTER("thisquarter"),
    LASTQUARTER("lastquarter"), THISYEAR("thisyear"), LASTYEAR("lastyear"), TOMORROW("tomorrow"), NEXTWEEK("nextweek"),
    NEXTMONTH("nextmonth"), FUTUREONEMONTH("futureonemonth"), FUTURETHREEMONTH("futurethreemonth"), NEXTYEAR("nextyear"),
    NEXTQUARTER("nextquarter"), BETWEEN("between"), EQUALS("="), GREATER(">"), LESS("<");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The compare type of an id, or null when none has it. */
    public static CompareTypeEnum createCompareTypeEnum(String id) {
        for (CompareTypeEnum value : values()) {
            if (value.id.equalsIgnoreCase(id)) {
                return value;
            }
        }
        return null;
    }
}
