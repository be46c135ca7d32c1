/*
 * Static and instance helpers for the vacation application bill form, all working through the
 * view's model and its entryentity rows. The vacation info page is opened as a modal, or embedded
 * in single_flex in card mode, with a Base64-serialized VaInfoVo describing the bill and the
 * target row. Returned VaInfoVo data is written back into entry rows and their vadetailentry
 * details. Header fields, summary text and time text are derived from the rows. Vacation types,
 * quotas, attendance policies and change permission are resolved through the rule matched by
 * VaEntityCheckService for each row. The view's page cache key singlePageId is the one piece of
 * state kept between calls, so the embedded page can be replaced.
 */
package kd.wtc.wtabm.business.vaapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.IFormPlugin;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoVo;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaInfoVo;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaResInfo;
import kd.wtc.wtabm.common.entity.vaapply.VaTypeSelectVo;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.deduction.UsableQuotaService;
import kd.wtc.wtbs.business.model.attendperson.AttendPersonCurrModel;
import kd.wtc.wtbs.business.model.attendperson.AttendPersonCurrResult;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.va.SpecialVaTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailItemPreviewVo;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailPreviewVo;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;


/**
 * 休假申请单服务：休假信息页的打开、休假类型与额度、分录行的显示
 */
public class VaApplyService {

    /** 休假信息页 */
    public static final String VA_INFO_FORM = "wtabm_vainfo";

    /**
     * Resource project name passed to ResManager.loadKDString for the morning and afternoon
     * labels.
     */
    private static final String PROJECT = "wtc-wtabm-business";

    /**
     * 打开休假信息页新增一行，关闭时以 newentry 回调
     */
    public static void showAddNewPage(IFormView view, IFormPlugin plugin) {
        // Row index -1 makes vaInfoPageParameter target a row appended after the existing ones
        // instead of loading an existing entry.
        showVaInfoPage(view, new CloseCallBack(plugin, "newentry"), OperationStatus.ADDNEW, -1);
    }

    /**
     * 打开休假信息页修改当前行，关闭时以 editrow 回调
     */
    public static void showEditPage(IFormView view, IFormPlugin plugin) {
        int row = view.getModel().getEntryCurrentRowIndex("entryentity");
        // A negative current row index means no row is selected, so no page opens.
        if (row >= 0) {
            showVaInfoPage(view, new CloseCallBack(plugin, "editrow"), OperationStatus.EDIT, row);
        }
    }

