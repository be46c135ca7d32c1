// Stand-in for the attendance base service's modes of the time-range control.
package kd.wtc.wtbs.common.enums.wtctimerange;

public enum WtcTimeRangeTypeEnum {
    EDIT, VIEW
}
