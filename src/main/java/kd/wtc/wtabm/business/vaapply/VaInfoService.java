/*
 * Drives the page that edits one leave row of a bill. Opening the page reads a Base64-serialized
 * VaInfoVo from the show parameter and fills the model and the time-range control. For lactation
 * leave it also restores the daily detail rows, the five custom time slots and the page-cache
 * entries that later steps read back. getVaInfoVoFromModel packs the page into a VaInfoVo, and
 * writeVoToRow copies it onto a bill row through PAGE_TO_ROW. checkBillRepeat turns leave times
 * into millisecond intervals and compares them with other rows, bills in force and batch bills.
 * tryFrozen totals quota needs per quota type and period across the whole bill.
 */
package kd.wtc.wtabm.business.vaapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaApplyService;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoTimeFiledVo;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoVo;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaResInfo;
import kd.wtc.wtbs.business.bill.WtcTimeRangeControlService;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.common.bill.ApplyTimeTypeParam;
import kd.wtc.wtbs.common.deduction.frozen.BillApplyEntryFrozenResult;
import kd.wtc.wtbs.common.deduction.frozen.FrozenResult;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.bill.va.SpecialVaTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeEventEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.shift.RefDateType;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailItemPreviewVo;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailPreviewVo;
import kd.wtc.wtbs.wtabm.common.entity.VaLactationTimeStorage;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

/**
 * 休假信息页：页面初始化、与单据分录行之间的数据、哺乳假时间段与明细、重叠校验和额度试冻结
 */
public class VaInfoService {

    /** 休假信息页的参数：序列化的 VaInfoVo */
    public static final String VA_INFO_VO_PARAM = "vaInfoVo";

    /** 休假信息页字段与单据分录字段的对应 */
    private static final Map<String, String> PAGE_TO_ROW = new LinkedHashMap<>();

    /**
     * Slot inputs use the page fields timerangefieldstart1..5 and timerangefieldend1..5. The daily
     * detail columns sit at SLOT_COUNT + n, that is 6..10.
     */
    private static final int SLOT_COUNT = 5;

    static {
        // Insertion order is kept. initPageForEdit copies row values to the page through this map,
        // and writeVoToRow copies page values back to the row.
        PAGE_TO_ROW.put("vacationtype", "entryvacationtype");
        PAGE_TO_ROW.put("startdate", "entrystartdate");
        PAGE_TO_ROW.put("enddate", "entryenddate");
        PAGE_TO_ROW.put("startmethod", "entrystartmethod");
        PAGE_TO_ROW.put("endmethod", "entryendmethod");
        PAGE_TO_ROW.put("reasontext", "entryreason");
        PAGE_TO_ROW.put("owndate", "owndate");
        PAGE_TO_ROW.put("spvacationtype", "specialvatype");
        PAGE_TO_ROW.put("valactattype", "specialvamethod");
        PAGE_TO_ROW.put("lactationtimejson", "specialextjson");
        PAGE_TO_ROW.put("entryparentid", "entryparentid");
        PAGE_TO_ROW.put("isdisposable", "isdisposable");
    }

    public static VaInfoVo getVaInfoVoFromShowParam(IFormView view) {
        String voBase64 = view.getFormShowParameter().getCustomParam(VA_INFO_VO_PARAM);
        VaInfoVo vaInfoVo = SerializationUtils.deSerializeFromBase64(voBase64);
        // A null deserialization result becomes an empty VaInfoVo, so callers can read it without
        // a null check.
        return vaInfoVo == null ? new VaInfoVo() : vaInfoVo;
    }

    /**
     * 新增：带入档案、休假人、原单，时间控件按全天初始化
     */
    public static void initPage(IFormView view) {
        VaInfoVo vaInfoVo = getVaInfoVoFromShowParam(view);
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue("attfileboid", vaInfoVo.getAttFileBoid());
        model.setValue("attpersonid", vaInfoVo.getAttPersonId());
        model.setValue("parentid", vaInfoVo.getParentBillId());
        // Both ends start in full-day mode.
        model.setValue("startmethod", WtcTimeRangeBtnTypeEnum.DAY.value);
        model.setValue("endmethod", WtcTimeRangeBtnTypeEnum.DAY.value);
        // A new row has no dates yet, so selfadd starts true.
        model.setValue("selfadd", Boolean.TRUE);
        model.endInit();
        CustomControl timeRange = view.getControl("wtctimerange");
        timeRange.setData(initWtcTimeRangeModel(vaInfoVo, WtcTimeRangeTypeEnum.EDIT));
        // Starts with the lactation controls hidden and the normal time range and reason shown.
        lactationControlInit(view, null, false);
    }

