/*
 * Keeps a batch leave application form's date range fields in step with the custom time-range
 * control "wtctimerange". When the control raises a range-change event, customEvent parses its
 * JSON arguments and converts both date strings through getDate. It then writes the start and end
 * method and date fields, runs two service checks, and refreshes leave time on a saved bill whose
 * range really changed. When the vacation type changes, propertyChanged first clears the stored
 * range and then sends the control a change-type command built from the new type, so the control
 * and these model fields are the state both paths share.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaApplyService;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaInfoService;
import kd.wtc.wtabm.common.constants.batch.BatchVaInfoConstants;
import kd.wtc.wtbs.business.bill.WtcTimeRangeControlService;
import kd.wtc.wtbs.common.bill.ApplyTimeTypeParam;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeEventEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * @Description 批量休假申请单卡片自定义事件插件
 */
public class BatchVaInfoCustomEvtEdit extends HRCoreBaseBillEdit implements BatchVaInfoConstants {

    /**
     * Fetched once per plugin instance from the application context and used for both range checks
     * in customEvent.
     */
    private BatchVaInfoService batchVaInfoService = WTCAppContextHelper.getBean(BatchVaInfoService.class);
    private static final Log LOG = LogFactory.getLog(BatchVaInfoCustomEvtEdit.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        //假期日历时间范围变更事件
        String key = args.getEventName();
        String eventArgs = args.getEventArgs();
        // Only range-change events are handled here; any other event name gets only the superclass
        // handling.
        if (WTCStringUtils.equals(key, WtcTimeRangeEventEnum.RANGE_CHANGE.value)) {
            WtcTimeRangeArgsModel timeRangeArgsModel = JSON.parseObject(eventArgs, WtcTimeRangeArgsModel.class);
            List<String> dateStrs = timeRangeArgsModel.getDate();
            // Exactly two strings, start then end, are required; any other count leaves the model
            // untouched.
            if (!CollectionUtils.isEmpty(dateStrs) && dateStrs.size() == 2) {
                String startDateStr = dateStrs.get(0);
                String endDateStr = dateStrs.get(1);
                IDataModel model = getModel();
                DynamicObject dataEntity = model.getDataEntity(true);
                int startMethod = timeRangeArgsModel.getStartMethod();
                int endMethod = timeRangeArgsModel.getEndMethod();
                // getDate yields null for an empty string, the text "null" or an unparsable value,
                // so null can end up in the date fields.
                Date startDate = this.getDate(timeRangeArgsModel.getStartMethod(), startDateStr);
                Date endDate = this.getDate(timeRangeArgsModel.getEndMethod(), endDateStr);
                String oldStartMethod = dataEntity.getString("startmethod");
                String oldEndMethod = dataEntity.getString("endmethod");
                Date oldStartDate = dataEntity.getDate("startdate");
                Date oldEndDate = dataEntity.getDate("enddate");
                // The old values must be read before the writes below overwrite them. The entity
                // stores the methods as strings, so the new int codes are compared through
                // String.valueOf, and an old "1" with a new 1 counts as unchanged.
                boolean needRefreshVaTime = !Objects.equals(oldStartMethod, String.valueOf(startMethod)) || !Objects.equals(oldEndMethod, String.valueOf(endMethod))
                        || !Objects.equals(oldStartDate, startDate) || !Objects.equals(oldEndDate, endDate);
                // The four range fields are written together inside one init block, so both checks
                // below can read them back from the model.
                model.beginInit();
                model.setValue("startmethod", timeRangeArgsModel.getStartMethod());
                model.setValue("endmethod", timeRangeArgsModel.getEndMethod());
                model.setValue("startdate", startDate);
                model.setValue("enddate", endDate);
                model.endInit();
                // Written after endInit with the current millisecond time, so the value differs on
                // every range change.
                model.setValue("datechange", System.currentTimeMillis());
                //校验所选休假时间
                BillResponse billResponse = batchVaInfoService.checkBatchVaDateRange(model);
                if (!billResponse.isSuccess()) {
                    this.getView().showTipNotification(billResponse.topErrMsg());
                    model.setValue("applytimetxt", "-");
                    return;
                }
                //休假日期与休假类型规则校验
                BillResponse response = batchVaInfoService.checkDateRule(model);
                if (!response.isSuccess()) {
                    model.setValue("applytimetxt", "-");
                    return;
                }
                // The refresh runs only for a bill that is not in ADDNEW status and only when at
                // least one of the four range values differs from what was stored.
                if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus() && needRefreshVaTime) {
                    BatchVaApplyService.INSTANCE.refreshVaTime(this.getView());
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        // The order matters: the clear runs first, so changeVaTypeEvent reads null start and end
        // dates and methods and passes them on as the original values.
        if ("vacationtype".equals(name)) {
            //1、批量休假类型变更时清空已选时间范围
            changeTypeAndCleanEvent();
            //2、休假类型触发页面自定义控件自定义事件命令
            changeVaTypeEvent(args);
        }
    }

    /**
     * 【休假类型】变更时，触发页面自定义控件自定义事件命令，
     * 按新休假类型重置假期日历的可选时间类型。
     */
    private void changeVaTypeEvent(PropertyChangedArgs args) {
        //变更时的休假类型
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The type id comes from the first change-set entry, or from the bill's current
        // vacationtype when args is null. It is null when the type was cleared.
        Long typeId;
        if (args != null) {
            Object newValue = args.getChangeSet()[0].getNewValue();
            typeId = newValue == null ? null : ((DynamicObject) newValue).getLong("id");
        } else {
            typeId = dataEntity.getLong("vacationtype.id");
        }
        //非新增状态下取首行分录的考勤档案
        long attFileBoId = 0L;
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW != status) {
            DynamicObjectCollection entryEntityColl = dataEntity.getDynamicObjectCollection("entryentity");
            if (WTCCollections.isNotEmpty(entryEntityColl)) {
                DynamicObject dynamicObject = entryEntityColl.get(0);
                attFileBoId = dynamicObject.getLong("attfile.id");
            }
        }
        WtcTimeRangeModel wtcTimeRangeModel = new WtcTimeRangeModel();
        WtcTimeRangeArgsModel argsModel = new WtcTimeRangeArgsModel();
        // 已选的开始时间
        Date startTime = dataEntity.getDate("startdate");
        // 已选的结束时间
        Date endTime = dataEntity.getDate("enddate");
        // 开始时间快捷选择值
        String startMethod = dataEntity.getString("startmethod");
        // 结束时间快捷选择值
        String endMethod = dataEntity.getString("endmethod");
        // The parameter names the vacation type entity and its applytimetype and jumpstep fields.
        // setApplyTimeTypeData then fills argsModel from it, so every setter call here must come
        // before that call.
        ApplyTimeTypeParam applyTimeTypeParam = new ApplyTimeTypeParam();
        applyTimeTypeParam.setEntity("wtbd_vacationtype");
        applyTimeTypeParam.setApplyTimeTypeField("applytimetype");
        applyTimeTypeParam.setJumpStepField("jumpstep");
        applyTimeTypeParam.setTypeId(typeId);
        applyTimeTypeParam.setAttFileBoId(attFileBoId);
        applyTimeTypeParam.setOriStartTime(startTime);
        applyTimeTypeParam.setOriEndTime(endTime);
        applyTimeTypeParam.setOriStartBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(startMethod));
        applyTimeTypeParam.setOriEndBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(endMethod));
        applyTimeTypeParam.setDisableTip(WtcTimeRangeControlService.getInstance().getDisableTip(BillTypeEnum.VACATIONBILL.getBillName()));
        WtcTimeRangeControlService.getInstance().setApplyTimeTypeData(applyTimeTypeParam, argsModel);
        CustomControl customControl = this.getView().getControl("wtctimerange");
        wtcTimeRangeModel.setEvent(WtcTimeRangeEventEnum.CHANGE_TYPE.value);
        wtcTimeRangeModel.setArgs(argsModel);
        // The current time makes each payload sent to the control carry a different timestamp.
        wtcTimeRangeModel.setTimestamp(new Date().getTime());
        customControl.setData(wtcTimeRangeModel);
    }

    /**
     * 批量休假类型变更时，清空已选日期范围与快捷选择值，并标记为自助添加。
     */
    private void changeTypeAndCleanEvent() {
        //批量初始化
        IDataModel model = this.getModel();
        model.beginInit();
        //已选日期范围字段清空
        model.setValue("startdate", null);
        model.setValue("enddate", null);
        model.setValue("startmethod", null);
        model.setValue("endmethod", null);
        // Set to TRUE in the same init block as the cleared range fields.
        model.setValue("selfadd", Boolean.TRUE);
        //批量提交
        model.endInit();
    }


    /**
     * Chooses the pattern from the quick-select code: CUSTOM parses "yyyy-MM-dd HH:mm", and every
     * other code parses "yyyy-MM-dd". SimpleDateFormat.parse ignores trailing text, so a value
     * with a time under a non-CUSTOM code keeps only its date part. New formatters are built on
     * each call because SimpleDateFormat is not thread-safe.
     */
    private Date getDate(int vamethod, String dateStr) {
        if (WTCStringUtils.isEmpty(dateStr) || WTCStringUtils.equals("null", dateStr)) {
            LOG.warn("【批量休假自定义事件】日期格式不正确，dateStr：{}", dateStr);
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            if (vamethod == WtcTimeRangeBtnTypeEnum.CUSTOM.code) {
                return dateTimeFormat.parse(dateStr);
            } else {
                return dateFormat.parse(dateStr);
            }
        } catch (ParseException ex) {
            // A parse failure is logged together with the input and the method falls through to
            // return null, so callers see the same result as for an empty input.
            LOG.warn("【批量休假自定义事件】日期格式异常。dateStr：{}", dateStr, ex);
        }
        return null;
    }

}
