// Stand-in for the attendance base service's events of the time-range control.
package kd.wtc.wtbs.common.enums.wtctimerange;

public enum WtcTimeRangeEventEnum {
    CHANGE_TYPE("changeType"), RANGE_CHANGE("rangeChange"), SET_CHOOSE_TIME("setChooseTime"),
    CHOOSE_TIME_RESPONSE("chooseTimeResponse");

    public final String value;

    WtcTimeRangeEventEnum(String value) {
        this.value = value;
    }
}
