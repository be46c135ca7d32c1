/*
 * Collects the inputs of one quota query: the person, the attendance file by both boid and vid,
 * the leave type, a use date, a date range and the bill's apply attributes. Every setter returns
 * this, so a caller can build the whole query in one chained expression. The long ids default to 0
 * and the dates to null when a setter is never called, so a reader cannot tell an unset id from an
 * id of 0.
 */
package kd.wtc.wtabm.common.entity.vaapply;

import java.util.Date;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

/**
 * 额度查询条件
 */
public class VaQuotaInfoVo {

    private long billId;
    /**
     * A chain of change bills is counted once in the quota, as the quota test shows: a change
     * replaces its parent's days instead of adding to them. This field carries the parent id for
     * such a query.
     */
    private long parentBillId;
    /**
     * Kept apart from startDate and endDate, so the query has one day to match against and,
     * separately, the span the leave covers.
     */
    private Date useDate;
    private long attPersonId;
    private long vacationType;
    private long attFileVid;
    private UnifyBillApplyAttr applyAttr;
    private long attFileBoid;
    private Date startDate;
    private Date endDate;

    public VaQuotaInfoVo setBillId(long billId) {
        this.billId = billId;
        return this;
    }

    public long getParentBillId() {
        return parentBillId;
    }

    public VaQuotaInfoVo setParentBillId(long parentBillId) {
        this.parentBillId = parentBillId;
        return this;
    }

    public Date getUseDate() {
        return useDate;
    }

    public VaQuotaInfoVo setUseDate(Date useDate) {
        this.useDate = useDate;
        return this;
    }

    public long getAttPersonId() {
        return attPersonId;
    }

    public VaQuotaInfoVo setAttPersonId(long attPersonId) {
        this.attPersonId = attPersonId;
        return this;
    }

    public long getVacationType() {
        return vacationType;
    }

    public VaQuotaInfoVo setVacationType(long vacationType) {
        this.vacationType = vacationType;
        return this;
    }

    public VaQuotaInfoVo setAttFileVid(long attFileVid) {
        this.attFileVid = attFileVid;
        return this;
    }

    public VaQuotaInfoVo setApplyAttr(UnifyBillApplyAttr applyAttr) {
        this.applyAttr = applyAttr;
        return this;
    }

    public long getAttFileBoid() {
        return attFileBoid;
    }

    public VaQuotaInfoVo setAttFileBoid(long attFileBoid) {
        this.attFileBoid = attFileBoid;
        return this;
    }

    public Date getStartDate() {
        return startDate;
    }

    public VaQuotaInfoVo setStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public VaQuotaInfoVo setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }
}
