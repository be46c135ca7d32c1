// Stand-in for the attendance base service's vacation detail of one day with its time slots.
package kd.wtc.wtbs.wtabm.common.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VaDetailPreviewVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date date;
    private long dateType;
    private BigDecimal applyTimeDay = BigDecimal.ZERO;
    private BigDecimal applyTimeHour = BigDecimal.ZERO;
    private List<VaDetailItemPreviewVo> itemVos = new ArrayList<>();

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getDateType() {
        return dateType;
    }

    public void setDateType(long dateType) {
        this.dateType = dateType;
    }

    public BigDecimal getApplyTimeDay() {
        return applyTimeDay;
    }

    public void setApplyTimeDay(BigDecimal applyTimeDay) {
        this.applyTimeDay = applyTimeDay;
    }

    public BigDecimal getApplyTimeHour() {
        return applyTimeHour;
    }

    public void setApplyTimeHour(BigDecimal applyTimeHour) {
        this.applyTimeHour = applyTimeHour;
    }

    public List<VaDetailItemPreviewVo> getItemVos() {
        return itemVos;
    }

    public void setItemVos(List<VaDetailItemPreviewVo> itemVos) {
        this.itemVos = itemVos;
    }

    /** The day's totals: the sums of its slots. */
    public void adjustApplyTime() {
        applyTimeDay = BigDecimal.ZERO;
        applyTimeHour = BigDecimal.ZERO;
        for (VaDetailItemPreviewVo item : itemVos) {
            applyTimeDay = applyTimeDay.add(item.getApplyTimeDay());
            applyTimeHour = applyTimeHour.add(item.getApplyTimeHour());
        }
    }
}