    /**
     * 修改：在新增的基础上带入分录行的休假信息
     */
    public static void initPageForEdit(IFormView view) {
        VaInfoVo vaInfoVo = getVaInfoVoFromShowParam(view);
        DynamicObject row = SerializationUtils.deSerializeFromBase64(vaInfoVo.getDynamicObjectBase64());
        // initPage runs first so that the row's values below overwrite its defaults. It also sets
        // the time range, which is set again at the end.
        initPage(view);
        if (row == null) {
            return;
        }
        IDataModel model = view.getModel();
        model.beginInit();
        for (Map.Entry<String, String> field : PAGE_TO_ROW.entrySet()) {
            model.setValue(field.getKey(), row.get(field.getValue()));
        }
        // selfadd 表示开始或结束日期为空（同时间控件的规则）；带入了日期的行不是，之后修改哺乳方式等才会重算
        model.setValue("selfadd", row.getDate("entrystartdate") == null || row.getDate("entryenddate") == null);
        // The duration is rebuilt from the stored day and hour values; the unit decides which of
        // them vatime shows.
        BillApplyTimeResult time = new BillApplyTimeResult();
        time.setUnit(row.getString("entryunit"));
        time.setValDay(row.getBigDecimal("entryvatimeday"));
        time.setValHour(row.getBigDecimal("entryvatimehour"));
        model.setValue("vatime", time.getTimeByUnit());
        model.setValue("unit", time.getUnit());
        model.setValue("applytime", time.getDesc());
        model.endInit();
        CustomControl timeRange = view.getControl("wtctimerange");
        // Putting the row's dates on the vo lets the time-range control open on them, together
        // with the row's leave type and its start and end methods.
        vaInfoVo.setStartDate(row.getDate("entrystartdate"));
        vaInfoVo.setEndDate(row.getDate("entryenddate"));
        timeRange.setData(initWtcTimeRangeModel(vaInfoVo, row));
        if (SpecialVaTypeEnum.LACTATION_TYPE.vaType.equals(row.getString("specialvatype"))) {
            initLactationForEdit(view, row);
        }
    }

