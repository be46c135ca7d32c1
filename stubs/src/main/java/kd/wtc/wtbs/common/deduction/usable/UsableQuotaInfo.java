// Stand-in for the attendance base service's usable-quota item of one quota account (a JSON bean).
package kd.wtc.wtbs.common.deduction.usable;

import java.math.BigDecimal;
import java.util.Date;

public class UsableQuotaInfo {

    private Long qtTypeId;
    private BigDecimal ownValue;
    private BigDecimal usableValue;
    private BigDecimal freezeValue;
    private BigDecimal usedValue;
    private BigDecimal canBeOdValue;
    private BigDecimal useOdValue;
    private String unit;
    private Date useStartDate;
    private Date useEndDate;

    public Long getQtTypeId() {
        return qtTypeId;
    }

    public void setQtTypeId(Long qtTypeId) {
        this.qtTypeId = qtTypeId;
    }

    public BigDecimal getOwnValue() {
        return ownValue;
    }

    public void setOwnValue(BigDecimal ownValue) {
        this.ownValue = ownValue;
    }

    public BigDecimal getUsableValue() {
        return usableValue;
    }

    public void setUsableValue(BigDecimal usableValue) {
        this.usableValue = usableValue;
    }

    public BigDecimal getFreezeValue() {
        return freezeValue;
    }

    public void setFreezeValue(BigDecimal freezeValue) {
        this.freezeValue = freezeValue;
    }

    public BigDecimal getUsedValue() {
        return usedValue;
    }

    public void setUsedValue(BigDecimal usedValue) {
        this.usedValue = usedValue;
    }

    public BigDecimal getCanBeOdValue() {
        return canBeOdValue;
    }

    public void setCanBeOdValue(BigDecimal canBeOdValue) {
        this.canBeOdValue = canBeOdValue;
    }

    public BigDecimal getUseOdValue() {
        return useOdValue;
    }

    public void setUseOdValue(BigDecimal useOdValue) {
        this.useOdValue = useOdValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Date getUseStartDate() {
        return useStartDate;
    }

    public void setUseStartDate(Date useStartDate) {
        this.useStartDate = useStartDate;
    }

    public Date getUseEndDate() {
        return useEndDate;
    }

    public void setUseEndDate(Date useEndDate) {
        this.useEndDate = useEndDate;
    }
}
