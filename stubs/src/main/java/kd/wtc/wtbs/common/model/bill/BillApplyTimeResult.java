// Stand-in for the attendance base service's applied time of a row: days, hours and the unit shown.
package kd.wtc.wtbs.common.model.bill;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

public class BillApplyTimeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unit;
    private BigDecimal valDay = BigDecimal.ZERO;
    private BigDecimal valHour = BigDecimal.ZERO;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getValDay() {
        return valDay;
    }

    public void setValDay(BigDecimal valDay) {
        this.valDay = valDay;
    }

    public BigDecimal getValHour() {
        return valHour;
    }

    public void setValHour(BigDecimal valHour) {
        this.valHour = valHour;
    }

    /** Days for a day unit, hours otherwise. */
    public BigDecimal getTimeByUnit() {
        return BaseSetTimeUnitEnum.DATE.code.equals(unit) ? valDay : valHour;
    }

    /** The time in its unit as shown, e.g. "2.5天". */
    public String getDesc() {
        BigDecimal time = getTimeByUnit();
        return (time == null ? BigDecimal.ZERO : time).stripTrailingZeros().toPlainString()
            + BaseSetTimeUnitEnum.getLocalName(unit);
    }
}
