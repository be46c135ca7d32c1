/*
 * Form plugin for importing vacation applications. initImportData fills three instance maps from
 * the source rows, each keyed by attendance file number, and afterImportData reads them for each
 * imported bill, so it must run first. afterImportData copies the imported vaentry times onto the
 * entry dates and checks each entry in a fixed order, stopping at the first failure. It then
 * checks required fields, resolves the attendance file, person and record in numberAndTop1 by
 * number, and refuses an application made for the current user. Every rejection adds a cancel
 * message and cancels the event.
 */
package kd.wtc.wtabm.formplugin.web.vaimport;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtabm.business.vaapply.VaCommonService;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * @Description 休假单批量导入
 */
public class VaApplyImportEdit extends HRDataBaseEdit {

    private final static Log LOG = LogFactory.getLog(VaApplyImportEdit.class);

    /**
     * Record for each attendance file number, filled by initBillImportData; a number with no entry
     * here is reported in afterImportData as lacking data permission.
     */
    private Map<String, DynamicObject> numberAndTop1 = new HashMap<>(16);
    /**
     * Person object for each attendance file number; copied into the bill's personid once the file
     * passes judgeAttFile.
     */
    private Map<String, DynamicObject> numberAndPersonDy = new HashMap<>(16);
    /**
     * Attendance file object for each number; validated by judgeAttFile and then stored in
     * attfile.
     */
    private Map<String, DynamicObject> numberAndAttFileBoDy = new HashMap<>(16);
    private Long personId = null;

    /**
     * Fetches the current user id from BillUnifyService on first use and caches it for this plugin
     * instance; a null result is not cached, so the next call asks again.
     */
    private Long getPersonId(){
        if(personId == null){
            personId = BillUnifyService.getUserId();
        }
        return personId;
    }


    /**
     * Collects every missing required field instead of stopping at the first, so one import
     * reports all gaps; header errors use row 0 and entry errors use the entry index i. Returns
     * true if any check failed.
     */
    private boolean checkMustInput(DynamicObject billDyn, ImportDataEventArgs e){
        boolean fail = false;
        if(billDyn.get("org") == null){
            e.addCancelMessage(0,0,ResManager.loadKDString("考勤管理组织为必填项。","VaApplyImportEdit_13", "wtc-wtabm-formplugin", new Object[0]));
            fail =  true;
        }
        if(billDyn.get("attfilebasef7") == null){
            e.addCancelMessage(0,0,ResManager.loadKDString("休假员工为必填项。","VaApplyImportEdit_14", "wtc-wtabm-formplugin", new Object[0]));
            fail = true;
        }
        //验证分录字段
        //获取分录实体
        DynamicObjectCollection entries = billDyn.getDynamicObjectCollection("entryentity");
        for(int i=0; i<entries.size(); i++){
            DynamicObject row = entries.get(i);
            if(row.get("entryvacationtype") == null){
                e.addCancelMessage(i,0,ResManager.loadKDString("休假类型为必填项。"
                        ,"VaApplyImportEdit_15", "wtc-wtabm-formplugin", new Object[0]));
                fail = true;
            }
            if(row.get("entrystartmethod") == null){
                e.addCancelMessage(i,0,ResManager.loadKDString("休假方式（开始）为必填项。"
                ,"VaApplyImportEdit_16", "wtc-wtabm-formplugin", new Object[0]));
                fail = true;
            }
            if(row.get("entrystartdate") == null){
                e.addCancelMessage(i,0,ResManager.loadKDString("休假开始日期为必填项。"
                        ,"VaApplyImportEdit_17", "wtc-wtabm-formplugin", new Object[0]));
                fail = true;
            }
            if(row.get("entryendmethod") == null){
                e.addCancelMessage(i,0,ResManager.loadKDString("休假方式（结束）为必填项。",
                        "VaApplyImportEdit_18", "wtc-wtabm-formplugin", new Object[0]));
                fail = true;
            }
            if(row.get("entryenddate") == null){
                e.addCancelMessage(i,0,ResManager.loadKDString("休假结束日期为必填项。",
                        "VaApplyImportEdit_19", "wtc-wtabm-formplugin", new Object[0]));
                fail = true;
            }
        }
        return fail;
    }


