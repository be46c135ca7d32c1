/*
 * Backs the mobile vacation-bill pages: it writes card-entry rows, writes back what pickers
 * return, checks required fields and bill status before operations, and builds total-time texts.
 * Page plugins reach it through the single instance. Most writers act on the card entry's focus
 * row. setSelectDates is the exception: it reads the row that getEntryClickRowData stored in the
 * page cache, so that call must come first. Type lists, balances and checks come from
 * VaBaseService, VaApplyService, VaAutoOperator and VaEntityCheckService. totalTimes feeds both
 * the label and the plain-text totals.
 */
package kd.wtc.wtabm.business.vaapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtabm.business.vaapply.checker.VaBillCheckService;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaQueryResult;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtabm.common.entity.VaLactationTimeStorage;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

/**
 * 移动端休假申请：卡片分录、弹出页选择结果的回写、必填与单据状态校验、合计时长
 */
public class VaApplyMobBusiness {

    private static final String PROJECT = "wtc-wtabm-business";
    private static final String ENTRY = "entryentity";
    /**
     * Picker date format; transferString2Date also uses it when type is 1.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";
    /** 只有单据可修改时才能执行的编辑页操作 */
    private static final List<String> EDIT_OPERATIONS = Arrays.asList("save", "submit", "newentry", "deleteentry",
        "mob_deleteentry", "openselectperson");
    /**
     * The class keeps no state, so one shared instance serves every page.
     */
    private static final VaApplyMobBusiness INSTANCE = new VaApplyMobBusiness();

    public static VaApplyMobBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 卡片分录各行的标题：休假信息1、休假信息2……
     */
    public void showEntryCardHeader(IFormView view) {
        CardEntry cardEntry = view.getControl(ENTRY);
        int rowCount = view.getModel().getEntryRowCount(ENTRY);
        for (int row = 0; row < rowCount; row++) {
            ((AbstractFormView) view).getClientProxy().setEntryFieldValue(cardEntry, "entryheader", row, cardTitle(row));
        }
    }

    /**
     * The number shown is row + 1, so row 0 is titled 休假信息1.
     */
    private static String cardTitle(int row) {
        return ResManager.loadKDString("休假信息{0}", "VaApplyMobBusiness_0", PROJECT, row + 1);
    }