    /**
     * Builds the vacation info page parameter without show type or callback, which the callers
     * set. The VaInfoVo carries the bill's attendance file, person, parent bill, not-leave flag,
     * open style and the target row index. For an existing row (row >= 0) it also carries the row
     * id, special type and the whole entry serialized. The VO itself travels Base64-encoded under
     * VaInfoService.VA_INFO_VO_PARAM.
     */
    static FormShowParameter vaInfoPageParameter(IFormView view, OperationStatus status, int row) {
        DynamicObject bill = view.getModel().getDataEntity();
        VaInfoVo vaInfoVo = new VaInfoVo();
        vaInfoVo.setAttFileBoid(bill.getLong("attfile.id"));
        vaInfoVo.setAttPersonId(bill.getLong("personid.id"));
        vaInfoVo.setParentBillId(bill.getLong("parentid"));
        vaInfoVo.setNotLeave(bill.getBoolean("isnotleave"));
        String billStyle = bill.getString("billstyle");
        // Any bill style other than the single code, including null, is sent as the multi code.
        vaInfoVo.setBillStyle(BillOpenStyleEnum.SINGLE.getCode().equals(billStyle) ? billStyle : BillOpenStyleEnum.MULTI.getCode());
        // A new row gets the current row count as its index, the position it takes once appended;
        // with 3 rows, for example, the new row gets index 3.
        vaInfoVo.setRowIndex(row >= 0 ? row : view.getModel().getEntryRowCount("entryentity"));
        if (row >= 0) {
            DynamicObject entry = view.getModel().getEntryRowEntity("entryentity", row);
            vaInfoVo.setId(entry.getLong("id"));
            String specialVaType = entry.getString("specialvatype");
            // A null special type is sent as an empty string.
            vaInfoVo.setSpecialVaType(specialVaType == null ? "" : specialVaType);
            // The page receives the row as a serialized copy, not the model's own row object.
            vaInfoVo.setDynamicObjectBase64(SerializationUtils.serializeToBase64(entry));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(VA_INFO_FORM);
        parameter.setStatus(status);
        // The page runs under the same app id as the bill view.
        parameter.setAppId(view.getFormShowParameter().getAppId());
        parameter.setCustomParam(VaInfoService.VA_INFO_VO_PARAM, SerializationUtils.serializeToBase64(vaInfoVo));
        return parameter;
    }

    /**
     * Shows the page as a modal dialog whose closing fires the given callback tagged newentry or
     * editrow.
     */
    private static void showVaInfoPage(IFormView view, CloseCallBack callBack, OperationStatus status, int row) {
        FormShowParameter parameter = vaInfoPageParameter(view, status, row);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /**
     * 行上的开始或结束时间文本：日期，半天加上午或下午，自定义加时刻
     */
    public String getEntryDateStr(Date date, String method) {
        // A missing date yields empty text rather than a formatted one.
        if (date == null) {
            return "";
        }
        // The method code picks the format. Custom shows date and minutes, while the half-day
        // types append the morning or afternoon label. Any other or unknown code shows only the
        // date.
        WtcTimeRangeBtnTypeEnum type = WtcTimeRangeBtnTypeEnum.getEnumByValue(method);
        if (type == WtcTimeRangeBtnTypeEnum.CUSTOM) {
            return WTCDateUtils.date2Str(date, "yyyy-MM-dd HH:mm");
        }
        String day = WTCDateUtils.date2Str(date, "yyyy-MM-dd");
        if (type == WtcTimeRangeBtnTypeEnum.HALF_UP) {
            return day + " " + ResManager.loadKDString("上午", "VaApplyService_0", PROJECT);
        }
        if (type == WtcTimeRangeBtnTypeEnum.HALF_DOWN) {
            return day + " " + ResManager.loadKDString("下午", "VaApplyService_1", PROJECT);
        }
        return day;
    }

    /**
     * 各扣额度休假类型的可用额度；isAll 为 false 时只查该行的休假类型
     */
    public Map<Long, VaQuotaResInfo> getQuotaInfo(DynamicObject entry, boolean isAll, UnifyBillApplyAttr applyAttr,
                                                 ApplyBillCheckEnum checkEnum, DynamicObject bill) {
        // Vacation-form rows keep the type in vacationtype and bill rows in entryvacationtype;
        // openQuotaInfoDetail makes the same choice.
        String typeKey = checkEnum == ApplyBillCheckEnum.VACATIONFORM ? "vacationtype.id" : "entryvacationtype.id";
        // Use date comes from getUseVersionDate for the row. When isAll is true the type filter is
        // 0 instead of the row's type id.
        VaQuotaInfoVo quotaInfoVo = new VaQuotaInfoVo().setAttFileBoid(bill.getLong("attfile.id"))
            .setUseDate(VaBaseService.getInstance().getUseVersionDate(entry, checkEnum))
            .setVacationType(isAll ? 0L : entry.getLong(typeKey)).setApplyAttr(applyAttr)
            .setParentBillId(bill.getLong("parentid"));
        return VaBaseService.getInstance().getVaTypeQuotaInfo(quotaInfoVo);
    }

    /**
     * 可申请的休假类型：档案所属组织的有效休假规则中设置了休假方案的类型；变更时只能是原分录的类型
     */
    public static Collection<VaTypeSelectVo> getVaTypes(long attFileBoId, DynamicObject parentBill, long entryParentId,
                                                         String entityId, String appId) {
        // Keyed by type id, so a type repeated across rules or entries appears once, in the
        // position where it was first seen.
        Map<Long, VaTypeSelectVo> types = new LinkedHashMap<>();
        // Change bills only offer the type of the parent bill's entry whose id equals
        // entryParentId; if no entry matches, the result is empty.
        if (parentBill != null && entryParentId != 0L) {
            for (DynamicObject entry : parentBill.getDynamicObjectCollection("entryentity")) {
                if (entry.getLong("id") == entryParentId) {
                    addType(types, entry.getLong("entryvacationtype.id"));
                }
            }
            return types.values();
        }
        // Otherwise types come from every rule returned for the attendance file, taking only rule
        // entries whose baseset is filled.
        for (DynamicObject rule : new VaAutoOperator().getAllRule(attFileBoId)) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                if (entry.getDynamicObject("baseset") != null) {
                    addType(types, entry.getLong("vatype.id"));
                }
            }
        }
        return types.values();
    }

