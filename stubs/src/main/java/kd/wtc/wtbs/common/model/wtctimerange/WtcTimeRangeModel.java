// Stand-in for the attendance base service's message to the time-range control.
package kd.wtc.wtbs.common.model.wtctimerange;

public class WtcTimeRangeModel {

    private String event;
    private WtcTimeRangeArgsModel args;
    private long timestamp;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setArgs(WtcTimeRangeArgsModel args) {
        this.args = args;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
