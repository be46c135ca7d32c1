/*
 * Holds one custom lactation-leave time slot as plain fields, and every setter returns the same
 * object so a whole slot can be built in one chained expression.
 */
package kd.wtc.wtabm.common.entity.vaapply;


/**
 * 哺乳假自定义时间段：第几个时间段、开始和结束（当天的秒数，-1 为空）、是否显示
 */
public class VaInfoTimeFiledVo {

    private int index;
    /**
     * Seconds since midnight, so a start at 09:30 is 9 × 3600 + 30 × 60 = 34200.
     */
    private int timeStart;
    private int timeEnd;
    private boolean visible;

    public int getIndex() {
        return index;
    }

    public VaInfoTimeFiledVo setIndex(int index) {
        this.index = index;
        return this;
    }

    public int getTimeStart() {
        return timeStart;
    }

    public VaInfoTimeFiledVo setTimeStart(int timeStart) {
        this.timeStart = timeStart;
        return this;
    }

    public int getTimeEnd() {
        return timeEnd;
    }

    public VaInfoTimeFiledVo setTimeEnd(int timeEnd) {
        this.timeEnd = timeEnd;
        return this;
    }

    public boolean getVisible() {
        return visible;
    }

    public VaInfoTimeFiledVo setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