    /**
     * 修改哺乳假行：显示哺乳假的控件，带入日期范围、原因、时间段、每天的明细及出生与哺乳期信息
     */
    private static void initLactationForEdit(IFormView view, DynamicObject row) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue("lactatstart", row.getDate("entrystartdate"));
        model.setValue("lactatend", row.getDate("entryenddate"));
        model.setValue("lactatreasontext", row.getString("entryreason"));
        model.endInit();
        // Shows the lactation controls and hides the normal time range.
        lactationControlInit(view, null, true);
        List<VaDetailPreviewVo> details = details(row);
        fullVaInfoEntry(details, model);
        // These cache entries are the same ones calculateVaInfoDetail writes; getVaInfoVoFromModel
        // reads vaLactationApplyTimes back as the detail list.
        view.getPageCache().put("vaLactationApplyTimes", JSON.toJSONString(details));
        view.getPageCache().put("startdate", WTCDateUtils.date2Str(row.getDate("entrystartdate"), "yyyy-MM-dd"));
        view.getPageCache().put("enddate", WTCDateUtils.date2Str(row.getDate("entryenddate"), "yyyy-MM-dd"));
        // The base set is found through a check service built on the page data and its attendance
        // file.
        DynamicObject baseSet = VaEntityCheckService.createService(model.getDataEntity().getLong("attfileboid"),
            ApplyBillCheckEnum.VACATIONFORM, model.getDataEntity(), false, null).getBaseSetDy();
        // Returns the generated lactation info with the slots saved in lactationtimejson on the
        // page, and fills the description label.
        VaLactationTimeStorage storage = updateLactationInfo(view, baseSet);
        view.setVisible(storage.getFetuses() != 0, "flexpanelap11");
        // Must run before the next line, because it writes the VISIBLE_LIST cache entry that
        // customerEntryShow reads to show one detail column per visible slot.
        timeCustomRangeInit(view, storage);
        customerEntryShow(JSON.parseArray(view.getPageCache().get("VISIBLE_LIST"), VaInfoTimeFiledVo.class), view);
        cacheBreastDateTypes(view.getPageCache(), baseSet);
    }

    /**
     * 单据分录行的哺乳假明细（vadetailentry），每天一条，含当天的各时间段
     */
    public static List<VaDetailPreviewVo> details(DynamicObject row) {
        // Items are grouped by vaentrydate in first-seen order. For example, items dated the 1st,
        // the 1st and the 2nd give two days, holding two items and one item.
        Map<Date, VaDetailPreviewVo> days = new LinkedHashMap<>();
        for (DynamicObject item : row.getDynamicObjectCollection("vadetailentry")) {
            VaDetailPreviewVo day = days.computeIfAbsent(item.getDate("vaentrydate"), date -> new VaDetailPreviewVo());
            day.setDate(item.getDate("vaentrydate"));
            // Each item of a day sets the day's date type again, so the last item's type stands.
            day.setDateType(item.getLong("vaentrydatetype.id"));
            day.getItemVos().add(new VaDetailItemPreviewVo().setDate(item.getDate("vaentrydate")).setStartTime(item.getDate("vaentrystarttime"))
                .setEndTime(item.getDate("vaentryendtime")).setRowSeq(item.getInt("vaentryseq")).setDateTypeId(day.getDateType())
                .setUnit(item.getString("vaentryunit")).setApplyTimeDay(item.getBigDecimal("vaentryapplytimeday"))
                .setApplyTimeHour(item.getBigDecimal("vaentryapplytimehour")));
            // Recomputed after each added item so that the day's totals cover every item so far.
            day.adjustApplyTime();
        }
        return new ArrayList<>(days.values());
    }

    /**
     * 时间控件的初始数据：档案当天的班次时间、已有的日期
     */
    public static WtcTimeRangeModel initWtcTimeRangeModel(VaInfoVo vaInfoVo, WtcTimeRangeTypeEnum type) {
        // Builds the same data as the row variant with no row, so no leave type or original
        // methods are preset.
        return initWtcTimeRangeModel(vaInfoVo, (DynamicObject) null);
    }

    /**
     * 修改分录行时时间控件的初始数据：另带入行（entry 前缀的字段，为空时不带）的休假类型（可选的申请方式）与开始、结束方式
     */
    public static WtcTimeRangeModel initWtcTimeRangeModel(VaInfoVo vaInfoVo, DynamicObject row) {
        ApplyTimeTypeParam param = new ApplyTimeTypeParam();
        if (row != null) {
            param.setTypeId(row.getLong("entryvacationtype.id"));
            param.setOriStartBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(row.getString("entrystartmethod")));
            param.setOriEndBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(row.getString("entryendmethod")));
        }
        param.setEntity("wtbd_vacationtype");
        param.setApplyTimeTypeField("applytimetype");
        param.setJumpStepField("jumpstep");
        param.setAttFileBoId(vaInfoVo.getAttFileBoid());
        param.setOriStartTime(vaInfoVo.getStartDate());
        param.setOriEndTime(vaInfoVo.getEndDate());
        param.setDisableTip(WtcTimeRangeControlService.getInstance().getDisableTip(BillTypeEnum.VACATIONBILL.getBillName()));
        WtcTimeRangeArgsModel args = new WtcTimeRangeArgsModel();
        // The control service fills args from param; the model then carries them as a CHANGE_TYPE
        // event stamped with the current time.
        WtcTimeRangeControlService.getInstance().setApplyTimeTypeData(param, args);
        WtcTimeRangeModel model = new WtcTimeRangeModel();
        model.setEvent(WtcTimeRangeEventEnum.CHANGE_TYPE.value);
        model.setArgs(args);
        model.setTimestamp(System.currentTimeMillis());
        return model;
    }

    /**
     * 为他人申请时校验考勤档案的权限
     */
    public static boolean isNeedCheckAttFileAuth(IFormView view) {
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        // The check applies only when a parent page exists and its applytyperadio is "1".
        return parentView != null && "1".equals(parentView.getModel().getDataEntity().getString("applytyperadio"));
    }

    public static void lactationControlInit(IFormView view, VaEntityCheckService checkService, boolean isLactation) {
        // Lactation and normal inputs are shown as opposites, and the lactation method is required
        // only while its controls are shown.
        view.setVisible(isLactation, "valactattype", "lactatdaterange", "lactatreasontext", "lactationdesc");
        view.setVisible(!isLactation, "wtctimerange", "reasontext");
        FieldEdit lactationType = view.getControl("valactattype");
        lactationType.setMustInput(isLactation);
    }

    public static void lactationControlInit(IFormView view, VaEntityCheckService checkService, boolean isLactation,
                                            boolean selfAdd) {
        lactationControlInit(view, checkService, isLactation);
    }

    /**
     * 晚到、早走等自动方式：生成每天的哺乳假明细及合计时长
     */
    public static void calculateVaInfoDetail(IFormView view, Date start, Date end, VaEntityCheckService checkService) {
        BillResponse response = checkService.genVaSubEntity();
        // On failure the first message is shown and the page, cache and totals are left unchanged.
        if (!response.isSuccess()) {
            view.showTipNotification(response.getMessage().get(0));
            return;
        }
        @SuppressWarnings("unchecked")
        List<VaDetailPreviewVo> details = (List<VaDetailPreviewVo>) response.getData();
        // The unit comes from the base set, not from the details.
        BillApplyTimeResult time = sumTime(details, checkService.getBaseSetDy().getString("unit"));
        IDataModel model = view.getModel();
        model.setValue("vatime", time.getTimeByUnit());
        model.setValue("unit", time.getUnit());
        model.setValue("applytime", time.getDesc());
        fullVaInfoEntry(details, model);
        // The detail list and the date range, as yyyy-MM-dd strings, go to the page cache for
        // later reads such as getVaInfoVoFromModel.
        view.getPageCache().put("vaLactationApplyTimes", JSON.toJSONString(details));
        view.getPageCache().put("startdate", WTCDateUtils.date2Str(start, "yyyy-MM-dd"));
        view.getPageCache().put("enddate", WTCDateUtils.date2Str(end, "yyyy-MM-dd"));
    }

    /**
     * 哺乳假明细的合计时长
     */
    public static BillApplyTimeResult sumTime(List<VaDetailPreviewVo> details, String unit) {
        BillApplyTimeResult time = new BillApplyTimeResult();
        time.setUnit(unit);
        // Adds each day's day and hour totals onto the result's starting values; days of 1.5 and 2
        // hours give 3.5 hours.
        for (VaDetailPreviewVo detail : details) {
            time.setValDay(time.getValDay().add(detail.getApplyTimeDay()));
            time.setValHour(time.getValHour().add(detail.getApplyTimeHour()));
        }
        return time;
    }

    /**
     * 自定义时间段：按存储的五个时间段初始化，至少显示一个
     */
    public static void timeCustomRangeInit(IFormView view, VaLactationTimeStorage storage) {
        int[][] slots = slots(storage);
        List<VaInfoTimeFiledVo> visible = new ArrayList<>();
        List<VaInfoTimeFiledVo> unVisible = new ArrayList<>();
        for (int i = 0; i < SLOT_COUNT; i++) {
            // A start of -1 marks an empty slot. Slot 1 is shown even when empty so there is at
            // least one input. Example: slots 1 and 3 filled give visible [1, 3] and hidden [2, 4,
            // 5].
            boolean filled = slots[i][0] != -1;
            VaInfoTimeFiledVo slot = new VaInfoTimeFiledVo().setIndex(i + 1).setTimeStart(slots[i][0]).setTimeEnd(slots[i][1])
                .setVisible(filled || (i == 0));
            initTimeRangeControl(slot, view);
            (slot.getVisible() ? visible : unVisible).add(slot);
        }
        updateVisibleCache(view, visible, unVisible);
    }

    /**
     * 哺乳假的五个时间段：每段的开始与结束（当天的秒数，未填为 -1）
     */
    public static int[][] slots(VaLactationTimeStorage storage) {
        return new int[][] {{storage.getTimeStartOne(), storage.getTimeEndOne()}, {storage.getTimeStartTwo(), storage.getTimeEndTwo()},
            {storage.getTimeStartThree(), storage.getTimeEndThree()}, {storage.getTimeStartFour(), storage.getTimeEndFour()},
            {storage.getTimeStartFive(), storage.getTimeEndFive()}};
    }

    private static void setSlots(VaLactationTimeStorage storage, int[][] slots) {
        // Writes the slot pairs back in the same order slots() reads them.
        storage.setTimeStartOne(slots[0][0]).setTimeEndOne(slots[0][1]).setTimeStartTwo(slots[1][0]).setTimeEndTwo(slots[1][1])
            .setTimeStartThree(slots[2][0]).setTimeEndThree(slots[2][1]).setTimeStartFour(slots[3][0]).setTimeEndFour(slots[3][1])
            .setTimeStartFive(slots[4][0]).setTimeEndFive(slots[4][1]);
    }

    public static void initTimeRangeControl(VaInfoTimeFiledVo slot, IFormView view) {
        IDataModel model = view.getModel();
        model.beginInit();
        // Field names are built from the slot's 1-based index; index 2 sets timerangefieldstart2
        // and timerangefieldend2.
        model.setValue("timerangefieldstart" + slot.getIndex(), slot.getTimeStart());
        model.setValue("timerangefieldend" + slot.getIndex(), slot.getTimeEnd());
        model.endInit();
        view.setVisible(slot.getVisible(), "timerangefieldstart" + slot.getIndex(), "timerangefieldend" + slot.getIndex());
    }

    public static void updateVisibleCache(IFormView view, List<VaInfoTimeFiledVo> visible, List<VaInfoTimeFiledVo> unVisible) {
        // Both lists are stored as JSON; getVaInfoVoFromModel and customerEntryShow read
        // VISIBLE_LIST back.
        view.getPageCache().put("VISIBLE_LIST", JSON.toJSONString(visible));
        view.getPageCache().put("UNVISIBLE_LIST", JSON.toJSONString(unVisible));
    }

    /**
     * 时间段校验：至少一个，开始早于结束，互不重叠；数据为已填的时间段
     */
    public static BillResponse checkSpecialTimes(List<VaInfoTimeFiledVo> timeSlots) {
        List<VaInfoTimeFiledVo> filled = new ArrayList<>();
        if (timeSlots != null) {
            for (VaInfoTimeFiledVo slot : timeSlots) {
                // A slot counts only when both ends are set; partly filled slots are dropped
                // without an error.
                if (slot.getTimeStart() != -1 && slot.getTimeEnd() != -1) {
                    filled.add(slot);
                }
            }
        }
        if (filled.isEmpty()) {
            return BillResponse.error(VaKDStringHelper.timeSlotEmpty());
        }
        List<VaInfoTimeFiledVo> sorted = new ArrayList<>(filled);
        // After sorting by start, comparing each slot with its predecessor is enough, because any
        // overlap then shows up between neighbours. Example in seconds: 28800 to 32400 and 30600
        // to 36000 overlap. 28800 to 32400 and 32400 to 36000 touch and pass. 32400 to 32400 fails
        // the order check, since the start must be strictly earlier.
        sorted.sort(Comparator.comparingInt(VaInfoTimeFiledVo::getTimeStart));
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).getTimeStart() >= sorted.get(i).getTimeEnd()) {
                return BillResponse.error(VaKDStringHelper.timeSlotOrder());
            }
            if (i > 0 && sorted.get(i).getTimeStart() < sorted.get(i - 1).getTimeEnd()) {
                return BillResponse.error(VaKDStringHelper.timeSlotOverlap());
            }
        }
        // Returns the filled slots in their input order, not sorted.
        return BillResponse.success(filled);
    }

    /**
     * 出生与哺乳期信息：按休假人的生育记录和休假方案，带上已填的时间段，并显示在页面上
     */
    public static VaLactationTimeStorage updateLactationInfo(IFormView view, DynamicObject baseSet) {
        DynamicObject data = view.getModel().getDataEntity();
        // Birth and lactation period data come from the person's records and the base set; the
        // page's saved slots then replace the generated ones.
        VaLactationTimeStorage storage = VaEntityCheckService.generateLactationInfo(data.getLong("attpersonid.id"), baseSet);
        String slotsJson = data.getString("lactationtimejson");
        if (slotsJson != null && !slotsJson.isEmpty()) {
            setSlots(storage, slots(JSON.parseObject(slotsJson, VaLactationTimeStorage.class)));
        }
        Label label = view.getControl("lactationdesc");
        // With no fetuses the label is cleared.
        label.setText(storage.getFetuses() == 0 ? "" : VaKDStringHelper.lactationDesc(storage.getFetuses(), storage.getBornDate(),
            storage.getLactationEndDate(), storage.getOffTimePerDay()));
        return storage;
    }

    public static void cacheBreastDateTypes(IPageCache pageCache, DynamicObject baseSet) {
        String types = baseSet == null ? null : baseSet.getString("breastdaytypes");
        // Stores an empty string when there is no base set or no breastdaytypes value.
        pageCache.put("breastdaytypedata", types == null ? "" : types);
    }

    /**
     * 由页面数据、时长结果和打开参数组成休假信息
     */
    public static VaInfoVo getVaInfoVoFromModel(IFormView view, BillApplyTimeResult timeResult) {
        VaInfoVo vaInfoVo = getVaInfoVoFromShowParam(view);
        DynamicObject data = view.getModel().getDataEntity();
        VaApplyService vaApplyService = new VaApplyService();
        vaInfoVo.setStartDate(data.getDate("startdate"));
        vaInfoVo.setEndDate(data.getDate("enddate"));
        // The display texts are built by getEntryDateStr from each date and its start or end
        // method.
        vaInfoVo.setStartDateText(vaApplyService.getEntryDateStr(data.getDate("startdate"), data.getString("startmethod")));
        vaInfoVo.setEndDateText(vaApplyService.getEntryDateStr(data.getDate("enddate"), data.getString("endmethod")));
        vaInfoVo.setUnit(timeResult.getUnit());
        vaInfoVo.setEntryVaTimeDay(timeResult.getValDay());
        vaInfoVo.setEntryVaTimeHour(timeResult.getValHour());
        vaInfoVo.setApplyTime(timeResult.getTimeByUnit());
        String specialVaType = data.getString("spvacationtype");
        vaInfoVo.setSpecialVaType(specialVaType == null ? "" : specialVaType);
        vaInfoVo.setSpecialVaMethod(data.getLong("valactattype.id"));
        vaInfoVo.setEntryReason(data.getString("reasontext"));
        String details = view.getPageCache().get("vaLactationApplyTimes");
        // Without cached details the list is empty.
        vaInfoVo.setDetailList(details == null ? new ArrayList<>() : JSON.parseArray(details, VaDetailPreviewVo.class));
        VaLactationTimeStorage storage = new VaLactationTimeStorage();
        int[][] slots = new int[SLOT_COUNT][];
        // Visible slots are taken by position, not by index, so they are packed to the front:
        // visible [1, 3] are saved as slots one and two, and the rest become -1.
        List<VaInfoTimeFiledVo> visible = JSON.parseArray(view.getPageCache().get("VISIBLE_LIST"), VaInfoTimeFiledVo.class);
        for (int i = 0; i < SLOT_COUNT; i++) {
            boolean shown = visible != null && i < visible.size();
            slots[i] = new int[] {shown ? visible.get(i).getTimeStart() : -1, shown ? visible.get(i).getTimeEnd() : -1};
        }
        setSlots(storage, slots);
        vaInfoVo.setVaLactationTimeStorageJson(JSON.toJSONString(storage));
        // The whole page entity travels Base64-serialized; writeVoToRow reads its fields back
        // through PAGE_TO_ROW.
        vaInfoVo.setDynamicObjectBase64(SerializationUtils.serializeToBase64(data));
        return vaInfoVo;
    }

    /**
     * 把休假信息写入单据分录行：页面字段、时长、显示文本和哺乳假明细
     */
    public static void writeVoToRow(VaInfoVo vaInfoVo, DynamicObject row) {
        DynamicObject page = SerializationUtils.deSerializeFromBase64(vaInfoVo.getDynamicObjectBase64());
        if (page != null) {
            for (Map.Entry<String, String> field : PAGE_TO_ROW.entrySet()) {
                // Only properties present on the page entity are copied, so a row field keeps its
                // value when the page lacks the source field.
                if (page.containsProperty(field.getKey())) {
                    row.set(field.getValue(), page.get(field.getKey()));
                }
            }
            // The vo's reason, when set, wins over the reasontext copied just above.
            if (vaInfoVo.getEntryReason() != null) {
                row.set("entryreason", vaInfoVo.getEntryReason());
            }
        }
        // Dates from the vo replace the page's dates only when a start is set; the end is then
        // copied even if null.
        if (vaInfoVo.getStartDate() != null) {
            row.set("entrystartdate", vaInfoVo.getStartDate());
            row.set("entryenddate", vaInfoVo.getEndDate());
        }
        VaApplyService vaApplyService = new VaApplyService();
        // The texts are built after the dates and methods are written, so they reflect the final
        // values.
        row.set("entrystarttimetext", vaApplyService.getEntryDateStr(row.getDate("entrystartdate"), row.getString("entrystartmethod")));
        row.set("entryendtimetext", vaApplyService.getEntryDateStr(row.getDate("entryenddate"), row.getString("entryendmethod")));
        row.set("entryunit", vaInfoVo.getUnit());
        row.set("entryvatimeday", vaInfoVo.getEntryVaTimeDay());
        row.set("entryvatimehour", vaInfoVo.getEntryVaTimeHour());
        // entryapplytime takes the day value for a DATE unit and the hour value otherwise.
        row.set("entryapplytime", BaseSetTimeUnitEnum.DATE.code.equals(vaInfoVo.getUnit()) ? vaInfoVo.getEntryVaTimeDay()
            : vaInfoVo.getEntryVaTimeHour());
        row.set("isdisposable", vaInfoVo.getDisposable());
        // Details are generated last, after the row holds its final dates and times.
        VaApplyService.generateVaDetails(vaInfoVo, row);
    }

    /**
     * 休假信息的起止时刻：全天从当天 0 点到次日 0 点，上午、下午以档案当天班次的中点分界（同时长的计算），自定义按时刻
     */
    public static long[] interval(long attFileBoId, Date start, Date end, String startMethod, String endMethod) {
        WtcTimeRangeBtnTypeEnum startType = WtcTimeRangeBtnTypeEnum.getEnumByValue(startMethod);
        WtcTimeRangeBtnTypeEnum endType = WtcTimeRangeBtnTypeEnum.getEnumByValue(endMethod);
        // Only the start method is tested for custom mode; in that case both exact times are used,
        // whatever the end method is.
        if (startType == WtcTimeRangeBtnTypeEnum.CUSTOM) {
            return new long[] {start.getTime(), end.getTime()};
        }
        // Example for whole days from the 3rd to the 4th: the interval runs from the 3rd at 00:00
        // to the 5th at 00:00. A HALF_DOWN start begins at the start day's midpoint, and a HALF_UP
        // end stops at the end day's midpoint.
        long from = startType == WtcTimeRangeBtnTypeEnum.HALF_DOWN ? middle(attFileBoId, start)
            : WTCDateUtils.getDayStartTime(start).getTime();
        long to = endType == WtcTimeRangeBtnTypeEnum.HALF_UP ? middle(attFileBoId, end)
            : WTCDateUtils.addDays(WTCDateUtils.getDayStartTime(end), 1).getTime();
        return new long[] {from, to};
    }

    /** 半天的分界：档案当天班次上下班时刻的中点，休息日或无班次时为 12 点 */
    private static long middle(long attFileBoId, Date date) {
        Date day = WTCDateUtils.getDayStartTime(date);
        Shift shift = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(Collections.singletonList(attFileBoId), day, day)
            .getCurrShiftHis(attFileBoId, day).orElse(null);
        if (shift == null || shift.getOffNonPlan()) {
            return day.getTime() + 12L * 3600 * 1000;
        }
        long workStart = shift.getLastShiftStartDate().getTime();
        // An end flagged NEXTDAY is moved one day later. For example, 22:00 to 06:00 ends at 06:00
        // the next day, so the midpoint is 02:00 the next day; 09:00 to 18:00 gives 13:30.
        long workEnd = (RefDateType.NEXTDAY.code.equals(shift.getLastRefEndDay())
            ? WTCDateUtils.addDays(shift.getLastShiftEndDate(), 1) : shift.getLastShiftEndDate()).getTime();
        return workStart + (workEnd - workStart) / 2;
    }

    /**
     * 休假信息页的重叠校验：页面的休假时间（哺乳假为其明细的各时间段）与其单据，见下
     */
    public static BillResponse checkBillRepeat(IFormView view, VaAutoOperator vaAutoOperator, VaInfoVo vaInfoVo) {
        DynamicObject data = view.getModel().getDataEntity();
        // Dates on the vo take priority over the page's dates. With either end missing there is
        // nothing to compare, and the check passes.
        Date start = vaInfoVo.getStartDate() == null ? data.getDate("startdate") : vaInfoVo.getStartDate();
        Date end = vaInfoVo.getEndDate() == null ? data.getDate("enddate") : vaInfoVo.getEndDate();
        if (start == null || end == null) {
            return BillResponse.success();
        }
        // For lactation leave the times are the detail slots from the vo, not the whole date
        // range.
        List<long[]> mine = SpecialVaTypeEnum.LACTATION_TYPE.vaType.equals(data.getString("spvacationtype"))
            ? slotTimes(vaInfoVo.getDetailList())
            : Collections.singletonList(interval(vaInfoVo.getAttFileBoid(), start, end, data.getString("startmethod"),
                data.getString("endmethod")));
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        // Without a parent page there is no current bill, so only other bills and batch bills are
        // checked.
        DynamicObject bill = parentView == null ? null : parentView.getModel().getDataEntity();
        return checkBillRepeat(bill, vaInfoVo.getRowIndex(), vaInfoVo.getAttFileBoid(), vaInfoVo.getParentBillId(), mine);
    }

    /**
     * 重叠校验：休假时间 mine（一个或几个时段）与本单（bill，可为空）第 rowIndex 行以外的行、与同一档案其他生效中的单据（本单的原单
     * parentBillId 除外，见 billsInForce）及其批量休假单的休假时间不能重叠
     */
    public static BillResponse checkBillRepeat(DynamicObject bill, int rowIndex, long attFileBoId, long parentBillId, List<long[]> mine) {
        if (bill != null) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < rows.size(); i++) {
                // Skips the row being edited; the message uses a 1-based row number.
                if (i != rowIndex && overlaps(mine, rows.get(i), attFileBoId)) {
                    return BillResponse.error(VaKDStringHelper.repeatWithRow(i + 1));
                }
            }
        }
        long billId = bill == null ? 0L : bill.getLong("id");
        for (DynamicObject other : billsInForce(attFileBoId)) {
            // The current bill's saved copy and its original bill are skipped so that the edited
            // rows are not compared with themselves.
            if (other.getLong("id") == billId || other.getLong("id") == parentBillId) {
                continue;
            }
            for (DynamicObject row : other.getDynamicObjectCollection("entryentity")) {
                if (overlaps(mine, row, attFileBoId)) {
                    return BillResponse.error(VaKDStringHelper.repeatWithBill(other.getString("billno")));
                }
            }
        }
        // Batch leave bills are checked last, with the same intervals.
        String batchBillNo = BatchVaApplyService.repeatBatchBillNo(attFileBoId, mine, 0L, 0L);
        return batchBillNo == null ? BillResponse.success() : BillResponse.error(VaKDStringHelper.repeatWithBill(batchBillNo));
    }

    /**
     * 同一档案生效中的休假单：未废弃、休假，且没有已提交或已审核的变更单替代它（暂存的变更单生效前，原单仍生效）
     */
    public static DynamicObject[] billsInForce(long attFileBoId) {
        List<Long> replaced = new ArrayList<>();
        // First query: the ids that change bills in status B or C replace, read from their
        // parentid.
        for (DynamicObject change : VaApplyServiceHelper.INSTANCE.loadDynamicObjectArray(new QFilter("attfile", "=", attFileBoId)
            .and(new QFilter("billstatus", "in", Arrays.asList("B", "C"))).and(new QFilter("parentid", "!=", 0L)).toArray())) {
            replaced.add(change.getLong("parentid"));
        }
        // Second query: bills of the file that are not in status E, have isnotleave false and are
        // not among the replaced ids.
        return VaApplyServiceHelper.INSTANCE.loadDynamicObjectArray(new QFilter("attfile", "=", attFileBoId)
            .and(new QFilter("billstatus", "!=", "E")).and(new QFilter("isnotleave", "=", Boolean.FALSE))
            .and(new QFilter("id", "not in", replaced)).toArray());
    }

    /**
     * 休假时间 mine（一个或几个时段）与档案 attFileBoId 的分录行（或批量休假单的休假明细）占用的时段是否重叠；没有起止日期的行不重叠
     */
    public static boolean overlaps(List<long[]> mine, DynamicObject row, long attFileBoId) {
        if (row.getDate("entrystartdate") == null || row.getDate("entryenddate") == null) {
            return false;
        }
        for (long[] theirs : intervals(row, attFileBoId)) {
            for (long[] slot : mine) {
                // Intervals are half-open. With mine at 09:00 to 12:00 and theirs at 12:00 to
                // 18:00, the test reads 9 < 18 and 12 < 12, so the two touch but do not overlap.
                if (slot[0] < theirs[1] && theirs[0] < slot[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 档案 attFileBoId 的单据分录行（或批量休假单的休假明细）占用的时段：哺乳假行只占其明细的各时间段，其他行为其起止时刻
     */
    public static List<long[]> intervals(DynamicObject row, long attFileBoId) {
        // The property check lets rows of entities without specialvatype fall through to the start
        // and end interval.
        if (row.containsProperty("specialvatype") && SpecialVaTypeEnum.LACTATION_TYPE.vaType.equals(row.getString("specialvatype"))) {
            return slotTimes(details(row));
        }
        return Collections.singletonList(interval(attFileBoId, row.getDate("entrystartdate"), row.getDate("entryenddate"),
            row.getString("entrystartmethod"), row.getString("entryendmethod")));
    }

    /** 哺乳假明细的各时间段的起止时刻 */
    private static List<long[]> slotTimes(List<VaDetailPreviewVo> details) {
        List<long[]> times = new ArrayList<>();
        for (VaDetailPreviewVo detail : details) {
            for (VaDetailItemPreviewVo item : detail.getItemVos()) {
                // Days with no items add nothing, so a lactation row without details occupies no
                // time.
                times.add(new long[] {item.getStartTime().getTime(), item.getEndTime().getTime()});
            }
        }
        return times;
    }

    /**
     * 日期范围为空或开始晚于结束时提示并返回 true
     */
    public static boolean dateRangeCheck(Date start, Date end, IFormView view) {
        if (start == null || end == null) {
            view.showTipNotification(VaKDStringHelper.dateRangeEmpty());
            return true;
        }
        if (start.after(end)) {
            view.showTipNotification(VaKDStringHelper.startTimeAfterEndTime());
            return true;
        }
        return false;
    }

    /**
     * 试冻结用的单据副本：新增时追加这一行，修改时替换原行，卡片式（单据只有这一行）替换已有的行；其他未保存的行各取一个新 id，试冻结结果才能按 id 对应到这一行
     */
    public static DynamicObject generateVaApplyBill(DynamicObject bill, VaInfoVo vaInfoVo, OperationStatus status,
                                                    DynamicObject matchRule) {
        // Works on a serialize-and-deserialize round trip of the bill, leaving the bill passed in
        // as it was.
        DynamicObject copied = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(bill));
        DynamicObjectCollection rows = copied.getDynamicObjectCollection("entryentity");
        boolean card = BillOpenStyleEnum.SINGLE.getCode().equals(vaInfoVo.getBillStyle()) && !rows.isEmpty();
        // Row choice: card style reuses the first row, and add-new or an index past the end
        // appends a row; rowIndex 2 with two rows appends a third. Otherwise the row at rowIndex
        // is replaced.
        DynamicObject row = card ? rows.get(0) : status == OperationStatus.ADDNEW || vaInfoVo.getRowIndex() >= rows.size()
            ? rows.addNew() : rows.get(vaInfoVo.getRowIndex());
        writeVoToRow(vaInfoVo, row);
        // The vo's id is set after writing so that the result for this row can be found by that
        // id.
        row.set("id", vaInfoVo.getId());
        for (DynamicObject other : rows) {
            // Rows with id 0 get a fresh global id; the written row is excluded and keeps the vo's
            // id.
            if (other != row && other.getLong("id") == 0L) {
                other.set("id", DB.genGlobalLongId());
            }
        }
        return copied;
    }

    /**
     * 试冻结：单据每行一个结果，扣额度的行需用其额度类型同一额度期间在整单的合计额度，与申请日的可用额度（变更单不计所变更的单据）
     * 及可透支额度比较；扣额度却没有额度时失败
     */
    public FrozenResult tryFrozen(VaEntityCheckService checkService, DynamicObject bill) {
        FrozenResult result = new FrozenResult();
        long attFileBoId = bill.getLong("attfile.id");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        String[] quotaKeys = new String[rows.size()];
        VaQuotaResInfo[] quotas = new VaQuotaResInfo[rows.size()];
        Map<String, BigDecimal> needs = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // Each row is checked with its own service under ApplyBillCheckEnum.VACATION to find
            // the rule it matches.
            VaEntityCheckService rowCheck = VaEntityCheckService.createService(attFileBoId, ApplyBillCheckEnum.VACATION, row, false, null);
            long qtTypeId = VaBaseService.getInstance().getDeductQtType(rowCheck.getMatchRule());
            if (qtTypeId == 0L) {
                continue;
            }
            // Quota is read as of the row's start date, or now when it is missing, excluding the
            // bill's parent.
            Date date = row.getDate("entrystartdate") == null ? new Date() : row.getDate("entrystartdate");
            quotas[i] = VaBaseService.getInstance().getQuota(attFileBoId, qtTypeId, date, bill.getLong("parentid"));
            if (quotas[i] == null) {
                // The first deducting row without quota ends the run with a failure and no per-row
                // results.
                result.fail(VaKDStringHelper.noQuota(row.getString("entryvacationtype.name")));
                return result;
            }
            // The key is the quota type id followed by the period string, for example
            // "12,1000~2000".
            quotaKeys[i] = qtTypeId + quotas[i].getPeriod();
            // Adds the day value for DATE units and the hour value otherwise. Example: two rows
            // with the same key needing 1 and 2 days both report a need of 3.
            needs.merge(quotaKeys[i], BaseSetTimeUnitEnum.DATE.code.equals(quotas[i].getUnit()) ? row.getBigDecimal("entryvatimeday")
                : row.getBigDecimal("entryvatimehour"), BigDecimal::add);
        }
        for (int i = 0; i < rows.size(); i++) {
            long entryId = rows.get(i).getLong("id");
            // Rows that deduct nothing report zero need and zero usable in their own entryunit.
            // Deducting rows report the merged need, rounded half-up to 2 decimals, with their
            // quota's values and unit.
            result.getBillFrozenResultList().add(quotaKeys[i] == null
                ? new BillApplyEntryFrozenResult(entryId, BigDecimal.ZERO, BigDecimal.ZERO, rows.get(i).getString("entryunit"))
                : new BillApplyEntryFrozenResult(entryId, needs.get(quotaKeys[i]).setScale(2, RoundingMode.HALF_UP), quotas[i].getUsable(),
                quotas[i].getOverdraft(), quotas[i].getUnit()));
        }
        return result;
    }

    public static void customerEntryShow(List<VaInfoTimeFiledVo> generateList, IFormView view) {
        for (int i = 1; i <= SLOT_COUNT; i++) {
            // Shows detail columns 6 up to 5 + n for n visible slots and hides the rest; two
            // visible slots show columns 6 and 7.
            view.setVisible(i <= generateList.size(), "timerangefieldstart" + (SLOT_COUNT + i), "timerangefieldend" + (SLOT_COUNT + i));
        }
    }

    /**
     * 每天一行哺乳假明细：日期、各时间段（当天的秒数）和当天的小时数
     */
    public static void fullVaInfoEntry(List<VaDetailPreviewVo> details, IDataModel model) {
        model.beginInit();
        // The page's detail entry is cleared and rebuilt, one row per day.
        model.deleteEntryData("entryentity");
        for (VaDetailPreviewVo detail : details) {
            int row = model.createNewEntryRow("entryentity");
            model.setValue("entrydate", detail.getDate(), row);
            // perapplytime shows the day's hour total.
            model.setValue("perapplytime", detail.getApplyTimeHour(), row);
            for (VaDetailItemPreviewVo item : detail.getItemVos()) {
                // rowSeq picks the column, so seq 1 goes to timerangefieldstart6. Times are stored
                // as seconds of day, so 08:30 becomes 30600.
                int column = SLOT_COUNT + item.getRowSeq();
                model.setValue("timerangefieldstart" + column, WTCDateUtils.toLocalDateTime(item.getStartTime()).toLocalTime().toSecondOfDay(), row);
                model.setValue("timerangefieldend" + column, WTCDateUtils.toLocalDateTime(item.getEndTime()).toLocalTime().toSecondOfDay(), row);
            }
        }
        model.endInit();
    }

    /**
     * 一天中一个时间段的时长
     */
    public static BillApplyTimeResult genVaDetail(VaEntityCheckService checkService, Date day, Date start, Date end,
                                                  List<Tuple<DutyShift, Shift>> dutyShifts) {
        // The duration comes from checkService.calcSlotTime on start and end alone.
        return checkService.calcSlotTime(start, end);
    }
}
