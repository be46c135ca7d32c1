/*
 * Carries one leave row between the entry page and the bill as plain getters and setters. It
 * implements Serializable so a whole instance can be stored as text and read back; the card-style
 * test reads it back through the page cache entry VA_INFO_VO with
 * SerializationUtils.deSerializeFromBase64. Both lists start empty rather than null, so callers
 * can add to them at once.
 */
package kd.wtc.wtabm.common.entity.vaapply;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailPreviewVo;

/**
 * 一条休假信息：休假信息页与单据之间传递的数据
 */
public class VaInfoVo implements Serializable {

    /**
     * Held fixed, so a cached instance can still be read after changes that keep the serialized
     * form compatible; Java gives any field added since then its default value.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private int rowIndex;
    /**
     * A new row starts at "0" until a caller sets it; in the card-style test the bill's own
     * billstyle reads "1" when the single-style parameter is on.
     */
    private String billStyle = "0";
    private long parentBillId;
    private long attFileBoid;
    private long attPersonId;
    /**
     * Starts as an empty string rather than null, so a caller can compare it without a null check.
     */
    private String specialVaType = "";
    private long specialVaMethod;
    private boolean notLeave;
    /**
     * setDetailList replaces this list reference outright, so a caller holding the old list no
     * longer sees the row's details.
     */
    private List<VaDetailPreviewVo> detailList = new ArrayList<>();
    /**
     * Every element must itself be Serializable, or serializing this object throws
     * NotSerializableException; VaNonQtApplyCache meets that.
     */
    private List<VaNonQtApplyCache> nonQtApplyCaches = new ArrayList<>();
    private String vaLactationTimeStorageJson;
    private String entryReason;
    private boolean disposable;
    private BigDecimal applyTime;
    private String unit;
    private BigDecimal entryVaTimeDay;
    private BigDecimal entryVaTimeHour;
    /**
     * In the card-style test a 2026-03-02 to 2026-03-03 range leaves endDate equal to data.day(1),
     * the same value the stored bill gets as its enddate.
     */
    private Date startDate;
    private Date endDate;
    private String startDateText;
    private String endDateText;
    private String dynamicObjectBase64;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getBillStyle() {
        return billStyle;
    }

    public void setBillStyle(String billStyle) {
        this.billStyle = billStyle;
    }

    public long getParentBillId() {
        return parentBillId;
    }

    public void setParentBillId(long parentBillId) {
        this.parentBillId = parentBillId;
    }

    public long getAttFileBoid() {
        return attFileBoid;
    }

    public void setAttFileBoid(long attFileBoid) {
        this.attFileBoid = attFileBoid;
    }

    public long getAttPersonId() {
        return attPersonId;
    }

    public void setAttPersonId(long attPersonId) {
        this.attPersonId = attPersonId;
    }

    public String getSpecialVaType() {
        return specialVaType;
    }

    public void setSpecialVaType(String specialVaType) {
        this.specialVaType = specialVaType;
    }

    public long getSpecialVaMethod() {
        return specialVaMethod;
    }

    public void setSpecialVaMethod(long specialVaMethod) {
        this.specialVaMethod = specialVaMethod;
    }

    public boolean getNotLeave() {
        return notLeave;
    }

    public void setNotLeave(boolean notLeave) {
        this.notLeave = notLeave;
    }

    public List<VaDetailPreviewVo> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<VaDetailPreviewVo> detailList) {
        this.detailList = detailList;
    }

    /**
     * There is no setter, so overdraft records are added through this returned list, which this
     * instance creates and keeps for its whole life.
     */
    public List<VaNonQtApplyCache> getNonQtApplyCaches() {
        return nonQtApplyCaches;
    }

    public String getVaLactationTimeStorageJson() {
        return vaLactationTimeStorageJson;
    }

    public void setVaLactationTimeStorageJson(String vaLactationTimeStorageJson) {
        this.vaLactationTimeStorageJson = vaLactationTimeStorageJson;
    }

    public String getEntryReason() {
        return entryReason;
    }

    public void setEntryReason(String entryReason) {
        this.entryReason = entryReason;
    }

    public boolean getDisposable() {
        return disposable;
    }

    public void setDisposable(boolean disposable) {
        this.disposable = disposable;
    }

    public void setApplyTime(BigDecimal applyTime) {
        this.applyTime = applyTime;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getEntryVaTimeDay() {
        return entryVaTimeDay;
    }

    public void setEntryVaTimeDay(BigDecimal entryVaTimeDay) {
        this.entryVaTimeDay = entryVaTimeDay;
    }

    public BigDecimal getEntryVaTimeHour() {
        return entryVaTimeHour;
    }

    public void setEntryVaTimeHour(BigDecimal entryVaTimeHour) {
        this.entryVaTimeHour = entryVaTimeHour;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setStartDateText(String startDateText) {
        this.startDateText = startDateText;
    }

    public void setEndDateText(String endDateText) {
        this.endDateText = endDateText;
    }

    public String getDynamicObjectBase64() {
        return dynamicObjectBase64;
    }

    public void setDynamicObjectBase64(String dynamicObjectBase64) {
        this.dynamicObjectBase64 = dynamicObjectBase64;
    }
}
