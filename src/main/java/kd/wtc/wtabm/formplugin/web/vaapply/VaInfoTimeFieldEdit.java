/*
 * Form plugin that turns a set of daily time ranges into per-day detail rows for a lactation leave
 * request. The header range slots, numbered 1 to 5, are kept as JSON in the page cache under
 * VISIBLE_LIST and UNVISIBLE_LIST. beforeDoOperation moves slots between these two lists for the
 * add and delete operations. For the create operation it first packs the filled ranges together
 * and then calls creatLactationTime, which checks the dates and base settings, builds the detail
 * rows, fills the entry and the total apply time, and caches the rows under vaLactationApplyTimes.
 * Later edits to a single entry time field are recalculated from that cache in timeRangeChanged.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtabm.business.vaapply.VaInfoService;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoTimeFiledVo;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoVo;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailItemPreviewVo;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailPreviewVo;
import kd.wtc.wtbs.wtabm.common.entity.VaLactationTimeStorage;

/**
 * 设置休假时间表单插件
 */
public class VaInfoTimeFieldEdit extends HRDataBaseEdit {

    /**
     * 生成子单据
     */
    private void creatLactationTime(BeforeDoOperationEventArgs args) {
        // The check result is used directly as the cancel flag, so a true result cancels the
        // operation and both blocks below are skipped through isCancel.
        args.setCancel(this.dateRangeCheck());
        // Starts empty so that a cancelled or failed check leaves nothing to generate and the
        // second block is skipped.
        List<VaInfoTimeFiledVo> generateList = Collections.emptyList();
        if (!args.isCancel()) {
            List<VaInfoTimeFiledVo> visibleList = JSON.parseArray(getPageCache().get("VISIBLE_LIST"), VaInfoTimeFiledVo.class);
            BillResponse response = VaInfoService.checkSpecialTimes(visibleList);
            if (response.isSuccess()) {
                // On success the response data is the checked range list, which customerEntryShow
                // uses later to lay out the entry.
                generateList = (List<VaInfoTimeFiledVo>) response.getData();
            } else {
                getView().showTipNotification(response.getMessage().get(0));
                args.setCancel(true);
            }
        }

        if (!args.isCancel() && !generateList.isEmpty()) {
            BillApplyTimeResult result = new BillApplyTimeResult();
            // The same result object later receives the base-set unit and the summed totals in
            // fullApplyTimeInfo.
            VaInfoVo vaInfoVoFromModel = VaInfoService.getVaInfoVoFromModel(this.getView(), result);
            getModel().setValue("lactationtimejson", vaInfoVoFromModel.getVaLactationTimeStorageJson());

            DynamicObject dataEntity = getModel().getDataEntity();
            // 表单人员 ID
            long attfileBoid = dataEntity.getLong("attfileboid");
            boolean needCheckAttFileAuth = VaInfoService.isNeedCheckAttFileAuth(this.getView());
            UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()), this.getView().getEntityId());
            // One service is built from the person id, the form data and the auth app id, and it
            // is reused for the base-set check, control init, date rules and sub-entity
            // generation.
            VaEntityCheckService vaEntityCheckService = VaEntityCheckService.createService(attfileBoid, ApplyBillCheckEnum.VACATIONFORM, getModel().getDataEntity(), needCheckAttFileAuth, applyAttr);
            BillResponse billResponse = vaEntityCheckService.checkBaseSetBaseInfo();

