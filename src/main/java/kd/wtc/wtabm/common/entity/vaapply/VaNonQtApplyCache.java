/*
 * Pairs a leave type id with an overdraft amount; it is Serializable because it sits in the list
 * that VaInfoVo serializes with itself.
 */
package kd.wtc.wtabm.common.entity.vaapply;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 不足额度仍可申请（透支）的休假记录
 */
public class VaNonQtApplyCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private long vaTypeId;
    private BigDecimal overdraftValue;

    public long getVaTypeId() {
        return vaTypeId;
    }

    public void setVaTypeId(long vaTypeId) {
        this.vaTypeId = vaTypeId;
    }

    public void setOverdraftValue(BigDecimal overdraftValue) {
        this.overdraftValue = overdraftValue;
    }
}