    /**
     * With no source rows nothing is preloaded and the maps stay empty, so every number later
     * misses numberAndTop1.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        if(CollectionUtils.isEmpty(sourceDataList)){
            return;
        }
        BillCommonService commonService = new BillCommonService();
        commonService.initBillImportData(getView(), sourceDataList, numberAndTop1,
                numberAndPersonDy, numberAndAttFileBoDy);
    }

    @Override
    public void afterImportData(ImportDataEventArgs eventArgs) {
        super.afterImportData(eventArgs);
        BillModel billModel = (BillModel) eventArgs.getSource();
        // 获取实体
        DynamicObject dataEntity = billModel.getDataEntity(true);
        // When no handling is needed, handperson and handreason are cleared so imported values for
        // them are not kept.
        Boolean isneedhand = dataEntity.getBoolean("isneedhand");
        if(!isneedhand){
            dataEntity.set("handperson", null);
            dataEntity.set("handreason", null);
        }
        VaCommonService vaCommonService = new VaCommonService();
        // One timestamp shared by every entry; owndate is set only on entries that pass all four
        // checks.
        Date now = new Date();
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        int entryCount = dynamicObjectCollection.size();
        for (int idx = 0; idx < entryCount; idx++) {
            DynamicObject entry = dynamicObjectCollection.get(idx);
            // The import fills vaentrystartdate and vaentryenddate; the checks and checkMustInput
            // read entrystartdate and entryenddate, so the values are copied first.
            entry.set("entrystartdate", entry.get("vaentrystartdate"));
            entry.set("entryenddate", entry.get("vaentryenddate"));
            // A missing date is reported by the must-input check below.
            if (entry.get("entrystartdate") == null || entry.get("entryenddate") == null) {
                continue;
            }
            // The four checks run in this order, and the first failure cancels the whole bill and
            // returns, skipping later entries, the required-field check and the applicant steps.
            // The position passed to getMsg is 1-based: the third entry has idx 2 and passes 3.
            if (isIllegalStart(entryCount, idx + 1, entry, eventArgs, vaCommonService)) {
                eventArgs.setCancel(true);
                return;
            }
            if (isIllegalEnd(entryCount, idx + 1, entry, eventArgs, vaCommonService)) {
                eventArgs.setCancel(true);
                return;
            }
            if (isIllegalDateRange(entryCount, idx + 1, entry, eventArgs, vaCommonService)) {
                eventArgs.setCancel(true);
                return;
            }
            if (isIllegalMethod(entryCount, idx + 1, entry, eventArgs, vaCommonService)) {
                eventArgs.setCancel(true);
                return;
            }
            entry.set("owndate", now);
        }


        //验证必填项
        if(checkMustInput(dataEntity, eventArgs)){
            eventArgs.setCancel(true);
            return;
        }


        //设置申请人
        DynamicObject attFileF7Dy = dataEntity.getDynamicObject("attfilebasef7");

        if(attFileF7Dy != null) {
            String number = attFileF7Dy.getString("number");
            // An empty number ends processing with no message and no cancel, leaving attfile and
            // personid unset.
            if (HRStringUtils.isEmpty(number)) {
                return;
            }

            // attFileDy is null when this number was not among the preloaded source rows;
            // judgeAttFile receives it as it is.
            DynamicObject attFileDy = numberAndAttFileBoDy.get(number);

            String attFileError = BillCommonService.getInstance()
                    .judgeAttFile(attFileDy, BillTypeEnum.VACATIONBILL.getBillName());

            if (HRStringUtils.isNotEmpty(attFileError)) {
                eventArgs.addCancelMessage(0, 0, attFileError);
                eventArgs.setCancel(true);
                return;
            } else {
                // personid is set here because the self-application check below reads personid.id.
                dataEntity.set("attfile", attFileDy);
                dataEntity.set("personid", numberAndPersonDy.get(number));
            }
            DynamicObject top1Dy = numberAndTop1.get(number);
            if (top1Dy == null) {
                eventArgs.addCancelMessage(0, 0, ResManager.loadKDString("您未有”档案编号“" + "为%s的数据权限，新增数据失败。",
                        "VaApplyImportEdit_1", "wtc-wtabm-formplugin", new Object[]{number}));
                eventArgs.setCancel(true);
                return;
            }

            // Replaces the imported reference with the preloaded record for the same number.
            dataEntity.set("attfilebasef7", top1Dy);

            Long attPerson = getPersonId();
            if (attPerson != null) {
                // 不能代自己发起申请
                if (dataEntity.getLong("personid.id") == attPerson) {
                    eventArgs.addCancelMessage(0, 0,
                            ResManager.loadKDString("不可代自己发起申请操作。", "VaApplyImportEdit_12", "wtc-wtabm-formplugin", new Object[0]));
                    eventArgs.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Rejects an entry whose start is later than its end; equal times pass. Example: start
     * 2023-03-02 00:00 and end 2023-03-01 00:00 give a larger start value, so the entry is
     * rejected. Any exception while reading the dates reports the default template message.
     */
    private boolean isIllegalDateRange(int entryCount, int idx, DynamicObject entry, ImportDataEventArgs eventArgs, VaCommonService vaCommonService) {
        try {
            Date start = entry.getDate("entrystartdate");
            Date end = entry.getDate("entryenddate");
            if (start.getTime() <= end.getTime()) {
                return false;
            }
            String msg = vaCommonService.getMsg(entryCount, idx, VaKDStringHelper.startTimeAfterEndTime());
            dealImport(eventArgs, msg);
            return true;
        } catch (Exception exp) {
            LOG.warn(exp);
            this.dealImport(eventArgs, this.getDefaultMsg());
            eventArgs.addCancelMessage(0, 0, this.getDefaultMsg());
            eventArgs.setCancel(true);
            return true;
        }
    }