    /**
     * Wraps a type id in a select VO; putting an existing id again replaces the VO but keeps its
     * position.
     */
    private static void addType(Map<Long, VaTypeSelectVo> types, long vaTypeId) {
        VaTypeSelectVo type = new VaTypeSelectVo();
        type.setVaTypeId(vaTypeId);
        types.put(vaTypeId, type);
    }

    public AttendPersonCurrModel parseAttendPersonCurrModel(long attPersonId, AttendPersonCurrResult result) {
        // Returns null when there is no result, otherwise the person's model looked up by
        // attendance person id.
        return result == null ? null : result.getPersons().get(attPersonId);
    }

    /**
     * 单据副本，各行的归属日期按开始日期重算
     */
    public DynamicObject updateOwnDateByNewDy(DynamicObject bill, UnifyBillApplyAttr applyAttr) {
        // Serializing and deserializing makes a separate copy, so setting owndate leaves the
        // passed bill unchanged.
        DynamicObject copied = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(bill));
        for (DynamicObject entry : copied.getDynamicObjectCollection("entryentity")) {
            // Each row's owndate is taken from getDayStartTime of its own start date.
            entry.set("owndate", WTCDateUtils.getDayStartTime(entry.getDate("entrystartdate")));
        }
        return copied;
    }

    /**
     * 在指定页面上打开该行休假类型的额度分布
     */
    public void openQuotaInfoDetail(DynamicObject bill, DynamicObject entry, UnifyBillApplyAttr applyAttr, IFormView showOn,
                                    ApplyBillCheckEnum checkEnum) {
        long attFileBoId = bill.getLong("attfile.id");
        String typeKey = checkEnum == ApplyBillCheckEnum.VACATIONFORM ? "vacationtype.id" : "entryvacationtype.id";
        // The check service resolves the vacation rule matching the row; that rule's deduct quota
        // type decides whether any quota can be queried.
        VaEntityCheckService checkService = VaEntityCheckService.createService(attFileBoId, checkEnum, entry, false, applyAttr);
        long qtTypeId = VaBaseService.getInstance().getDeductQtType(checkService.getMatchRule());
        List<Object> quotas = new ArrayList<>();
        // Quota is queried only when both the row's type id and the rule's quota type are
        // non-zero; otherwise the page receives an empty JSON list.
        if (entry.getLong(typeKey) != 0L && qtTypeId != 0L) {
            quotas.addAll(UsableQuotaService.queryUsableQuota(attFileBoId, qtTypeId,
                VaBaseService.getInstance().getUseVersionDate(entry, checkEnum), bill.getLong("parentid")));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtabm_vaquotainfo");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("QUOTA_INFO", JSON.toJSONString(quotas));
        // The page opens on showOn, which need not be the view that holds the bill.
        showOn.showForm(parameter);
    }

    /**
     * 追加一行休假信息
     */
    public static void addEntryRow(IFormView view, VaInfoVo vaInfoVo) {
        // createNewEntryRow returns the new row's index, which is then used to fetch that row and
        // fill it from the VO.
        int row = view.getModel().createNewEntryRow("entryentity");
        VaInfoService.writeVoToRow(vaInfoVo, view.getModel().getEntryRowEntity("entryentity", row));
    }

    /**
     * 用休假信息改写其所在行
     */
    public static void modifyEntryRow(IFormView view, VaInfoVo vaInfoVo) {
        // The target row is the VO's rowIndex, which vaInfoPageParameter set when the page was
        // opened.
        VaInfoService.writeVoToRow(vaInfoVo, view.getModel().getEntryRowEntity("entryentity", vaInfoVo.getRowIndex()));
    }

    /**
     * 卡片模式只有一行：没有时新增，有时改写
     */
    public static void addOrModifySingleEntryRow(IFormView view, VaInfoVo vaInfoVo) {
        // In card mode the VO's own row index is ignored: row 0 is forced so the single row is
        // overwritten.
        if (view.getModel().getEntryRowCount("entryentity") == 0) {
            addEntryRow(view, vaInfoVo);
        } else {
            vaInfoVo.setRowIndex(0);
            modifyEntryRow(view, vaInfoVo);
        }
    }

    /**
     * 按休假类型汇总已选的休假时长，显示在摘要中，并带出单据的休假类型与起止日期
     */
    public static void summaryVaTypeTime(IFormView view) {
        // Both maps are keyed by type name. Sums add up the applied times, while units keeps the
        // unit of the last row with that name.
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        Map<String, String> units = new LinkedHashMap<>();
        for (DynamicObject entry : view.getModel().getEntryEntity("entryentity")) {
            DynamicObject type = entry.getDynamicObject("entryvacationtype");
            // Rows without a vacation type are skipped here, just as in setHeader.
            if (type == null) {
                continue;
            }
            sums.merge(type.getString("name"), entry.getBigDecimal("entryapplytime"), BigDecimal::add);
            units.put(type.getString("name"), entry.getString("entryunit"));
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            // Name, number and unit are joined without spaces. stripTrailingZeros with
            // toPlainString shows 2.50 as 2.5 and 3.00 as 3, never in exponent form. For example,
            // rows of 1 and 1.5 days of one type give the name followed by 2.5 and the day unit's
            // local name.
            parts.add(sum.getKey() + sum.getValue().stripTrailingZeros().toPlainString()
                + BaseSetTimeUnitEnum.getLocalName(units.get(sum.getKey())));
        }
        // The header fields are refreshed from the same rows whenever the summary is rebuilt.
        setHeader(view.getModel().getDataEntity());
        Label label = view.getControl("sumstr");
        // An empty summary sets null to clear the label; otherwise parts are joined with the
        // separator from VaKDStringHelper.split().
        label.setText(parts.isEmpty() ? null : String.join(VaKDStringHelper.split(), parts));
    }

    /**
     * 单据头由各行得出：休假类型（各行类型名称）、开始日期（最早的开始）、结束日期（最晚的结束）
     */
    public static void setHeader(DynamicObject bill) {
        // The set keeps each name once, in first-seen order; rows typed A, B, A give the list A,B.
        Set<String> names = new LinkedHashSet<>();
        Date start = null;
        Date end = null;
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            DynamicObject type = entry.getDynamicObject("entryvacationtype");
            if (type == null) {
                continue;
            }
            names.add(type.getString("name"));
            // The earliest start and the latest end are kept, independently of each other. For
            // example, rows running day 3 to day 4 and day 1 to day 2 give start day 1 and end day
            // 4.
            start = start == null || entry.getDate("entrystartdate").before(start) ? entry.getDate("entrystartdate") : start;
            end = end == null || entry.getDate("entryenddate").after(end) ? entry.getDate("entryenddate") : end;
        }
        // With no typed rows the type list becomes an empty string and both dates become null.
        bill.set("vacationtypelist", String.join(",", names));
        bill.set("startdate", start);
        bill.set("enddate", end);
    }

    /**
     * 显示各行休假类型在休假规则中的考勤制度
     */
    public static void loadAttPolicy(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        Map<Long, String> policies = new LinkedHashMap<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            // Each row gets its own rule match, using the VACATION check type and no apply
            // attributes.
            DynamicObject rule = VaEntityCheckService.createService(bill.getLong("attfile.id"), ApplyBillCheckEnum.VACATION, entry,
                false, null).getMatchRule();
            if (rule != null && rule.getDynamicObject("attpolicy") != null) {
                // Keyed by type id, so rows sharing a type show the policy once. The text is HTML:
                // the type name in bold, a colon, then the policy content.
                policies.put(entry.getLong("entryvacationtype.id"), "<b>" + entry.getString("entryvacationtype.name") + ":</b>"
                    + rule.getString("attpolicy.content"));
            }
        }
        RichTextEditor policy = view.getControl("richtexteditorap");
        policy.setText(String.join("", policies.values()));
        // The policy editor and lackpageflex are shown alternately: the placeholder appears only
        // when no row has a policy.
        view.setVisible(!policies.isEmpty(), "richtexteditorap");
        view.setVisible(policies.isEmpty(), "lackpageflex");
    }

    /**
     * 哺乳假行的时长取其每天的明细之和（未休假的单据各行保持为 0），并重新展示分录（明细操作列）
     */
    public void dealBreastfeedingLeave(IFormView view) {
        boolean notLeave = view.getModel().getDataEntity().getBoolean("isnotleave");
        for (DynamicObject entry : view.getModel().getEntryEntity("entryentity")) {
            DynamicObjectCollection details = entry.getDynamicObjectCollection("vadetailentry");
            // Sums are only written for lactation rows with at least one detail on bills that are
            // not marked as not-leave. Other rows keep whatever values they already hold.
            if (!notLeave && SpecialVaTypeEnum.LACTATION_TYPE.vaType.equals(entry.getString("specialvatype")) && !details.isEmpty()) {
                BigDecimal day = BigDecimal.ZERO;
                BigDecimal hour = BigDecimal.ZERO;
                for (DynamicObject detail : details) {
                    // Days and hours are summed separately. For example, two details of 0.125 day
                    // and 1 hour each give 0.25 day and 2 hours.
                    day = day.add(detail.getBigDecimal("vaentryapplytimeday"));
                    hour = hour.add(detail.getBigDecimal("vaentryapplytimehour"));
                }
                entry.set("entryvatimeday", day);
                entry.set("entryvatimehour", hour);
            }
        }
        // The grid is refreshed so the new totals and the detail operation column show.
        view.updateView("entryentity");
    }

    /**
     * 有扣额度的休假类型时才显示额度明细
     */
    public void handleVisForQuota(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        boolean hasQuota = false;
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            DynamicObject rule = VaEntityCheckService.createService(bill.getLong("attfile.id"), ApplyBillCheckEnum.VACATION, entry,
                false, null).getMatchRule();
            // Once a quota row is found the quota type lookup is skipped, but createService still
            // runs for every remaining row.
            hasQuota = hasQuota || VaBaseService.getInstance().getDeductQtType(rule) != 0L;
        }
        // The panel stays hidden when there are no rows or no row's rule deducts quota.
        view.setVisible(hasQuota, "quotainfodetail");
    }

    /**
     * 分录行的开始、结束时间文本
     */
    public void setEntryEntity(IFormView view) {
        for (DynamicObject entry : view.getModel().getEntryEntity("entryentity")) {
            // Both the start and the end text are filled on each row.
            setDateStr(entry, true);
            setDateStr(entry, false);
        }
    }

    /**
     * 行的开始（true）或结束时间文本；单据（列表行）取最早开始、最晚结束的行
     */
    public static void setDateStr(DynamicObject row, boolean isStart) {
        // The prefix builds the field names, for example entrystartdate, entrystartmethod and
        // entrystarttimetext.
        String prefix = isStart ? "entrystart" : "entryend";
        // An object without an entryentity property is treated as an entry row and gets its own
        // timetext; otherwise it is a bill or list row.
        if (!row.containsProperty("entryentity")) {
            row.set(prefix + "timetext", new VaApplyService().getEntryDateStr(row.getDate(prefix + "date"), row.getString(prefix + "method")));
            return;
        }
        DynamicObject edge = null;
        for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
            Date date = entry.getDate(prefix + "date");
            // Rows with a null date are ignored. Strict before and after keep the first row among
            // equal dates. For example, starts on day 5, day 2 and day 2 select the first day-2
            // row, and its method decides the format.
            if (date != null && (edge == null || (isStart ? date.before(edge.getDate(prefix + "date")) : date.after(edge.getDate(prefix + "date"))))) {
                edge = entry;
            }
        }
        // The bill's text is empty when no row has the date.
        row.set(isStart ? "startdatestr" : "enddatestr",
            edge == null ? "" : new VaApplyService().getEntryDateStr(edge.getDate(prefix + "date"), edge.getString(prefix + "method")));
    }

    /**
     * 打开当前行的休假明细
     */
    public static void showVaDetailPage(IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtabm_vainfodetail");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only the current row index is passed to the detail page.
        parameter.setCustomParam("ROWINDEX", view.getModel().getEntryCurrentRowIndex("entryentity"));
        view.showForm(parameter);
    }

    /**
     * 打开当前行休假类型的额度分布
     */
    public void openQuotaInfoDetailForBillView(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        int row = view.getModel().getEntryCurrentRowIndex("entryentity");
        if (row >= 0) {
            // Apply attributes come from this view's app id and entity id, and the quota page
            // opens on this same view.
            openQuotaInfoDetail(bill, bill.getDynamicObjectCollection("entryentity").get(row),
                new UnifyBillApplyAttr(view.getFormShowParameter().getAppId(), view.getEntityId()), view, ApplyBillCheckEnum.VACATION);
        }
    }

    /**
     * 单据能否变更：单据存在，且各行的休假规则允许变更
     */
    public static BillResponse couldChange(Object bill, String entityId, String appId) {
        // Either a loaded bill or a key to load one is accepted; a bill that cannot be loaded
        // gives a data-not-exist error.
        DynamicObject billDy = bill instanceof DynamicObject ? (DynamicObject) bill : VaApplyServiceHelper.INSTANCE.loadSingle(bill);
        if (billDy == null) {
            return BillResponse.error(VaKDStringHelper.dataNotExistFail());
        }
        for (DynamicObject entry : billDy.getDynamicObjectCollection("entryentity")) {
            // The first failing row's response is returned at once and later rows are not checked;
            // a bill with no rows passes.
            BillResponse response = VaEntityCheckService.createService(billDy.getLong("attfile.id"), ApplyBillCheckEnum.VACATION,
                entry, false, new UnifyBillApplyAttr(appId, entityId)).checkChangeSet(entry);
            if (!response.isSuccess()) {
                return response;
            }
        }
        return BillResponse.success();
    }

    /**
     * 打开单据的变更单：休假人是当前用户的打开 wtabm_vaupdateself，否则打开 wtabm_vaupdate
     */
    public static void showUpdateForm(Long billId, IFormView view) {
        // Loads the bill by id and opens its change form with no close callback.
        showUpdateForm(VaApplyServiceHelper.INSTANCE.loadSingle(billId), view, null);
    }

    /**
     * Opens the change form in a new main tab. The original bill's primary key goes in as the
     * parentid custom parameter, and BillCommonService.billChangeOpenType picks the form.
     */
    public static void showUpdateForm(DynamicObject bill, IFormView view, CloseCallBack callBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BillCommonService.getInstance().billChangeOpenType(bill) == BillApplyTypeEnum.SELF ? "wtabm_vaupdateself"
            : "wtabm_vaupdate");
        parameter.setCustomParam("parentid", bill.getPkValue());
        parameter.setAppId(view.getFormShowParameter().getAppId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /**
     * 卡片模式：在单据的 single_flex 中打开休假信息页（有行时打开第一行，单据状态为 A、G 时可修改，否则只读），其页面标识记在 singlePageId
     */
    public static void showSinglePageInContainer(IFormView view) {
        // Any page previously embedded and recorded in the cache is closed first, so single_flex
        // never holds two info pages.
        String oldPageId = view.getPageCache().get("singlePageId");
        IFormView oldPage = oldPageId == null ? null : view.getView(oldPageId);
        if (oldPage != null) {
            oldPage.close();
        }
        boolean hasRow = view.getModel().getEntryRowCount("entryentity") > 0;
        OperationStatus rowStatus = StringUtils.equalsAny(view.getModel().getDataEntity().getString("billstatus"), "A", "G")
            ? OperationStatus.EDIT : OperationStatus.VIEW;
        // Without rows the page opens in add mode with row -1, so the new row gets index 0.
        FormShowParameter parameter = vaInfoPageParameter(view, hasRow ? rowStatus : OperationStatus.ADDNEW, hasRow ? 0 : -1);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("single_flex");
        view.showForm(parameter);
        // The page id is cached only after showForm, so the next call can find this page and close
        // it.
        view.getPageCache().put("singlePageId", parameter.getPageId());
    }

    /**
     * 单据所用的表单：变更单为（本人）休假变更，批量为批量休假，否则为（本人）休假申请
     */
    public String getFormId(DynamicObject bill) {
        String applyType = bill.getString("applytyperadio");
        // Batch is checked first, so a batch bill maps to the batch form even when ischange is
        // set.
        if (BillApplyTypeEnum.BATCH.getCode().equals(applyType)) {
            return "wtabm_batchvaapply";
        }
        boolean self = BillApplyTypeEnum.SELF.getCode().equals(applyType);
        if (bill.getBoolean("ischange")) {
            // A self change bill maps to wtabm_vaupdateself; any other application type maps to
            // the non-self forms.
            return self ? "wtabm_vaupdateself" : "wtabm_vaupdate";
        }
        return self ? "wtabm_vaapplyself" : "wtabm_vaapply";
    }

    /**
     * 行的开始（true）或结束时间文本
     */
    public static String getDateStr(DynamicObject row, boolean isStart) {
        String prefix = isStart ? "entrystart" : "entryend";
        // Gives the same text that setDateStr writes for an entry row, but returns it instead of
        // storing it.
        return new VaApplyService().getEntryDateStr(row.getDate(prefix + "date"), row.getString(prefix + "method"));
    }

    /**
     * 按休假信息的明细重写分录行的休假明细
     */
    public static void generateVaDetails(VaInfoVo vaInfoVo, DynamicObject entry) {
        DynamicObjectCollection details = entry.getDynamicObjectCollection("vadetailentry");
        // Existing detail rows are cleared first, so rewriting a row never keeps stale details.
        details.clear();
        for (VaDetailPreviewVo detail : vaInfoVo.getDetailList()) {
            for (VaDetailItemPreviewVo item : detail.getItemVos()) {
                // Each item of each day becomes one detail row with the day's date and date type
                // copied in; a day with 2 items gives 2 rows sharing one vaentrydate.
                DynamicObject detailRow = details.addNew();
                detailRow.set("vaentrydate", detail.getDate());
                detailRow.set("vaentrystarttime", item.getStartTime());
                detailRow.set("vaentryendtime", item.getEndTime());
                detailRow.set("vaentrydatetype", detail.getDateType());
                detailRow.set("vaentryapplytimeday", item.getApplyTimeDay());
                detailRow.set("vaentryapplytimehour", item.getApplyTimeHour());
                detailRow.set("vaentryseq", item.getRowSeq());
                detailRow.set("vaentryunit", item.getUnit());
            }
        }
    }
}