    /**
     * 分录行的申请时长文本：按单位由天数或小时数得出
     */
    public void setApplyEntity(DynamicObject bill, IDataModel model) {
        // Rows with no entryunit yet are left untouched. For the others, BillApplyTimeResult
        // builds the text from the day or hour value.
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            if (entry.getString("entryunit") != null) {
                BillApplyTimeResult time = new BillApplyTimeResult();
                time.setUnit(entry.getString("entryunit"));
                time.setValDay(entry.getBigDecimal("entryvatimeday"));
                time.setValHour(entry.getBigDecimal("entryvatimehour"));
                entry.set("entryapplytimetext", time.getDesc());
            }
        }
    }

    /**
     * 哺乳假行的生育信息显示在哺乳假说明上
     */
    public void setBreLeaveInfo(DynamicObject bill, IFormView view) {
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            String json = entry.getString("specialextjson");
            // Skips rows that are not special vacation types and rows with no stored lactation
            // data.
            if (isBlank(entry.getString("specialvatype")) || isBlank(json)) {
                continue;
            }
            VaLactationTimeStorage storage = JSON.parseObject(json, VaLactationTimeStorage.class);
            // Only the first row with a nonzero fetus count fills the single label; then the
            // method returns.
            if (storage.getFetuses() != 0) {
                Label label = view.getControl("lactationdesc");
                label.setText(VaKDStringHelper.lactationDesc(storage.getFetuses(), storage.getBornDate(),
                    storage.getLactationEndDate(), storage.getOffTimePerDay()));
                return;
            }
        }
    }

    /**
     * 休假方案的必填项转为卡片上的字段：移动端卡片绑定单据自身的字段，名称即字段标识
     */
    public List<String> setMustInpConvert(List<String> mustInput) {
        // Returns a copy, and an empty list for null, so callers can call addAll or contains
        // without a null check.
        return mustInput == null ? new ArrayList<>() : new ArrayList<>(mustInput);
    }

    /**
     * 把这些字段标为必填；卡片各行共用同一字段控件
     */
    public void setFieldMustInput(List<String> keys, IFormView view, int row) {
        for (String key : keys) {
            Control control = view.getControl(key);
            // Keys that are not field editors, such as the attachment panel, are skipped.
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(true);
            }
        }
    }

    /**
     * 已提交、已审核或已废弃的单据不能在编辑页上修改
     */
    public void billStatusCheckForDetail(String opKey, DynamicObject bill, BeforeDoOperationEventArgs args, IFormView view) {
        String status = bill.getString("billstatus");
        // Cancels only the editing operations, and only when a status is set and is not A, D or G.
        // A bill with no status yet passes. For example, status "B" with "save" is cancelled,
        // while "B" with another operation is not checked.
        if (EDIT_OPERATIONS.contains(opKey) && !isBlank(status) && !Arrays.asList("A", "D", "G").contains(status)) {
            view.showTipNotification(ResManager.loadKDString("当前单据状态不允许修改。", "VaApplyMobBusiness_1", PROJECT));
            args.setCancel(true);
        }
    }

    /**
     * 删除卡片分录的当前行
     */
    public void deleteEntry(IFormView view) {
        CardEntry cardEntry = view.getControl(ENTRY);
        int row = cardEntry.getEntryState().getFocusRow();
        // The focus row is negative when no card is focused, and then nothing is deleted.
        if (row >= 0) {
            view.getModel().deleteEntryRow(ENTRY, row);
        }
    }

    /**
     * 必填校验：休假人、至少一张卡片，每张卡片的休假类型、起止时间及其休假方案要求的字段；不通过时提示并取消
     */
    public boolean validateMustInput(BeforeDoOperationEventArgs args, IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        String error = null;
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        // Bill-level checks come first; once error is set, the row loop below never runs.
        if (bill.get("personid") == null) {
            error = ResManager.loadKDString("请填写“{0}”。", "VaApplyMobBusiness_2", PROJECT, displayName(bill, "personid"));
        } else if (entries.isEmpty()) {
            error = ResManager.loadKDString("请至少填写一条休假信息。", "VaApplyMobBusiness_3", PROJECT);
        }
        // Stops at the first error. Each row checks type, start and end, plus the fields its
        // vacation scheme requires once a type is chosen.
        for (int row = 0; error == null && row < entries.size(); row++) {
            DynamicObject entry = entries.get(row);
            List<String> keys = new ArrayList<>(Arrays.asList("entryvacationtype", "entrystartdate", "entryenddate"));
            if (entry.get("entryvacationtype") != null) {
                keys.addAll(mustInput(view, bill, entry));
            }
            for (String key : keys) {
                // Required keys that are not properties of the entry, such as attachmentpanel, are
                // skipped here; validateAttachment checks attachments.
                if (entry.containsProperty(key) && isBlank(entry.getString(key))) {
                    // The message starts with the card title, so a missing value on row 1 names
                    // 休假信息2.
                    error = ResManager.loadKDString("{0}请填写“{1}”。", "VaApplyMobBusiness_4", PROJECT, cardTitle(row),
                        displayName(entry, key));
                    break;
                }
            }
        }
        if (error == null) {
            return true;
        }
        view.showTipNotification(error);
        args.setCancel(true);
        return false;
    }

    /**
     * A new check service is built for every row on each call.
     */
    private List<String> mustInput(IFormView view, DynamicObject bill, DynamicObject entry) {
        return setMustInpConvert(getVaCheckHelper(bill, entry, view).getMustInput());
    }

    private static String displayName(DynamicObject data, String key) {
        // Reads the property's display name from the entity metadata; String.valueOf turns it into
        // display text.
        return String.valueOf(data.getDynamicObjectType().getProperty(key).getDisplayName());
    }

    /**
     * 休假方案要求附件（必填项含 attachmentpanel）而未上传时提示并取消
     */
    public boolean validateAttachment(BeforeDoOperationEventArgs args, IFormView view) {
        // The panel belongs to the whole bill, so one uploaded file satisfies every row. The loop
        // stops at the first row whose scheme requires an attachment.
        AttachmentPanel panel = view.getControl("attachmentpanel");
        DynamicObject bill = view.getModel().getDataEntity();
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            if (panel.getAttachmentData().isEmpty() && entry.get("entryvacationtype") != null
                && mustInput(view, bill, entry).contains("attachmentpanel")) {
                view.showTipNotification(VaKDStringHelper.attachmentMustInput());
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * 单据头的休假类型汇总：各行休假类型名称
     */
    public void setVaType(IFormView view) {
        // Keeps names in first-seen order and drops repeats, so two annual-leave rows list the
        // type once.
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject entry : view.getModel().getDataEntity().getDynamicObjectCollection(ENTRY)) {
            if (entry.get("entryvacationtype") != null) {
                names.add(entry.getString("entryvacationtype.name"));
            }
        }
        view.getModel().setValue("vacationtypelist", String.join(",", names));
    }

    /**
     * 提交时间
     */
    public void setSubmit(IFormView view) {
        view.getModel().setValue("submitdate", new Date());
    }

    /**
     * 单据上的考勤档案版本不是档案的当前版本时，改用当前版本并确认，确认后重新执行该操作
     */
    public boolean handleCheckAttFileVersion(AbstractFormPlugin plugin, String opKey) {
        IDataModel model = plugin.getView().getModel();
        DynamicObject attFile = new HRBaseServiceHelper("wtp_attfile").loadSingle(model.getDataEntity().getLong("attfile.id"));
        long current = attFile == null ? 0L : attFile.getLong("currentversion.id");
        long billVersion = model.getDataEntity().getLong("attfilebasef7.id");
        // Goes on when either id is 0 (no file or no version) or when both match.
        if (current == 0L || billVersion == 0L || current == billVersion) {
            return true;
        }
        // The bill is moved to the current version before the confirm. opKey travels as the
        // confirm's custom value so that the callback can rerun the operation. Returning false
        // tells the caller to stop this run.
        model.setValue("attfilebasef7", current);
        plugin.getView().showConfirm(ResManager.loadKDString("考勤档案已更新，单据将按最新的考勤档案信息处理，是否继续？",
            "VaApplyMobBusiness_6", PROJECT), null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            new ConfirmCallBackListener("CONFIRM_TYPE_ATT_VERSION", plugin), null, opKey);
        return false;
    }

    /**
     * 卡片分录的当前行，并记入页面缓存 focusRow
     */
    public DynamicObject getEntryClickRowData(IFormView view) {
        CardEntry cardEntry = view.getControl(ENTRY);
        int row = cardEntry.getEntryState().getFocusRow();
        // Stored as text so that setSelectDates can find this row after the date picker returns.
        view.getPageCache().put("focusRow", String.valueOf(row));
        return view.getModel().getEntryRowEntity(ENTRY, row);
    }

    /**
     * 休假人可申请的休假类型：单位、最小申请时长、累计时长，扣额度的类型带余额（可用加可透支）；变更时当前行只能是原分录的类型（同 PC 的 getVaTypes）
     */
    public List<Map<String, String>> queryVaApplyType(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        long attFileBoId = bill.getLong("attfile.id");
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(view),
            view.getEntityId());
        // Balances keyed by vacation type id; a type with no entry here does not deduct quota.
        Map<Long, UsableQuotaQueryResult> quotas = VaBaseService.getInstance().getVaTypeSelectVos(attFileBoId, bill,
            bill.getLong("parentid"), applyAttr);
        int row = ((CardEntry) view.getControl(ENTRY)).getEntryState().getFocusRow();
        // The original row the focused card changes; 0 when no card is focused.
        long entryParentId = row < 0 ? 0L : view.getModel().getEntryRowEntity(ENTRY, row).getLong("entryparentid");
        Set<Long> allowed = new HashSet<>();
        // Only the ids getVaTypes returns are listed; for a change bill, entryParentId limits
        // them.
        VaApplyService.getVaTypes(attFileBoId, VaApplyServiceHelper.INSTANCE.loadSingle(bill.getLong("parentid")), entryParentId,
            view.getEntityId(), applyAttr.getAppId()).forEach(type -> allowed.add(type.getVaTypeId()));
        List<Map<String, String>> types = new ArrayList<>();
        Set<Long> added = new LinkedHashSet<>();
        // 累计时长：各类型在休假人生效中的休假单上的时长，按天、按小时各合计一次
        Map<Long, BigDecimal> dayTotals = new HashMap<>();
        Map<Long, BigDecimal> hourTotals = new HashMap<>();
        // Sums every row of the person's in-force bills per type. For example, rows of one type
        // with 1 and 0.5 days give a day total of 1.5.
        for (DynamicObject other : VaInfoService.billsInForce(attFileBoId)) {
            for (DynamicObject entry : other.getDynamicObjectCollection(ENTRY)) {
                long typeId = entry.getLong("entryvacationtype.id");
                dayTotals.merge(typeId, entry.getBigDecimal("entryvatimeday"), BigDecimal::add);
                hourTotals.merge(typeId, entry.getBigDecimal("entryvatimehour"), BigDecimal::add);
            }
        }
        // added.add is false for a type already listed, so a type found in several rules is taken
        // from the first. Entries with no base set, or whose type is not allowed, are skipped.
        for (DynamicObject rule : new VaAutoOperator().getAllRule(attFileBoId)) {
            for (DynamicObject ruleEntry : rule.getDynamicObjectCollection(ENTRY)) {
                DynamicObject baseSet = ruleEntry.getDynamicObject("baseset");
                long vaTypeId = ruleEntry.getLong("vatype.id");
                if (baseSet == null || !allowed.contains(vaTypeId) || !added.add(vaTypeId)) {
                    continue;
                }
                Map<String, String> type = new HashMap<>();
                type.put("id", String.valueOf(vaTypeId));
                type.put("name", ruleEntry.getString("vatype.name"));
                type.put("unit", baseSet.getString("unit"));
                // Two decimal places: a minimum of 0.5 is sent as "0.50".
                type.put("minApplyTime", baseSet.getBigDecimal("minapplytime").setScale(2, RoundingMode.HALF_UP).toPlainString());
                // 累计时长按休假方案的单位
                Map<Long, BigDecimal> totals = BaseSetTimeUnitEnum.DATE.code.equals(baseSet.getString("unit")) ? dayTotals : hourTotals;
                // A DATE-unit scheme shows the day total and any other unit the hour total;
                // stripTrailingZeros turns 1.50 into 1.5.
                type.put("totaltime", totals.getOrDefault(vaTypeId, BigDecimal.ZERO).stripTrailingZeros().toPlainString());
                UsableQuotaQueryResult quota = quotas.get(vaTypeId);
                type.put("isdeduction", String.valueOf(quota != null));
                if (quota != null) {
                    // 同卡片上的余额：可用加可透支
                    type.put("remaintime", quota.getUsable().add(quota.getCanBeOverdraft()).setScale(2, RoundingMode.HALF_UP)
                        .toPlainString());
                    type.put("remainunit", quota.getUnit());
                }
                types.add(type);
            }
        }
        return types;
    }

    /**
     * 哺乳假休假方式：休假方案允许的（页面缓存 breastdaytypedata），未限定时为全部
     */
    public List<Map<String, String>> querySpeMeth(IFormView view) {
        String ids = view.getPageCache().get("breastdaytypedata");
        List<Long> allowed = new ArrayList<>();
        // A cache value of "1,2,3" gives ids 1, 2 and 3; blank pieces are skipped, and a blank
        // value gives no ids.
        for (String id : isBlank(ids) ? new String[0] : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                allowed.add(Long.valueOf(id.trim()));
            }
        }
        // With no allowed ids there is no filter, so every breast day type is loaded.
        QFilter[] filters = allowed.isEmpty() ? new QFilter[0] : new QFilter("id", "in", allowed).toArray();
        List<Map<String, String>> methods = new ArrayList<>();
        for (DynamicObject method : new HRBaseServiceHelper("wtp_breastdaytype").loadDynamicObjectArray(filters)) {
            Map<String, String> item = new HashMap<>();
            item.put("id", method.getString("id"));
            item.put("name", method.getString("name"));
            methods.add(item);
        }
        return methods;
    }

    /**
     * 写入选择的休假人：组织、考勤档案和休假人（档案版本随档案带出）
     */
    public void setPersonName(IFormView view, Map<String, String> person) {
        // Each key must hold a number; a missing key makes Long.valueOf throw.
        view.getModel().setValue("org", Long.valueOf(person.get("org")));
        view.getModel().setValue("attfile", Long.valueOf(person.get("attfile")));
        view.getModel().setValue("personid", Long.valueOf(person.get("personid")));
    }

    /**
     * 把选择的类型写入卡片分录当前行的字段；未选择时不变
     */
    public void setType(String fieldKey, IFormView view, Map<String, String> type) {
        if (type == null) {
            return;
        }
        CardEntry cardEntry = view.getControl(ENTRY);
        view.getModel().setValue(fieldKey, Long.valueOf(type.get("id")), cardEntry.getEntryState().getFocusRow());
    }

    /**
     * 把选择的起止时间、方式和显示文本写入页面缓存 focusRow 所指的行；选择的值先记入页面缓存，
     * 最后一个改变的值写入时据此触发整行校验；空的选择清空该行的时间和时长；未选择时不变
     */
    public void setSelectDates(IFormView view, Map<String, String> dates) {
        if (dates == null) {
            return;
        }
        IPageCache pageCache = view.getPageCache();
        // Reads the row from the cache, not from the card focus; parseInt fails if
        // getEntryClickRowData has not stored it.
        int row = Integer.parseInt(pageCache.get("focusRow"));
        Date start = WTCDateUtils.str2Date(dates.get("entrystartdate"), DATE_PATTERN);
        Date end = WTCDateUtils.str2Date(dates.get("entryenddate"), DATE_PATTERN);
        pageCache.put("entrystartmethod", dates.get("entrystartmethod"));
        pageCache.put("entryendmethod", dates.get("entryendmethod"));
        // Dates are cached as epoch milliseconds, and an unparsed date is cached as null.
        pageCache.put("entrystartdate", start == null ? null : String.valueOf(start.getTime()));
        pageCache.put("entryenddate", end == null ? null : String.valueOf(end.getTime()));
        IDataModel model = view.getModel();
        model.setValue("entrystarttimetext", dates.get("entrystarttimetext"), row);
        model.setValue("entryendtimetext", dates.get("entryendtimetext"), row);
        model.setValue("entrystartmethod", dates.get("entrystartmethod"), row);
        model.setValue("entryendmethod", dates.get("entryendmethod"), row);
        model.setValue("entrystartdate", start, row);
        model.setValue("entryenddate", end, row);
        // A cleared selection also resets the unit, days and hours, so the row drops out of the
        // totals.
        if (dates.isEmpty()) {
            model.setValue("entryapplytimetext", null, row);
            model.setValue("entryvatimeday", BigDecimal.ZERO, row);
            model.setValue("entryvatimehour", BigDecimal.ZERO, row);
            model.setValue("entryunit", null, row);
        }
    }

    /**
     * 写入哺乳假时间段及其显示文本（如 09:00-10:00;14:00-15:00）到卡片分录当前行
     */
    public void setTimeFrame(IFormView view, VaLactationTimeStorage storage) {
        if (storage == null) {
            return;
        }
        List<String> texts = new ArrayList<>();
        for (int[] slot : VaInfoService.slots(storage)) {
            // Slots with -1 at either end are left out. Values are seconds of the day, so 32400 to
            // 36000 shows as 09:00-10:00.
            if (slot[0] != -1 && slot[1] != -1) {
                texts.add(LocalTime.ofSecondOfDay(slot[0]) + "-" + LocalTime.ofSecondOfDay(slot[1]));
            }
        }
        CardEntry cardEntry = view.getControl(ENTRY);
        int row = cardEntry.getEntryState().getFocusRow();
        // setBreLeaveInfo later reads this JSON back.
        view.getModel().setValue("specialextjson", JSON.toJSONString(storage), row);
        view.getModel().setValue("timeframeshow", String.join(";", texts), row);
    }

    /**
     * 一行休假信息的校验服务：为他人申请时校验档案权限
     */
    public VaEntityCheckService getVaCheckHelper(DynamicObject bill, DynamicObject entry, IFormView view) {
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(view),
            view.getEntityId());
        // applytyperadio "1" turns on the check that applies for another person.
        return VaEntityCheckService.createService(bill.getLong("attfile.id"), ApplyBillCheckEnum.VACATION, entry,
            "1".equals(bill.getString("applytyperadio")), applyAttr);
    }

    /**
     * 合计时长：按天的行合计天数、按小时的行合计小时数，各占一行显示
     */
    public void vaTotalTimeLineFeed(DynamicObject bill, IFormView view, String flexKey, String type) {
        Label label = view.getControl(flexKey);
        // Day and hour totals go on separate lines of the label.
        label.setText(String.join("\n", totalTimes(bill)));
    }

    /**
     * 各单位的合计时长文本：按天的行合计天数、按小时的行合计小时数
     */
    private static List<String> totalTimes(DynamicObject bill) {
        // A TreeMap orders units by code, so the day and hour parts keep a fixed order whatever
        // the row order. Rows whose unit is neither DATE nor HOUR are left out. For example, DATE
        // rows of 1 and 0.5 plus an HOUR row of 2 give "1.5" and "2", each followed by its unit's
        // local name.
        Map<String, BigDecimal> totals = new TreeMap<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            String unit = entry.getString("entryunit");
            if (BaseSetTimeUnitEnum.DATE.code.equals(unit) || BaseSetTimeUnitEnum.HOUR.code.equals(unit)) {
                BigDecimal time = entry.getBigDecimal(BaseSetTimeUnitEnum.DATE.code.equals(unit) ? "entryvatimeday" : "entryvatimehour");
                totals.merge(unit, time, BigDecimal::add);
            }
        }
        List<String> parts = new ArrayList<>();
        totals.forEach((unit, time) -> parts.add(time.stripTrailingZeros().toPlainString() + BaseSetTimeUnitEnum.getLocalName(unit)));
        return parts;
    }

    /**
     * 日期选择页显示的时间文本（yyyy-MM-dd HH:mm 与开始或结束方式）
     */
    public String dateTransformation(String dateStr, String method) {
        // Parses with DATE_PATTERN, then formats with the start or end method.
        return new VaApplyService().getEntryDateStr(WTCDateUtils.str2Date(dateStr, DATE_PATTERN), method);
    }

    /**
     * 在该行的休假类型上显示类型名称及可用余额
     */
    public void getQuotaInfoStr(IFormView view, DynamicObject vaType, String remainTime, String remainUnit, int row) {
        // Changes only the row's displayed type on the client; the model value stays the type
        // itself.
        String text = vaType.getString("name")
            + VaKDStringHelper.quotaStr(new BigDecimal(remainTime), BaseSetTimeUnitEnum.getLocalName(remainUnit));
        ((AbstractFormView) view).getClientProxy().setEntryFieldValue(view.getControl(ENTRY), "entryvacationtype", row,
            new Object[] {vaType.getString("number"), text, vaType.getString("number"), "", ""});
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * 编码规则给出的新单据编号
     */
    public String generateOneCodeRule(String fieldKey, String entityId, DynamicObject bill) {
        // Asks the entity's code rule for a number under the bill's org id.
        return CodeRuleServiceHelper.getNumber(entityId, bill, bill.getString("org.id"));
    }

    /**
     * 分录行的开始、结束时间显示文本
     */
    public void setShowDate(DynamicObjectCollection entries, IDataModel model) {
        VaApplyService vaApplyService = new VaApplyService();
        for (int row = 0; row < entries.size(); row++) {
            DynamicObject entry = entries.get(row);
            // Rebuilds both texts from the stored dates and methods on every row.
            model.setValue("entrystarttimetext", vaApplyService.getEntryDateStr(entry.getDate("entrystartdate"),
                entry.getString("entrystartmethod")), row);
            model.setValue("entryendtimetext", vaApplyService.getEntryDateStr(entry.getDate("entryenddate"),
                entry.getString("entryendmethod")), row);
        }
    }

    /**
     * 当前用户持有单据的修改锁时释放它
     */
    public void releaseMutexIfIsCurrentUser(long billId, String entityId) {
        DataMutex mutex = DataMutex.create();
        Long holder = mutex.getHolder(String.valueOf(billId), entityId, "modify");
        // Releases only a lock held by the current user; another user's lock stays in place.
        if (holder != null && holder == RequestContext.get().getCurrUserId()) {
            mutex.release(String.valueOf(billId), entityId, "modify");
        }
    }

    /**
     * 查看页的显示：卡片标题与合计时长
     */
    public void setVaApproInfo(DynamicObject bill, IFormView view, int type) {
        showEntryCardHeader(view);
        vaTotalTimeLineFeed(bill, view, "vasumtimeflex", null);
    }

    /**
     * 查看页各行的起止时间与申请时长文本
     */
    public void setApproEntity(DynamicObject bill, IDataModel model) {
        setShowDate(bill.getDynamicObjectCollection(ENTRY), model);
        setApplyEntity(bill, model);
    }

    /**
     * 需要工作交接时才显示交接人和交接说明
     */
    public void setHandVisible(IFormView view) {
        view.setVisible(view.getModel().getDataEntity().getBoolean("isneedhand"), "handperson", "handreason");
    }

    /**
     * 卡片的收起（panelup、lbl_up：只留第一张）与展开（paneldown、lbl_down：全部）
     */
    public void setUpAndDown(String controlKey, IFormView view, IDataModel model) {
        // Reacts only to these four keys. Collapsing hides cardflex on every row from 1 on,
        // keeping the first card. Then panelup shows while expanded and paneldown while collapsed.
        boolean expand = "paneldown".equals(controlKey) || "lbl_down".equals(controlKey);
        if (!expand && !"panelup".equals(controlKey) && !"lbl_up".equals(controlKey)) {
            return;
        }
        CardEntry cardEntry = view.getControl(ENTRY);
        for (int row = 1; row < model.getEntryRowCount(ENTRY); row++) {
            cardEntry.setChildVisible(expand, row, "cardflex");
        }
        view.setVisible(expand, "panelup");
        view.setVisible(!expand, "paneldown");
    }

    /**
     * 查看页的操作按库中单据的当前状态校验：修改、提交、删除须暂存或待重新提交，撤销须已提交，变更须已审核
     */
    public void billStatusCheck(String opKey, DynamicObject bill, BeforeDoOperationEventArgs args, IFormView view) {
        List<String> allowed = viewOperationStatuses(opKey);
        if (allowed == null) {
            return;
        }
        // Reloads the bill by its key so that the check uses the stored status, not the page's
        // copy.
        DynamicObject stored = new HRBaseServiceHelper(view.getEntityId()).loadSingle(bill.getPkValue());
        if (stored == null) {
            view.showTipNotification(VaKDStringHelper.dataNotExistFail());
            args.setCancel(true);
        } else if (!allowed.contains(stored.getString("billstatus"))) {
            view.showTipNotification(ResManager.loadKDString("当前单据状态不允许该操作。", "VaApplyMobBusiness_100", PROJECT));
            args.setCancel(true);
        }
    }

    /**
     * null means the operation is not status-checked. For example, "unsubmit" is allowed only from
     * status B or D.
     */
    private static List<String> viewOperationStatuses(String opKey) {
        switch (opKey) {
            case "modify":
            case "submit":
            case "delete":
                return Arrays.asList("A", "G");
            case "unsubmit":
                return Arrays.asList("B", "D");
            case "update":
                return Arrays.asList("C");
            default:
                return null;
        }
    }

    /**
     * 变更单的工作交接：假单失效（2）时不显示，调整时按是否需要交接显示
     */
    public void setHandPanelVisible(IFormView view, String billState) {
        // Only "2" hides the panel; any other value, null included, counts as an adjustment.
        boolean adjust = !"2".equals(billState);
        view.setVisible(adjust, "isneedhand");
        if (adjust) {
            setHandVisible(view);
        } else {
            view.setVisible(false, "handperson", "handreason");
        }
    }

    /**
     * 需要工作交接时交接人、交接说明必填；未填时提示并取消
     */
    public boolean valiteHandMust(BeforeDoOperationEventArgs args, IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        // When no handover is needed, the list is empty and the check passes.
        for (String key : bill.getBoolean("isneedhand") ? Arrays.asList("handperson", "handreason") : new ArrayList<String>()) {
            if (isBlank(bill.getString(key))) {
                view.showTipNotification(ResManager.loadKDString("请填写“{0}”。", "VaApplyMobBusiness_2", PROJECT, displayName(bill, key)));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    private static boolean isSelf(IFormView view) {
        // Only "0" counts as applying for oneself; any other value opens the pages for others.
        return "0".equals(view.getModel().getValue("applytyperadio"));
    }

    /**
     * 变更单保存后打开其查看页
     */
    public void showVaUpdateAppro(IFormView view) {
        BillContainerService.getInstance().openDetailPageOfSave(view, isSelf(view) ? "wtabm_vaupdateappro_self" : "wtabm_vaupdateappro",
            view.getModel().getDataEntity().getLong("id"), new HashMap<>());
    }

    /**
     * 变更单提交后的反馈页
     */
    public void showFeedBackPage(IFormView view) {
        BillContainerService.getInstance().openSuccessPage(view, ResManager.loadKDString("休假变更申请", "VaApplyMobBusiness_150", PROJECT),
            isSelf(view) ? "wtabm_vaupdateappro_self" : "wtabm_vaupdateappro", view.getModel().getDataEntity().getLong("id"));
    }

    /**
     * 变更版本：原单中尚无卡片对应的行（类型与起止时间），供卡片选择其所变更的原行
     */
    public List<Map<String, String>> queryChangEver(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        Set<Long> taken = new HashSet<>();
        // Original row ids already linked from cards; cards with no link add 0.
        bill.getDynamicObjectCollection(ENTRY).forEach(entry -> taken.add(entry.getLong("entryparentid")));
        DynamicObject parent = VaApplyServiceHelper.INSTANCE.loadSingle(bill.getLong("parentid"));
        List<Map<String, String>> versions = new ArrayList<>();
        VaApplyService vaApplyService = new VaApplyService();
        for (DynamicObject entry : parent.getDynamicObjectCollection(ENTRY)) {
            if (!taken.contains(entry.getLong("id"))) {
                Map<String, String> version = new HashMap<>();
                version.put("id", entry.getString("id"));
                // For example, "年假 <start text>~<end text>", built from the original row's dates
                // and methods.
                version.put("name", entry.getString("entryvacationtype.name") + " "
                    + vaApplyService.getEntryDateStr(entry.getDate("entrystartdate"), entry.getString("entrystartmethod")) + "~"
                    + vaApplyService.getEntryDateStr(entry.getDate("entryenddate"), entry.getString("entryendmethod")));
                versions.add(version);
            }
        }
        return versions;
    }

    /**
     * 卡片当前行记下所选变更版本（原行）；未选择时不变
     */
    public void setChangEver(IFormView view, Map<String, String> version) {
        if (version != null) {
            CardEntry cardEntry = view.getControl(ENTRY);
            view.getModel().setValue("entryparentid", Long.valueOf(version.get("id")), cardEntry.getEntryState().getFocusRow());
        }
    }

    /**
     * 文本转日期：1 为 yyyy-MM-dd HH:mm，其余为 yyyy-MM-dd
     */
    public Date transferString2Date(String dateStr, int type) {
        // Type 1 keeps the time; any other value parses the date only.
        return WTCDateUtils.str2Date(dateStr, type == 1 ? DATE_PATTERN : "yyyy-MM-dd");
    }

    /**
     * 单据的合计时长文本：按天、按小时的合计以逗号分隔
     */
    public String getVaTotalTimeStr(DynamicObject bill) {
        // Same parts as vaTotalTimeLineFeed, joined by commas instead of line breaks.
        return String.join(",", totalTimes(bill));
    }

    /**
     * 按班次重新校验整单各行并重算时长
     */
    public void refreshApplyTimes(IFormView view) {
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(view),
            view.getEntityId());
        // Checks and recomputes on the model's own bill object, passed in as a one-item list.
        new VaBillCheckService(ApplyBillCheckEnum.VACATION, UnifyBillEnum.VA,
            Collections.singletonList(view.getModel().getDataEntity(true)), applyAttr).refresh();
    }

    /**
     * 各行的申请时长文本：按单位由天数或小时数得出
     */
    public void setVaTime(DynamicObjectCollection entries, IDataModel model) {
        // Unlike setApplyEntity, this writes through the model on every row, including rows with
        // no unit.
        for (int row = 0; row < entries.size(); row++) {
            BillApplyTimeResult time = new BillApplyTimeResult();
            time.setUnit(entries.get(row).getString("entryunit"));
            time.setValDay(entries.get(row).getBigDecimal("entryvatimeday"));
            time.setValHour(entries.get(row).getBigDecimal("entryvatimehour"));
            model.setValue("entryapplytimetext", time.getDesc(), row);
        }
    }
}