            if (billResponse.isSuccess()) {
                List<String> message = billResponse.getMessage();
                // A successful response can still carry warnings; only the first message is shown.
                if (!CollectionUtils.isEmpty(message)) {
                    getView().showTipNotification(message.get(0));
                }

                // 控件初始化
                VaInfoService.lactationControlInit(getView(), vaEntityCheckService, true);

                // 获取子单据

                Date startdate = dataEntity.getDate("startdate");
                Date enddate = dataEntity.getDate("enddate");

                DynamicObject baseSetDy = vaEntityCheckService.getBaseSetDy();
                VaLactationTimeStorage timeStorage = VaInfoService.updateLactationInfo(getView(), baseSetDy);

                // Birth information counts as missing when the fetus count is zero or the born
                // date is empty or only " ~ "; the detail panel is then hidden and generation
                // stops.
                if (timeStorage.getFetuses() == 0 || WTCStringUtils.isEmpty(timeStorage.getBornDate()) || " ~ ".equals(timeStorage.getBornDate())) {
                    getView().showTipNotification(ResManager.loadKDString("未找到生育信息，请联系管理员。", "VaInfoEdit_04", "wtc-wtabm-formplugin"));
                    getView().setVisible(false, "flexpanelap11");
                    return;
                } else {
                    getView().setVisible(true, "flexpanelap11");
                }

                // Both storage dates are parsed as yyyy-MM-dd, the same pattern used for the
                // cached start and end dates below.
                Date lactationEnd = WTCDateUtils.str2Date(timeStorage.getLactationEndDate(), "yyyy-MM-dd");
                Date bornDate = WTCDateUtils.str2Date(timeStorage.getBornDate(), "yyyy-MM-dd");

                // 校验日期间的合法性
                BillResponse response = VaEntityCheckService.getDateRangeTips(startdate, enddate, lactationEnd, bornDate);
                // The requested start and end must fit the born date and the lactation end date;
                // on failure only the first message is shown.
                if (!response.isSuccess()) { // 日期范围校验失败，不能进行实际业务
                    getView().showTipNotification(response.getMessage().get(0));
                    return;
                }

                // The unit must be set before fullApplyTimeInfo, because that method writes the
                // unit field and the unit-based time from this result.
                result.setUnit(baseSetDy.getString("unit"));
                billResponse = vaEntityCheckService.genVaSubEntity();
                if (!billResponse.isSuccess()) {
                    getView().showTipNotification(billResponse.getMessage().get(0));
                    args.setCancel(true);
                    return;
                }
                @SuppressWarnings("unchecked")
                List<VaDetailPreviewVo> detailPreviewVos = (List<VaDetailPreviewVo>) billResponse.getData();
                fullApplyTimeInfo(result, detailPreviewVos);
                VaInfoService.customerEntryShow(generateList, this.getView());
                VaInfoService.fullVaInfoEntry(detailPreviewVos, this.getModel());

                Date startDate = dataEntity.getDate("startdate");
                Date endDate = dataEntity.getDate("enddate");
                // The cached dates and detail rows are read back by timeRangeChanged. Removing
                // needCheck clears the flag that timeRangeChanged sets when a header range is
                // edited.
                getPageCache().put("startdate", WTCDateUtils.date2Str(startDate, "yyyy-MM-dd"));
                getPageCache().put("enddate", WTCDateUtils.date2Str(endDate, "yyyy-MM-dd"));
                getPageCache().put("vaLactationApplyTimes", JSON.toJSONString(detailPreviewVos));
                getPageCache().remove("needCheck");

            } else {
                List<String> message = billResponse.getMessage();
                getView().showTipNotification(message.get(0));
                args.setCancel(true);
            }
        }
    }


    /**
     * 刷新申请时长 字段
     */
    private void fullApplyTimeInfo(BillApplyTimeResult result, List<VaDetailPreviewVo> detailPreviewVos) {
        // Sums the day and hour values of every row. For example, rows of 0.5 day / 4 h and 0.25
        // day / 2 h give 0.75 day and 6 h. The result then supplies vatime according to its unit,
        // the unit itself and the applytime text. An empty list gives zero.
        BigDecimal day = BigDecimal.ZERO;
        BigDecimal hour = BigDecimal.ZERO;
        for (VaDetailPreviewVo detailPreviewVo : detailPreviewVos) {
            day = day.add(detailPreviewVo.getApplyTimeDay());
            hour = hour.add(detailPreviewVo.getApplyTimeHour());
        }
        result.setValHour(hour);
        result.setValDay(day);
        getModel().setValue("vatime", result.getTimeByUnit());
        getModel().setValue("unit", result.getUnit());
        getModel().setValue("applytime", result.getDesc());
    }

    /**
     * 日期范围校验
     */
    private boolean dateRangeCheck() {
        // Reads the form's start and end dates and leaves the check to VaInfoService; the caller
        // uses the return value as the cancel flag.
        DynamicObject dataEntity = getModel().getDataEntity();
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        return VaInfoService.dateRangeCheck(startDate, endDate, getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case "lactatstart":
            case "lactatend": {
                // The picked dates are read through the field keys of the lactation date range
                // control, not through fixed names.
                DateRangeEdit edit = this.getView().getControl("lactatdaterange");
                // Copying into startdate, enddate and selfadd happens inside beginInit/endInit,
                // while valactattype and applytime are reset afterwards as normal writes.
                this.getModel().beginInit();
                Object startDate = this.getModel().getValue(edit.getStartDateFieldKey());
                this.getModel().setValue("startdate", startDate);
                Object endDate = this.getModel().getValue(edit.getEndDateFieldKey());
                this.getModel().setValue("enddate", endDate);

                // selfadd becomes true when the control lacks either its start or its end field
                // key.
                boolean selfAdd = (edit.getStartDateFieldKey() == null) || (edit.getEndDateFieldKey() == null);
                this.getModel().setValue("selfadd", selfAdd);

                this.getModel().endInit();
                this.getModel().setValue("valactattype", null);
                this.getModel().setValue("applytime", "");
                if (startDate != null && endDate != null) {
                    Date startDateVal = (Date) startDate;
                    Date endDateVal = (Date) endDate;
                    // datechange gets a fresh timestamp only when both dates exist and start is
                    // not after end; a start equal to the end still qualifies.
                    if (!startDateVal.after(endDateVal)) {
                        this.getModel().setValue("datechange", System.currentTimeMillis());
                    }
                }
                break;
            }
        }

        // The first entry of the change set gives the entry row index that timeRangeChanged needs
        // for entry fields.
        ChangeData changeData = args.getChangeSet()[0];
        // A prefix match catches the numbered fields, such as timerangefieldstart3 or
        // timerangefieldend8.
        if (fieldKey.startsWith("timerangefieldstart") || fieldKey.startsWith("timerangefieldend")) {
            timeRangeChanged(fieldKey, changeData);
        }
    }

    /**
     * 时间范围变更：更新缓存中的时间段，或重新计算分录行的休假明细
     */
    private void timeRangeChanged(String fieldKey, ChangeData changeData) {
        // Indexes 1 to 5 are the header slots held in VISIBLE_LIST, and indexes 6 to 10 are the
        // time columns of an entry row.
        int index = this.getControlIndex(fieldKey);
        // 缓存里面更新时间段
        if (index > 0 && index < 6) {
            // Marks the header ranges as edited since the last successful generation.
            getPageCache().put("needCheck", "needCheck");
            List<VaInfoTimeFiledVo> visibleList = JSON.parseArray(getPageCache().get("VISIBLE_LIST"), VaInfoTimeFiledVo.class);
            if (Objects.nonNull(visibleList)) {
                // Slot n sits at position n-1 of the visible list, so an edited slot must already
                // be in that list.
                visibleList.get(index - 1).setTimeStart(getModel().getDataEntity().getInt("timerangefieldstart" + index))
                        .setTimeEnd(getModel().getDataEntity().getInt("timerangefieldend" + index));
                getPageCache().put("VISIBLE_LIST", JSON.toJSONString(visibleList));
            }
            return;
        }
        // 分录行时间段变更
        if (index < 6 || index > 10) {
            return;
        }

        int rowIndex = changeData.getRowIndex();
        // Entry column n maps to item row sequence n-5. For example, timerangefieldstart7 gives
        // colIndex 2.
        int colIndex = index - 5;
        List<VaDetailPreviewVo> detailPreviewVos = JSON.parseArray(getPageCache().get("vaLactationApplyTimes"), VaDetailPreviewVo.class);
        // Without cached detail rows from a previous generation there is nothing to recalculate.
        if (detailPreviewVos == null) {
            return;
        }
        VaDetailPreviewVo detailPreviewVo = detailPreviewVos.get(rowIndex);
        DynamicObject dataEntity = getModel().getDataEntity();
        // 表单人员 ID
        long attfileBoid = dataEntity.getLong("attfileboid");
        boolean needCheckAttFileAuth = VaInfoService.isNeedCheckAttFileAuth(this.getView());

        // Here the apply attribute takes its entity id from the parent view, whereas
        // creatLactationTime uses this view's entity id.
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()), parentView.getEntityId());
        VaEntityCheckService billCommonCheckHelper = VaEntityCheckService.createService(attfileBoid, ApplyBillCheckEnum.VACATIONFORM, getModel().getDataEntity(), needCheckAttFileAuth, applyAttr);
        BillResponse billResponse = billCommonCheckHelper.checkBaseSetBaseInfo();
        List<String> message = billResponse.getMessage();
        if (!CollectionUtils.isEmpty(message)) {
            getView().showTipNotification(message.get(0));
        }

        // Messages are shown even on success; only a failed base-set check stops the
        // recalculation.
        if (!billResponse.isSuccess()) {
            return;
        }

        List<VaDetailItemPreviewVo> itemVos = detailPreviewVo.getItemVos();
        // Items are keyed by row sequence; when a sequence appears twice the first item wins.
        Map<Integer, VaDetailItemPreviewVo> itemVoMap = itemVos.stream()
                .collect(Collectors.toMap(VaDetailItemPreviewVo::getRowSeq, itemVo -> itemVo, (item1, item2) -> item1));
        DynamicObject entryEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
        int startInt = entryEntity.getInt("timerangefieldstart" + index);
        int endInt = entryEntity.getInt("timerangefieldend" + index);
        // -1 marks a cleared time field. When both ends are set, the item for this column is
        // created or updated; otherwise it is removed.
        if (startInt != -1 && endInt != -1) {
            VaDetailItemPreviewVo detailItemPreviewVo = itemVoMap.computeIfAbsent(colIndex, o -> new VaDetailItemPreviewVo());
            // The stored ints are seconds of the day placed on the row's date. For example, 30600
            // gives 08:30 and 34200 gives 09:30.
            Date startTime = WTCDateUtils.toDate(LocalDateTime.of(WTCDateUtils.toLocalDate(detailPreviewVo.getDate()), LocalTime.ofSecondOfDay(startInt)));
            Date endTime = WTCDateUtils.toDate(LocalDateTime.of(WTCDateUtils.toLocalDate(detailPreviewVo.getDate()), LocalTime.ofSecondOfDay(endInt)));

            List<Tuple<DutyShift, Shift>> dutyShiftsRange = billCommonCheckHelper.getDutyShiftsRange();
            // genVaDetail computes the unit and the hours and days for this single interval from
            // the duty shifts in range.
            BillApplyTimeResult timeResult = VaInfoService.genVaDetail(billCommonCheckHelper, detailPreviewVo.getDate(), startTime, endTime, dutyShiftsRange);

            detailItemPreviewVo.setDate(detailPreviewVo.getDate()).setStartTime(startTime).setEndTime(endTime).setRowSeq(colIndex)
                    .setDateTypeId(detailPreviewVo.getDateType()).setUnit(timeResult.getUnit()).setApplyTimeHour(timeResult.getValHour())
                    .setApplyTimeDay(timeResult.getValDay());
        } else {
            itemVoMap.remove(colIndex);
        }
        // The row's item list is rebuilt from the map values, and adjustApplyTime runs before
        // updateApplyTime reads the row's hour total.
        detailPreviewVo.getItemVos().clear();
        detailPreviewVo.getItemVos().addAll(itemVoMap.values());
        detailPreviewVo.adjustApplyTime();
        updateApplyTime(changeData.getRowIndex(), detailPreviewVos, detailPreviewVo);
    }

    /**
     * Despite its name, colIndex receives the entry row index. The row's hour total goes to
     * perapplytime on that row, the form totals are recomputed with the unit field's current
     * value, and the changed rows are cached again.
     */
    private void updateApplyTime(int colIndex, List<VaDetailPreviewVo> detailPreviewVos, VaDetailPreviewVo detailPreviewVo) {
        getModel().setValue("perapplytime", detailPreviewVo.getApplyTimeHour(), colIndex);
        BillApplyTimeResult timeResult = new BillApplyTimeResult();
        timeResult.setUnit((String) getModel().getValue("unit"));
        fullApplyTimeInfo(timeResult, detailPreviewVos);
        getPageCache().put("vaLactationApplyTimes", JSON.toJSONString(detailPreviewVos));
    }

    /**
     * 获取第n个时间范围设置
     */
    private int getControlIndex(String fieldKey) {
        // Skips the field prefix and parses the digits that follow until the first non-digit. For
        // example, "timerangefieldend10" gives 10, and a key with no trailing digits gives 0.
        int curIndex = fieldKey.contains("timerangefieldend") ? "timerangefieldend".length() : "timerangefieldstart".length();

        char[] arr = fieldKey.toCharArray();
        int res = 0;
        for (; curIndex < arr.length; curIndex++) {
            int index = arr[curIndex] - '0';
            if (index >= 0 && index < 10) {
                res = res * 10 + index;
            } else {
                break;
            }
        }
        return res;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        IPageCache pageCache = getPageCache();
        LinkedList<VaInfoTimeFiledVo> unVisibleList = new LinkedList<>();
        LinkedList<VaInfoTimeFiledVo> visibleList = new LinkedList<>();
        // A missing cache entry leaves the matching list empty.
        List<VaInfoTimeFiledVo> unVisible = JSON.parseArray(pageCache.get("UNVISIBLE_LIST"), VaInfoTimeFiledVo.class);
        List<VaInfoTimeFiledVo> visible = JSON.parseArray(pageCache.get("VISIBLE_LIST"), VaInfoTimeFiledVo.class);
        if (unVisible != null) {
            unVisibleList.addAll(unVisible);
        }
        if (visible != null) {
            visibleList.addAll(visible);
        }

        // Adding shows the first hidden slot at the end of the visible list. Deleting hides the
        // last visible slot, clears it to -1 and puts it at the front of the hidden list, so slots
        // come back in the same order.
        if (StringUtils.equalsAny(key, "newtimefield", "deltimefield")) {
            switch (key) {
                case "newtimefield": {
                    if (unVisibleList.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("最多增加5个时间范围设置。",
                                "VaInfoTimeFieldEdit_03", "wtc-wtabm-formplugin"));
                        return;
                    }
                    VaInfoTimeFiledVo needShow = unVisibleList.removeFirst();
                    needShow.setVisible(true);
                    VaInfoService.initTimeRangeControl(needShow, this.getView());
                    visibleList.addLast(needShow);
                    VaInfoService.updateVisibleCache(this.getView(), visibleList, unVisibleList);
                }
                break;
                case "deltimefield": {
                    // At least one visible slot is always kept.
                    if (visibleList.size() == 1) {
                        getView().showTipNotification(ResManager.loadKDString("请至少保留1个时间范围配置。",
                                "VaInfoTimeFieldEdit_04", "wtc-wtabm-formplugin"));
                        return;
                    }
                    VaInfoTimeFiledVo needHide = visibleList.removeLast();
                    needHide.setVisible(false);
                    needHide.setTimeStart(-1);
                    needHide.setTimeEnd(-1);
                    VaInfoService.initTimeRangeControl(needHide, this.getView());
                    unVisibleList.addFirst(needHide);
                    VaInfoService.updateVisibleCache(this.getView(), visibleList, unVisibleList);
                }
                break;
                default:
                    break;
            }
        }

        // Filled ranges are moved to the first visible slots in their order, and as many slots as
        // were empty are hidden from the end, keeping at least one. For example, slots 1 to 3
        // holding A, empty, C become slot 1 = A and slot 2 = C, and slot 3 is hidden.
        if ("lactatcreate".equals(key)) {
            // 对于可用的时间点进行初始化
            if (!visibleList.isEmpty()) {
                int needHide = 0;
                List<Tuple<Integer, Integer>> tuples = new ArrayList<>(visibleList.size());
                for (VaInfoTimeFiledVo vaInfoTimeFiledVo : visibleList) {
                    if (vaInfoTimeFiledVo.getTimeStart() != -1 && vaInfoTimeFiledVo.getTimeEnd() != -1) {
                        tuples.add(new Tuple<>(vaInfoTimeFiledVo.getTimeStart(), vaInfoTimeFiledVo.getTimeEnd()));
                    } else {
                        needHide++;
                    }
                }

                for (int i = 0; i < tuples.size(); i++) {
                    Tuple<Integer, Integer> tuple = tuples.get(i);
                    VaInfoTimeFiledVo filedVo = visibleList.get(i);
                    filedVo.setTimeStart(tuple.item1).setTimeEnd(tuple.item2);
                    VaInfoService.initTimeRangeControl(filedVo, getView());
                }

                // Stops at one visible slot even when every slot was empty; that slot keeps its -1
                // values.
                while (needHide != 0 && visibleList.size() != 1) {
                    VaInfoTimeFiledVo needHideField = visibleList.removeLast();
                    needHideField.setVisible(false);
                    needHideField.setTimeStart(-1);
                    needHideField.setTimeEnd(-1);
                    VaInfoService.initTimeRangeControl(needHideField, this.getView());
                    unVisibleList.addFirst(needHideField);
                    needHide--;
                }

                VaInfoService.updateVisibleCache(this.getView(), visibleList, unVisibleList);
            }
            // Generation runs even when the visible list was empty.
            this.creatLactationTime(args);
        }

    }

}
