// Stand-in for the attendance base service's arguments of the time-range control (a JSON bean).
package kd.wtc.wtbs.common.model.wtctimerange;

import java.util.Date;
import java.util.List;

public class WtcTimeRangeArgsModel {

    private List<String> date;
    private int startMethod;
    private int endMethod;
    private String applyTimeType;
    private Integer minuteStep;
    private Date defaultStartTime;
    private Date defaultEndTime;

    public List<String> getDate() {
        return date;
    }

    public void setDate(List<String> date) {
        this.date = date;
    }

    public int getStartMethod() {
        return startMethod;
    }

    public void setStartMethod(int startMethod) {
        this.startMethod = startMethod;
    }

    public int getEndMethod() {
        return endMethod;
    }

    public void setEndMethod(int endMethod) {
        this.endMethod = endMethod;
    }

    /** The methods the type allows: "1" whole and half days, "2" custom time, "3" both. */
    public String getApplyTimeType() {
        return applyTimeType;
    }

    public void setApplyTimeType(String applyTimeType) {
        this.applyTimeType = applyTimeType;
    }

    public Integer getMinuteStep() {
        return minuteStep;
    }

    public void setMinuteStep(Integer minuteStep) {
        this.minuteStep = minuteStep;
    }

    public Date getDefaultStartTime() {
        return defaultStartTime;
    }

    public void setDefaultStartTime(Date defaultStartTime) {
        this.defaultStartTime = defaultStartTime;
    }

    public Date getDefaultEndTime() {
        return defaultEndTime;
    }

    public void setDefaultEndTime(Date defaultEndTime) {
        this.defaultEndTime = defaultEndTime;
    }
}