    /**
     * For the DAY, HALF_UP and HALF_DOWN start methods the start must fall exactly at midnight:
     * getZeroDate truncates it and the two times are compared. Example: 2023-03-01 09:00 truncates
     * to 2023-03-01 00:00, the times differ, and the entry is rejected. CUSTOM and other methods
     * skip the check.
     */
    private boolean isIllegalStart(int entryCount, int idx, DynamicObject entry, ImportDataEventArgs eventArgs, VaCommonService validateService) {
        try {
            String startMethod = entry.getString("entrystartmethod");
            Date start = entry.getDate("entrystartdate");
            // 全天、上半天、下半天
            if (StringUtils.equalsAny(startMethod, WtcTimeRangeBtnTypeEnum.HALF_UP.value, WtcTimeRangeBtnTypeEnum.HALF_DOWN.value, WtcTimeRangeBtnTypeEnum.DAY.value)) {
                Date startZero = WTCDateUtils.getZeroDate(start);
                if (startZero.getTime() != start.getTime()) {
                    String msg = validateService.getMsg(entryCount, idx, ResManager.loadKDString("“休假方式（开始）”等于全天/上半天/下半天时，“休假开始时间”格式只能填写年月日部分（如：2023-03-01 00:00:00）。",
                            "VaApplyImportEdit_5", "wtc-wtabm-formplugin", new Object[0]));
                    dealImport(eventArgs, msg);
                    return true;
                }
            }
            return false;
        } catch (Exception exp) {
            LOG.warn(exp);
            // An exception here reports the default message with the entry position added by
            // getMsg.
            eventArgs.addCancelMessage(0, 0, validateService.getMsg(entryCount, idx, this.getDefaultMsg()));
            eventArgs.setCancel(true);
            return true;
        }
    }


    /**
     * Same rule as isIllegalStart, applied to the end method and end date: for DAY, HALF_UP and
     * HALF_DOWN the end must be at midnight.
     */
    private boolean isIllegalEnd(int entryCount, int idx, DynamicObject entry, ImportDataEventArgs eventArgs, VaCommonService validateService) {
        try {
            String endMethod = entry.getString("entryendmethod");
            Date end = entry.getDate("entryenddate");
            // 全天、上半天、下半天
            if (StringUtils.equalsAny(endMethod, WtcTimeRangeBtnTypeEnum.HALF_UP.value, WtcTimeRangeBtnTypeEnum.HALF_DOWN.value, WtcTimeRangeBtnTypeEnum.DAY.value)) {
                Date endZero = WTCDateUtils.getZeroDate(end);
                if (endZero.getTime() != end.getTime()) {
                    String msg = validateService.getMsg(entryCount, idx, ResManager.loadKDString("“休假方式（结束）”等于全天/上半天/下半天时，“休假结束时间”格式只能填写年月日部分（如：2023-03-01 00:00:00）。",
                            "VaApplyImportEdit_6", "wtc-wtabm-formplugin", new Object[0]));
                    dealImport(eventArgs, msg);
                    eventArgs.setCancel(true);
                    return true;
                }
            }
        } catch (Exception exp) {
            LOG.warn(exp);
            String msg = validateService.getMsg(entryCount, idx, this.getDefaultMsg());
            this.dealImport(eventArgs, msg);
            return true;
        }
        return false;
    }

