// Stand-in for the attendance base service's check of one application row: the attendance file, and the time of a range over the shifts.
package kd.wtc.wtbs.business.web.applybill.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.shift.RefDateType;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public abstract class BillEntityCheckService {

    private static final String PROJECT = "wtc-wtbs-business";
    private static final BigDecimal MINUTES_PER_HOUR = new BigDecimal(60);

    protected long attFileBoId;
    protected ApplyBillCheckEnum checkEnum;
    protected DynamicObject dyObject;
    protected boolean needCheckAttFileAuth;
    protected UnifyBillApplyAttr applyAttr;

    protected void init(long attFileBoId, ApplyBillCheckEnum checkEnum, DynamicObject dyObject,
                        boolean needCheckAttFileAuth, UnifyBillApplyAttr applyAttr) {
        this.attFileBoId = attFileBoId;
        this.checkEnum = checkEnum;
        this.dyObject = dyObject;
        this.needCheckAttFileAuth = needCheckAttFileAuth;
        this.applyAttr = applyAttr;
    }

    /** The attendance file exists, is enabled, and (when asked) the current user has rights on its org. */
    public BillResponse checkAttfile() {
        DynamicObject attFile = new HRBaseServiceHelper("wtp_attfile").loadSingle(attFileBoId);
        if (attFile == null) {
            return BillResponse.error(ResManager.loadKDString("考勤档案不存在。", "BillEntityCheckService_0", PROJECT));
        }
        if (!"1".equals(attFile.getString("enable"))) {
            return BillResponse.error(ResManager.loadKDString("考勤档案“{0}”已失效。", "BillEntityCheckService_1",
                PROJECT, attFile.getString("name")));
        }
        if (needCheckAttFileAuth) {
            QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and(new QFilter("org", "=", attFile.getLong("org.id")));
            if (new HRBaseServiceHelper("perm_userorg").loadDynamicObject(filter) == null) {
                return BillResponse.error(ResManager.loadKDString("无考勤档案“{0}”的数据权限。", "BillEntityCheckService_2",
                    PROJECT, attFile.getString("name")));
            }
        }
        return BillResponse.success(attFile);
    }

    /** Dates in order and start and end methods that match; the data is the date the row counts for. */
    public abstract BillResponse checkStartDateAndEndDate();

    /** The base set of the row is found and may be applied; the data is the base set. */
    public abstract BillResponse checkBaseSetBaseInfo();

    /** The base set found by the last check, or null. */
    public abstract DynamicObject getBaseSetDy();

    /** The fields the base set requires, or an empty list. */
    public abstract List<String> getMustInput();

    /** The roster days of the attendance file in the range. */
    protected DutyShiftResponse getDutyShifts(Date start, Date end) {
        return EvaluationServiceHelper.getDutyShiftsByAttFileBoId(Collections.singletonList(attFileBoId), start, end);
    }

    /**
     * The time of a range, day by day over the shifts: a rest day counts nothing; whole and half days count the
     * day's work hours or half of them (a morning end or an afternoon start is half); a custom time counts its
     * overlap with the work time. Days are the hours over each day's work hours.
     */
    protected BillApplyTimeResult calcApplyTime(Date start, Date end, WtcTimeRangeBtnTypeEnum startMethod,
                                                WtcTimeRangeBtnTypeEnum endMethod, String unit) {
        BillApplyTimeResult result = new BillApplyTimeResult();
        result.setUnit(unit);
        BigDecimal days = BigDecimal.ZERO;
        BigDecimal hours = BigDecimal.ZERO;
        boolean custom = startMethod == WtcTimeRangeBtnTypeEnum.CUSTOM;
        Date firstDay = WTCDateUtils.getDayStartTime(start);
        Date lastDay = WTCDateUtils.getDayStartTime(end);
        DutyShiftResponse shifts = getDutyShifts(firstDay, lastDay);
        for (Date day = firstDay; !day.after(lastDay); day = WTCDateUtils.addDays(day, 1)) {
            Shift shift = shifts.getCurrShiftHis(attFileBoId, day).orElse(null);
            if (shift == null || shift.getOffNonPlan()) {
                continue;
            }
            long workStart = shift.getLastShiftStartDate().getTime();
            long workEnd = (RefDateType.NEXTDAY.code.equals(shift.getLastRefEndDay())
                ? WTCDateUtils.addDays(shift.getLastShiftEndDate(), 1) : shift.getLastShiftEndDate()).getTime();
            long middle = workStart + (workEnd - workStart) / 2;
            long from;
            long to;
            if (custom) {
                from = Math.max(workStart, start.getTime());
                to = Math.min(workEnd, end.getTime());
            } else {
                from = day.equals(firstDay) && startMethod == WtcTimeRangeBtnTypeEnum.HALF_DOWN ? middle : workStart;
                to = day.equals(lastDay) && endMethod == WtcTimeRangeBtnTypeEnum.HALF_UP ? middle : workEnd;
            }
            if (to <= from) {
                continue;
            }
            BigDecimal share = new BigDecimal(to - from).divide(new BigDecimal(workEnd - workStart), 4, RoundingMode.HALF_UP);
            BigDecimal workHours = shift.getWorkHours().signum() > 0 ? shift.getWorkHours()
                : new BigDecimal((workEnd - workStart) / 60000).divide(MINUTES_PER_HOUR, 2, RoundingMode.HALF_UP);
            BigDecimal dayHours = custom ? new BigDecimal((to - from) / 60000).divide(MINUTES_PER_HOUR, 2, RoundingMode.HALF_UP)
                : workHours.multiply(share);
            hours = hours.add(dayHours);
            days = days.add(dayHours.divide(workHours, 4, RoundingMode.HALF_UP));
        }
        result.setValHour(hours.setScale(2, RoundingMode.HALF_UP));
        result.setValDay(days.setScale(2, RoundingMode.HALF_UP));
        return result;
    }
}
