/*
 * Handles custom events from the time-range control on the leave edit form. A range-change event
 * carries two date strings; getDate parses each one by its own method, and the results are written
 * into the model with both methods and a selfadd flag. A choose-time event looks up the shift for
 * one picked day and sends a start/end pair back through the wtctimerange control. Both paths read
 * the raw event arguments as JSON, and any other event name is only logged.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeEventEnum;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.shift.RefDateType;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * @Description 休假编辑页面自定义事件
 */
public class VaInfoCustomEvtEdit extends HRDataBaseEdit  {
    private static final Log LOG = LogFactory.getLog(VaInfoCustomEvtEdit.class);

    @Override
    public void customEvent(CustomEventArgs args) {
        String key = args.getEventName();
        String eventArgs = args.getEventArgs();
        LOG.info("rangeChange事件前端自定义控件数据：{}", eventArgs);

        if (StringUtils.equalsAny(key, WtcTimeRangeEventEnum.RANGE_CHANGE.value)) {
            WtcTimeRangeArgsModel timeRangeArgsModel = JSON.parseObject(eventArgs,WtcTimeRangeArgsModel.class);
            List<String> dateStrs = timeRangeArgsModel.getDate();
            //如果没选值
            if (CollectionUtils.isEmpty(dateStrs) || dateStrs.size() != 2) {
                // A missing list or any size other than two, such as a single picked day, leaves
                // the model untouched.
                return;
            }
            String startDateStr = dateStrs.get(0);
            String endDateStr = dateStrs.get(1);

            // Each end is parsed with its own method, so a minute-precision start can pair with a
            // whole-day end; an unparseable string yields null here.
            Date startDate = getDate(timeRangeArgsModel.getStartMethod(), startDateStr);
            Date endDate = getDate(timeRangeArgsModel.getEndMethod(), endDateStr);
            //真实赋值
            getModel().beginInit();
            getModel().setValue("startmethod", timeRangeArgsModel.getStartMethod());
            getModel().setValue("endmethod", timeRangeArgsModel.getEndMethod());
            getModel().setValue("startdate", startDate);
            getModel().setValue("enddate", endDate);
            //若开始或结束时间为空，则认为是自增
            boolean selfAdd = startDate == null || endDate == null;
            // Either end comes back null from getDate when its text was empty, the literal null,
            // or failed to parse.
            getModel().setValue("selfadd", selfAdd);
            getModel().endInit();
            //若为自增，则清空申请时长
            if (selfAdd) {
                getModel().setValue("applytime", null);
            }
            // Stored on every accepted range change, so the field gets a new value even when the
            // same range is chosen again.
            getModel().setValue("datechange", System.currentTimeMillis());
        } else if(StringUtils.equalsAny(key, WtcTimeRangeEventEnum.SET_CHOOSE_TIME.value)){
            //排班时间区间
            DynamicObject dataEntity = getModel().getDataEntity();
            // The shift lookup uses this single attendance file id, which is also the key used
            // below to pick the shift.
            List<Long> attFileBaseBoIds = Lists.newArrayList(dataEntity.getLong("attfileboid"));
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            String rosterDateStr = jsonObject.getString("date");
            // Anything shorter than ten characters after trimming is rejected; longer text keeps
            // only its first ten, so a date-time string reduces to its yyyy-MM-dd part.
            if(!StringUtils.isNotEmpty(rosterDateStr)||rosterDateStr.trim().length()<10){
                LOG.info("日期格式不正确.");
                return;
            }
            rosterDateStr = rosterDateStr.trim().substring(0,10);
            Date startDate;
            try {
                startDate = WTCDateUtils.parseDate(rosterDateStr, "yyyy-MM-dd");
            }catch (ParseException e){
                LOG.warn("日期格式不正确！{}",rosterDateStr);
                return;
            }
            Date endDate = startDate;
            // Start and end are the same day, so the query covers only the picked roster date.
            DutyShiftResponse shiftResponse = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(attFileBaseBoIds, startDate, endDate);
            // If there is no shift history for that file and day, the result becomes null, which
            // is only logged and sends nothing back to the control.
            Shift shift = shiftResponse.getCurrShiftHis(dataEntity.getLong("attfileboid"), startDate).orElse(null);
            if(shift!=null){
                String startDateStr;
                String endDateStr;
                boolean offNonPlan = shift.getOffNonPlan();
                //休息日
                if(offNonPlan){
                    // When offNonPlan is true, the whole calendar day is offered, from midnight to
                    // 23:59.
                    startDateStr = WTCDateUtils.date2Str(startDate, "yyyy-MM-dd") + " 00:00:00";
                    endDateStr = WTCDateUtils.date2Str(startDate, "yyyy-MM-dd") + " 23:59:00";
                }else{
                    // Otherwise the day is combined with the shift's last start time. The end
                    // moves one day on when the last end reference day is NEXTDAY, so a shift
                    // ending at 02:00 on the next day, picked on day D, gives an end of D+1 at
                    // 02:00.
                    startDate = WTCDateUtils.getDate(startDate, shift.getLastShiftStartDate());
                    if(StringUtils.equals(RefDateType.NEXTDAY.code,shift.getLastRefEndDay())){
                        endDate = WTCDateUtils.addDays(endDate, 1);
                    }
                    endDate = WTCDateUtils.getDate(endDate, shift.getLastShiftEndDate());
                    startDateStr = WTCDateUtils.date2Str(startDate, "yyyy-MM-dd HH:mm:ss");
                    endDateStr = WTCDateUtils.date2Str(endDate, "yyyy-MM-dd HH:mm:ss");
                }
                Map<String,Object> returnMap = Maps.newHashMap();
                returnMap.put("event",WtcTimeRangeEventEnum.CHOOSE_TIME_RESPONSE.value);
                returnMap.put("timestamp",System.currentTimeMillis());
                // type is copied unchanged from the request, and owndate is the ten-character date
                // used for the lookup.
                returnMap.put("type",jsonObject.getString("type"));
                returnMap.put("owndate",rosterDateStr);
                List<String> argsList = Lists.newArrayList(startDateStr, endDateStr);
                returnMap.put("args", argsList);
                // The reply is pushed to the control keyed wtctimerange as a map carrying the
                // CHOOSE_TIME_RESPONSE event name and a fresh timestamp.
                CustomControl customControl = this.getView().getControl("wtctimerange");
                customControl.setData(returnMap);
            }else{
                LOG.info("根据日期未查询到排班：startDate：{},attFileBaseBoIds:{}",startDate,attFileBaseBoIds);
            }
        } else {
            LOG.info("未定义的事件类型：{}", key);
        }
    }


    /**
     * Returns null for an empty string, the text null, or a string that fails to parse. The CUSTOM
     * method needs minute precision (yyyy-MM-dd HH:mm), and any other method is read as a date
     * only. SimpleDateFormat.parse reads from the start of the string and ignores trailing text,
     * so a date-time string under a date-only method keeps only its day.
     */
    private Date getDate(int vamethod, String dateStr) {
        if (StringUtils.isEmpty(dateStr) || StringUtils.equals("null", dateStr)) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            //如果是精确到小时的
            if (vamethod == WtcTimeRangeBtnTypeEnum.CUSTOM.code) {
                return dateTimeFormat.parse(dateStr);
            }
            return dateFormat.parse(dateStr);
        } catch (ParseException e) {
            LOG.warn("日期格式异常", e);
        }
        return null;
    }
}