    /**
     * Checks how the start and end methods pair up: DAY needs DAY; HALF_UP needs HALF_UP or
     * HALF_DOWN; HALF_DOWN needs HALF_DOWN, or HALF_UP on a later day; CUSTOM needs CUSTOM; any
     * other start value passes.
     */
    private boolean isIllegalMethod(int entryCount, int idx, DynamicObject entry, ImportDataEventArgs eventArgs, VaCommonService validateService) {
        try {
            String startMethod = entry.getString("entrystartmethod");
            String endMethod = entry.getString("entryendmethod");
            if (WtcTimeRangeBtnTypeEnum.DAY.value.equals(startMethod)) {
                if (!WtcTimeRangeBtnTypeEnum.DAY.value.equals(endMethod)) {
                    String msg = validateService.getMsg(entryCount, idx, VaKDStringHelper.startMethodDayCheck());
                    this.dealImport(eventArgs, msg);
                    return true;
                }
            } else {
                // Computed once and shared by the HALF_UP and HALF_DOWN branches.
                boolean endMethodIsNotHalf = !WtcTimeRangeBtnTypeEnum.HALF_UP.value.equals(endMethod) && !WtcTimeRangeBtnTypeEnum.HALF_DOWN.value.equals(endMethod);
                if (WtcTimeRangeBtnTypeEnum.HALF_UP.value.equals(startMethod)) {
                    if (endMethodIsNotHalf) {
                        String msg = validateService.getMsg(entryCount, idx, VaKDStringHelper.startMethodHalfUpCheck());
                        this.dealImport(eventArgs, msg);
                        return true;
                    }
                } else if (WtcTimeRangeBtnTypeEnum.HALF_DOWN.value.equals(startMethod)) {
                    if (WtcTimeRangeBtnTypeEnum.HALF_UP.value.equals(endMethod)) {
                        Date start = entry.getDate("entrystartdate");
                        Date end = entry.getDate("entryenddate");
                        Date startZero = WTCDateUtils.getZeroDate(start);
                        Date endZero = WTCDateUtils.getZeroDate(end);
                        // HALF_DOWN followed by HALF_UP must cross days. Example: start 2023-03-01
                        // and end 2023-03-01 give equal zero dates, so the entry is rejected; an
                        // end of 2023-03-02 passes.
                        if (startZero.getTime() >= endZero.getTime()) {
                            String msg = validateService.getMsg(entryCount, idx, VaKDStringHelper.startMethodHalfDownNoCrossDayCheck());
                            this.dealImport(eventArgs, msg);
                            return true;
                        }
                    } else if (endMethodIsNotHalf) {
                        String msg = validateService.getMsg(entryCount, idx, VaKDStringHelper.startMethodHalfDownCheck());
                        this.dealImport(eventArgs, msg);
                        return true;
                    }
                } else if (WtcTimeRangeBtnTypeEnum.CUSTOM.value.equals(startMethod) && !WtcTimeRangeBtnTypeEnum.CUSTOM.value.equals(endMethod)) {
                    String msg = validateService.getMsg(entryCount, idx, VaKDStringHelper.startMethodCustomCheck());
                    this.dealImport(eventArgs, msg);
                    return true;
                }
            }
        } catch (Exception exp) {
            LOG.warn(exp);
            String msg = validateService.getMsg(entryCount, idx, this.getDefaultMsg());
            this.dealImport(eventArgs, msg);
            return true;
        }
        return false;
    }

    /**
     * Message used whenever a validation step throws, for example on a value of an unexpected
     * type.
     */
    private String getDefaultMsg() {
        return ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。 请检查数据模板：1、数据模板与单据实体是否匹配；2、数据模板是否在第一个工作表。",
                "VaApplyImportEdit_20", "wtc-wtabm-formplugin", new Object[0]);
    }

    /**
     * Adds the message at row 0, column -1 and cancels the event; a null event is ignored.
     */
    private void dealImport(ImportDataEventArgs eventArgs, String errorMsg) {
        if(eventArgs != null) {
            eventArgs.addCancelMessage(0, -1, errorMsg);
            eventArgs.setCancel(true);
        }
    }
}
