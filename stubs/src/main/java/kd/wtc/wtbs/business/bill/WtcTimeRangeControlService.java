// Stand-in for the attendance base service's time-range control: the methods a type allows, and whether a row's range may be applied.
package kd.wtc.wtbs.business.bill;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.common.bill.ApplyTimeTypeParam;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class WtcTimeRangeControlService {

    private static final String PROJECT = "wtc-wtbs-business";
    /** Apply time types: "1" whole and half days, "2" custom time, "3" both. */
    private static final String DAYS_ONLY = "1";
    private static final String CUSTOM_ONLY = "2";

    private static final WtcTimeRangeControlService INSTANCE = new WtcTimeRangeControlService();

    public static WtcTimeRangeControlService getInstance() {
        return INSTANCE;
    }

    public String getDisableTip(String billName) {
        return ResManager.loadKDString("请先选择{0}类型。", "WtcTimeRangeControlService_0", PROJECT, billName);
    }

    /** A row's range may be applied when both dates are set and its methods are ones its type allows. */
    public Tuples.Tuple2<Boolean, String> passCheckTime(DynamicObject data, ApplyBillCheckEnum type, String billName) {
        boolean form = type == ApplyBillCheckEnum.VACATIONFORM;
        DynamicObject vaType = data.getDynamicObject(form ? "vacationtype" : "entryvacationtype");
        if (vaType == null) {
            return Tuples.of(false, getDisableTip(billName));
        }
        Date start = data.getDate(form ? "startdate" : "entrystartdate");
        Date end = data.getDate(form ? "enddate" : "entryenddate");
        if (start == null || end == null) {
            return Tuples.of(false, ResManager.loadKDString("请选择{0}时间。", "WtcTimeRangeControlService_1", PROJECT, billName));
        }
        WtcTimeRangeBtnTypeEnum method = WtcTimeRangeBtnTypeEnum.getEnumByValue(data.getString(form ? "startmethod" : "entrystartmethod"));
        String allowed = vaType.getString("applytimetype");
        boolean custom = method == WtcTimeRangeBtnTypeEnum.CUSTOM;
        if ((custom && DAYS_ONLY.equals(allowed)) || (!custom && CUSTOM_ONLY.equals(allowed))) {
            return Tuples.of(false, ResManager.loadKDString("“{0}”不支持该申请方式。", "WtcTimeRangeControlService_2",
                PROJECT, vaType.getString("name")));
        }
        return Tuples.of(true, "");
    }

    /** Fills the control's arguments: the type's apply time type and step, and the original range as the default, or else the day's work time. */
    public void setApplyTimeTypeData(ApplyTimeTypeParam param, WtcTimeRangeArgsModel argsModel) {
        if (param.getTypeId() != null) {
            DynamicObject type = new HRBaseServiceHelper(param.getEntity()).loadSingle(param.getTypeId());
            if (type != null) {
                argsModel.setApplyTimeType(type.getString(param.getApplyTimeTypeField()));
                argsModel.setMinuteStep(type.getInt(param.getJumpStepField()));
            }
        }
        WtcTimeRangeBtnTypeEnum startMethod = param.getOriStartBtnTypeEnum() == null ? WtcTimeRangeBtnTypeEnum.DAY
            : param.getOriStartBtnTypeEnum();
        WtcTimeRangeBtnTypeEnum endMethod = param.getOriEndBtnTypeEnum() == null ? WtcTimeRangeBtnTypeEnum.DAY
            : param.getOriEndBtnTypeEnum();
        argsModel.setStartMethod(startMethod.code);
        argsModel.setEndMethod(endMethod.code);
        if (param.getOriStartTime() != null && param.getOriEndTime() != null) {
            String pattern = startMethod == WtcTimeRangeBtnTypeEnum.CUSTOM ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
            argsModel.setDate(Arrays.asList(WTCDateUtils.date2Str(param.getOriStartTime(), pattern),
                WTCDateUtils.date2Str(param.getOriEndTime(), pattern)));
            argsModel.setDefaultStartTime(param.getOriStartTime());
            argsModel.setDefaultEndTime(param.getOriEndTime());
            return;
        }
        Date day = param.getOriStartTime() == null ? new Date() : param.getOriStartTime();
        Shift shift = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(Arrays.asList(param.getAttFileBoId()), day, day)
            .getCurrShiftHis(param.getAttFileBoId(), day).orElse(null);
        if (shift != null && !shift.getOffNonPlan()) {
            argsModel.setDefaultStartTime(shift.getLastShiftStartDate());
            argsModel.setDefaultEndTime(shift.getLastShiftEndDate());
        }
    }
}
