/*
 * Serves the batch leave application bill and its info page: it derives each person's application
 * row summary from that row's leave detail rows, shows totals and time text on the forms, assigns
 * missing ids and validates each person's leave. checkBillRows drives validation row by row
 * through checkVaInfo, which runs the entity checker for attendance file and base setting, then
 * the required reason, the quota (whose need sums this bill's other rows of the same file, type
 * and period), and overlaps with this bill's other rows, in-force leave bills and other batch
 * bills. The times checkVaInfo computes are written back into the details before fillDateInfo
 * rebuilds the row summary. Change bills point to the bill they change through a parent id;
 * original and loadLeaveSource walk that chain.
 */
package kd.wtc.wtabm.business.vaapply.batch;

import java.math.BigDecimal;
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

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.business.vaapply.VaApplyServiceHelper;
import kd.wtc.wtabm.business.vaapply.VaBaseService;
import kd.wtc.wtabm.business.vaapply.VaInfoService;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaResInfo;
import kd.wtc.wtbs.common.deduction.frozen.BillApplyEntryFrozenResult;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

/**
 * 批量休假申请单服务：分录的显示、顶部汇总、假单信息页的打开与时长，以及每人休假信息的校验
 */
public class BatchVaApplyService {

    /**
     * Shared instance; all other fields are constants, so calls share no mutable state.
     */
    public static final BatchVaApplyService INSTANCE = new BatchVaApplyService();

    /** 批量休假申请单 */
    public static final String BILL = "wtabm_batchvaapply";

    /** 批量假单信息页 */
    public static final String VA_INFO_FORM = "wtabm_batchvainfo";

    /**
     * Resource project for the messages built in this class.
     */
    private static final String PROJECT = "wtc-wtabm-business";

    /**
     * Application rows to work on: the whole collection for a negative index, otherwise a
     * one-element view of that row; an index at or past the size is out of range for subList.
     */
    private static List<DynamicObject> rows(IFormView view, int rowIndex) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        return rowIndex < 0 ? rows : rows.subList(rowIndex, rowIndex + 1);
    }

    /**
     * 申请分录（rowIndex 为 -1 时全部）按其休假明细填充：休假类型、开始与结束时间及午别、单位和时长
     */
    public void fillVaEntryDateInfo(IFormView view, int rowIndex) {
        rows(view, rowIndex).forEach(BatchVaApplyService::fillDateInfo);
    }

    /**
     * Summarizes one application row from its details: type names are kept in first-seen order
     * without duplicates and joined with the enumeration comma, start fields come from the detail
     * with the earliest start date, end fields from the one with the latest end date, and the unit
     * from the earliest-starting detail. Example: details on days 3 to 4 with time 1 and days 1 to
     * 2 with time 2 give start day 1 with that detail's method, end day 4, applytime 3.
     */
    private static void fillDateInfo(DynamicObject row) {
        Set<String> types = new LinkedHashSet<>();
        DynamicObject first = null;
        DynamicObject last = null;
        BigDecimal applyTime = BigDecimal.ZERO;
        for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
            types.add(sub.getString("entryvacationtype.name"));
            // before and after are strict, so on equal dates the detail met first is kept.
            first = first == null || sub.getDate("entrystartdate").before(first.getDate("entrystartdate")) ? sub : first;
            last = last == null || sub.getDate("entryenddate").after(last.getDate("entryenddate")) ? sub : last;
            // applytime is the plain sum of each detail's entryapplytime.
            applyTime = applyTime.add(sub.getBigDecimal("entryapplytime"));
        }
        row.set("vacationtypelist", String.join("、", types));
        // With no details every date, method and unit field is set to null and applytime to zero.
        row.set("startdate", first == null ? null : first.getDate("entrystartdate"));
        row.set("startmethod", first == null ? null : first.getString("entrystartmethod"));
        row.set("enddate", last == null ? null : last.getDate("entryenddate"));
        row.set("endmethod", last == null ? null : last.getString("entryendmethod"));
        row.set("unit", first == null ? null : first.getString("entryunit"));
        row.set("applytime", applyTime);
    }

    /**
     * 休假明细（rowIndex 为 -1 时全部行）的开始、结束时间文本和归属日期
     */
    public void fillVaEntryInfo(IFormView view, int rowIndex) {
        // Text for each date combines the date with its half-day method through
        // VaApplyService.getEntryDateStr; owndate is the start of the day of the detail's start
        // date.
        VaApplyService vaApplyService = new VaApplyService();
        for (DynamicObject row : rows(view, rowIndex)) {
            for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
                sub.set("entrystarttimetext", vaApplyService.getEntryDateStr(sub.getDate("entrystartdate"), sub.getString("entrystartmethod")));
                sub.set("entryendtimetext", vaApplyService.getEntryDateStr(sub.getDate("entryenddate"), sub.getString("entryendmethod")));
                sub.set("owndate", WTCDateUtils.getDayStartTime(sub.getDate("entrystartdate")));
            }
        }
    }

    /**
     * 顶部汇总：休假人数与合计时长
     */
    public void refreshVaInfoSummary(IFormView view) {
        // Days and hours are summed over every detail of every row, including rows marked not on
        // leave, whose times loseEfficacyEntry has set to zero.
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        BigDecimal days = BigDecimal.ZERO;
        BigDecimal hours = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
                days = days.add(sub.getBigDecimal("entryvatimeday"));
                hours = hours.add(sub.getBigDecimal("entryvatimehour"));
            }
        }
        Label label = view.getControl("vainfosummary");
        // Counts distinct attendance files among rows on leave, so rows for files A, A and B give
        // 2.
        long people = rows.stream().filter(row -> !row.getBoolean("isnotleave")).map(row -> row.getLong("attfile.id"))
            .distinct().count();
        label.setText(ResManager.loadKDString("共{0}人休假，合计{1}天（{2}小时）", "BatchVaApplyService_0", PROJECT, people,
            days.stripTrailingZeros().toPlainString(), hours.stripTrailingZeros().toPlainString()));
    }

    /**
     * 假单信息页：edit 为 false 时添加人员，为 true 时修改一行
     */
    public FormShowParameter getBatchVaInfoForm(boolean edit) {
        // Only builds the show parameter; the caller opens the modal page and supplies its data.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(VA_INFO_FORM);
        parameter.setStatus(edit ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * 整单校验：至少有一行申请
     */
    public BillResponse checkDataRule(DynamicObject bill) {
        // Only checks that the bill has rows; per-person checks run in checkBillRows.
        if (bill.getDynamicObjectCollection("entryentity").isEmpty()) {
            return BillResponse.error(ResManager.loadKDString("请添加休假人员。", "BatchVaApplyService_1", PROJECT));
        }
        return BillResponse.success();
    }

    /**
     * 为没有 id 的申请分录和休假明细生成 id
     */
    public void fillEntryId(DynamicObject bill) {
        // Collects each row followed by its details, keeps those whose id is 0 and assigns them
        // ids generated in one call; rows that already have ids keep them, so a second call on the
        // same bill changes nothing.
        List<DynamicObject> empty = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            empty.add(row);
            empty.addAll(row.getDynamicObjectCollection("subentryentity"));
        }
        empty.removeIf(item -> item.getLong("id") != 0L);
        long[] ids = ID.genLongIds(empty.size());
        for (int index = 0; index < ids.length; index++) {
            empty.get(index).set("id", ids[index]);
        }
    }

    /**
     * 信息页修改休假类型或日期后，按日期变更触发校验并重算时长，再显示时间文本
     */
    public void refreshVaTime(IFormView view) {
        // The ensure operation is invoked with the variable triggerFrom set to dateChange; the
        // time text is set afterwards so it reads the model as the operation left it.
        OperateOption option = OperateOption.create();
        option.setVariableValue("triggerFrom", "dateChange");
        view.invokeOperation("ensure", option);
        setVaTimeText(view.getModel());
    }

    /**
     * 信息页的时间文本：开始至结束与时长；未选日期时为“-”
     */
    public void setVaTimeText(IDataModel model) {
        DynamicObject data = model.getDataEntity();
        DynamicObjectCollection rows = data.getDynamicObjectCollection("entryentity");
        // Shows a dash when either date is missing or the page has no entry row, because the
        // duration is taken from the first row.
        if (data.getDate("startdate") == null || data.getDate("enddate") == null || rows.isEmpty()) {
            model.setValue("applytimetxt", "-");
            return;
        }
        VaApplyService vaApplyService = new VaApplyService();
        model.setValue("applytimetxt", ResManager.loadKDString("{0} 至 {1}，共{2}", "BatchVaApplyService_2", PROJECT,
            vaApplyService.getEntryDateStr(data.getDate("startdate"), data.getString("startmethod")),
            vaApplyService.getEntryDateStr(data.getDate("enddate"), data.getString("endmethod")), timeOf(rows.get(0)).getDesc()));
    }

    /**
     * Wraps the row's unit, day and hour values in a BillApplyTimeResult so its getDesc text can
     * describe the duration.
     */
    private static BillApplyTimeResult timeOf(DynamicObject row) {
        BillApplyTimeResult time = new BillApplyTimeResult();
        time.setUnit(row.getString("unit"));
        time.setValDay(row.getBigDecimal("vatimeday"));
        time.setValHour(row.getBigDecimal("vatimehour"));
        return time;
    }

    /**
     * 保存、提交时逐行校验每人的休假明细（不休假的行除外），并把算出的时长写回明细及其申请分录（如恢复休假的行重新计时）；
     * 返回每个不通过的人的第一条原因
     */
    public List<String> checkBillRows(DynamicObject bill) {
        List<String> errors = new ArrayList<>();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (int index = 0; index < rows.size(); index++) {
            if (rows.get(index).getBoolean("isnotleave")) {
                continue;
            }
            for (DynamicObject sub : rows.get(index).getDynamicObjectCollection("subentryentity")) {
                // skipRow is this row's index and the enum is VACATION, so the quota need adds
                // only earlier rows and the overlap scan skips this row; the attendance file comes
                // from the application row.
                BillResponse response = checkVaInfo(rows.get(index).getLong("attfile.id"), sub, ApplyBillCheckEnum.VACATION, bill, index);
                if (!response.isSuccess()) {
                    errors.add(personError(rows.get(index), response.topErrMsg()));
                    // Stops at this person's first failing detail; details already passed keep
                    // their new times and later ones are not recomputed, and one message per
                    // failing person is added.
                    break;
                }
                BillApplyTimeResult time = (BillApplyTimeResult) response.getData();
                // Times come from the checker, not from stored values, so a row that returned to
                // leave gets its times back.
                sub.set("entryvatimeday", time.getValDay());
                sub.set("entryvatimehour", time.getValHour());
                sub.set("entryapplytime", time.getTimeByUnit());
            }
            // Runs even after a failure, so applytime and dates follow the detail times as they
            // now stand; rows not on leave are skipped above and keep their zeros.
            fillDateInfo(rows.get(index));
        }
        return errors;
    }

    /**
     * 某人的校验不通过原因，带上人名
     */
    public String personError(DynamicObject row, String message) {
        // Joins personid.name and the reason with the localized pattern, e.g. name N and reason R
        // give N followed by a full-width colon and R.
        return ResManager.loadKDString("{0}：{1}", "BatchVaApplyService_3", PROJECT, row.getString("personid.name"), message);
    }

    /**
     * 一人一段休假的校验：档案与权限、休假方案、日期与时长、必填的休假原因、额度（加上本单同人同额度类型的其他行：校验单据的行
     * （VACATION）时只加在前的行，skipRow 为 -1 时为全部行），以及与本单其他行（skipRow 除外）和其他休假单的重叠；不休假的行不算；
     * info 为信息页（VACATIONFORM）或休假明细行，数据为算出的时长
     */
    public BillResponse checkVaInfo(long attFileBoId, DynamicObject info, ApplyBillCheckEnum checkEnum, DynamicObject bill,
                                    int skipRow) {
        // The base-setting check runs only if the attendance-file check passed; its response data
        // is the computed time, which every response after this point carries, success or not.
        VaEntityCheckService checker = VaEntityCheckService.createService(attFileBoId, checkEnum, info, true, null);
        BillResponse response = checker.checkAttfile();
        if (response.isSuccess()) {
            response = checker.checkBaseSet();
        }
        if (!response.isSuccess()) {
            return response;
        }
        BillApplyTimeResult time = (BillApplyTimeResult) response.getData();
        // Info page fields have no prefix and its reason field is reasontext; detail rows use
        // entry-prefixed names and entryreason.
        String prefix = checkEnum == ApplyBillCheckEnum.VACATIONFORM ? "" : "entry";
        Date start = info.getDate(prefix + "startdate");
        String reason = info.getString(checkEnum == ApplyBillCheckEnum.VACATIONFORM ? "reasontext" : "entryreason");
        String message = null;
        // A deduct quota type of 0 skips the quota check.
        long qtTypeId = VaBaseService.getInstance().getDeductQtType(checker.getMatchRule());
        // Reason and quota checks exclude each other: a missing required reason is reported and
        // the quota is then not examined.
        if (checker.getMustInput().contains("entryreason") && (reason == null || reason.trim().isEmpty())) {
            message = VaKDStringHelper.vaReasonMustInput();
        } else if (qtTypeId != 0L) {
            // The quota is looked up at this leave's start date, with the bill's parent id passed
            // along.
            VaQuotaResInfo quota = VaBaseService.getInstance().getQuota(attFileBoId, qtTypeId, start, bill.getLong("parent"));
            DynamicObject vaType = info.getDynamicObject(prefix + "vacationtype");
            // With no quota the message names the vacation type; otherwise parseTryFrozenRes
            // judges a trial freeze of need() against the quota's usable and overdraft amounts in
            // the quota's unit, with entry id 0 and an empty list.
            BillResponse quotaResponse = quota == null ? BillResponse.error(VaKDStringHelper.noQuota(vaType.getString("name")))
                : VaBaseService.getInstance().parseTryFrozenRes(bill, new BillApplyEntryFrozenResult(0L,
                need(time, quota, bill, skipRow, checkEnum == ApplyBillCheckEnum.VACATION, attFileBoId, qtTypeId), quota.getUsable(),
                quota.getOverdraft(),
                quota.getUnit()), vaType, checker.getMatchRule(), new ArrayList<>());
            message = quotaResponse.isSuccess() ? null : quotaResponse.topErrMsg();
        }
        // mine holds this leave's single interval as VaInfoService.interval builds it from the
        // dates and half-day methods.
        List<long[]> mine = Collections.singletonList(VaInfoService.interval(attFileBoId, start, info.getDate(prefix + "enddate"),
            info.getString(prefix + "startmethod"), info.getString(prefix + "endmethod")));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // The loop only runs while no message exists, and it stops at the first clash, so at most
        // one row is reported, one-based.
        for (int index = 0; index < rows.size() && message == null; index++) {
            if (index != skipRow && rows.get(index).getLong("attfile.id") == attFileBoId && !rows.get(index).getBoolean("isnotleave")
                && overlaps(mine, rows.get(index).getDynamicObjectCollection("subentryentity"), attFileBoId)) {
                message = VaKDStringHelper.repeatWithRow(index + 1);
            }
        }
        // Other bills are searched only when no earlier check failed.
        String billNo = message == null ? repeatBillNo(attFileBoId, mine, bill) : null;
        if (billNo != null) {
            message = VaKDStringHelper.repeatWithBill(billNo);
        }
        response = message == null ? BillResponse.success() : BillResponse.error(message);
        // The computed time is attached even to an error response.
        response.setData(time);
        return response;
    }

    /**
     * 需用额度（按额度 quota 的单位取天或小时）：本段时长，加上本单除 skipRow 外（earlierOnly 时只取其前，-1 时为全部）该档案休假的行
     * 按日期算出的扣该额度类型且在同一额度期间的时长
     */
    private static BigDecimal need(BillApplyTimeResult time, VaQuotaResInfo quota, DynamicObject bill, int skipRow, boolean earlierOnly,
                                   long attFileBoId, long qtTypeId) {
        // day decides whether day or hour figures are summed; e.g. quota unit days, this leave 1.5
        // days and an earlier detail of 2 days with the same type and period give 3.5.
        boolean day = BaseSetTimeUnitEnum.DATE.code.equals(quota.getUnit());
        BigDecimal need = day ? time.getValDay() : time.getValHour();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (int index = 0; index < rows.size(); index++) {
            DynamicObject row = rows.get(index);
            // Skipped: the row itself, later rows when earlierOnly is set and skipRow is not
            // negative, rows of other files and rows not on leave; with skipRow -1 every remaining
            // row counts.
            if (index == skipRow || (earlierOnly && skipRow >= 0 && index > skipRow) || row.getLong("attfile.id") != attFileBoId
                || row.getBoolean("isnotleave")) {
                continue;
            }
            for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
                // Each detail's time and deducted type are recomputed through a fresh checker
                // instead of being read from stored fields.
                VaEntityCheckService checker = VaEntityCheckService.createService(attFileBoId, ApplyBillCheckEnum.VACATION, sub, false, null);
                BillApplyTimeResult subTime = (BillApplyTimeResult) checker.checkBaseSet().getData();
                long subQtTypeId = VaBaseService.getInstance().getDeductQtType(checker.getMatchRule());
                // A detail counts only if it has a time, deducts the same type and its quota at
                // its own start date lies in the same period, so leave in another quota period is
                // not added.
                VaQuotaResInfo subQuota = subTime == null || subQtTypeId != qtTypeId ? null
                    : VaBaseService.getInstance().getQuota(attFileBoId, qtTypeId, sub.getDate("entrystartdate"), bill.getLong("parent"));
                if (subQuota != null && subQuota.getPeriod().equals(quota.getPeriod())) {
                    need = need.add(day ? subTime.getValDay() : subTime.getValHour());
                }
            }
        }
        return need;
    }

    /**
     * 与该档案其他生效中的休假单（见 VaInfoService.billsInForce）或批量休假单重叠时，返回其单据编号
     */
    private static String repeatBillNo(long attFileBoId, List<long[]> mine, DynamicObject bill) {
        // In-force leave bills are checked first and the first overlapping one's number wins;
        // batch bills are searched only if none overlaps.
        for (DynamicObject other : VaInfoService.billsInForce(attFileBoId)) {
            if (overlaps(mine, other.getDynamicObjectCollection("entryentity"), attFileBoId)) {
                return other.getString("billno");
            }
        }
        return repeatBatchBillNo(attFileBoId, mine, bill.getLong("id"), bill.getLong("parent"));
    }

    /**
     * 与该档案其他有效的批量休假单重叠时，返回其单据编号；本单（billId，父单 parentId）所在变更链上的单据、已被提交或审核的
     * 变更单替代的单据和不休假的行不算
     */
    public static String repeatBatchBillNo(long attFileBoId, List<long[]> mine, long billId, long parentId) {
        // Loads all batch bills whose status is not E, with their rows and details.
        DynamicObject[] batches = HRBaseServiceHelper.create(BILL).loadDynamicObjectArray(new QFilter("billstatus", "!=", "E").toArray());
        Map<Long, Long> parents = new HashMap<>();
        // This bill is put into the parent map first so its chain resolves even if it is not among
        // the loaded bills; a loaded copy overwrites it with the stored parent.
        parents.put(billId, parentId);
        Set<Long> replaced = new HashSet<>();
        for (DynamicObject other : batches) {
            parents.put(other.getLong("id"), other.getLong("parent"));
            // A bill in status B or C marks its parent as replaced, so the bill it changes is
            // ignored below.
            if (Arrays.asList("B", "C").contains(other.getString("billstatus"))) {
                replaced.add(other.getLong("parent"));
            }
        }
        // Bills sharing this bill's chain root are skipped, e.g. with parents 3 to 2 and 2 to 1,
        // bills 1, 2 and 3 all resolve to 1 and never clash.
        long original = original(parents, billId);
        for (DynamicObject other : batches) {
            if (replaced.contains(other.getLong("id")) || original(parents, other.getLong("id")) == original) {
                continue;
            }
            for (DynamicObject row : other.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("attfile.id") == attFileBoId && !row.getBoolean("isnotleave")
                    && overlaps(mine, row.getDynamicObjectCollection("subentryentity"), attFileBoId)) {
                    return other.getString("billno");
                }
            }
        }
        return null;
    }

    /** 变更链的原单：沿父单上溯到没有父单的单据 */
    private static long original(Map<Long, Long> parents, long id) {
        // An id missing from the map or with parent 0 is its own root; otherwise the search
        // recurses one parent at a time.
        long parent = parents.getOrDefault(id, 0L);
        return parent == 0L ? id : original(parents, parent);
    }

    private static boolean overlaps(List<long[]> mine, List<DynamicObject> details, long attFileBoId) {
        // True when any detail overlaps the interval as judged by VaInfoService.overlaps.
        return details.stream().anyMatch(detail -> VaInfoService.overlaps(mine, detail, attFileBoId));
    }

    /**
     * 变更单失效一行：标为不休假，其休假明细的时长记为 0
     */
    public void loseEfficacyEntry(IDataModel model, DynamicObject entry, Integer rowIndex) {
        // The flag is set through the model at rowIndex so the form sees it, while the detail
        // times are set directly on entry's details; entry must be the row at rowIndex.
        model.setValue("isnotleave", Boolean.TRUE, rowIndex);
        for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
            sub.set("entryvatimeday", BigDecimal.ZERO);
            sub.set("entryvatimehour", BigDecimal.ZERO);
            sub.set("entryapplytime", BigDecimal.ZERO);
        }
    }

    /**
     * 按 id 加载批量休假申请单或其变更单（含分录）；不存在时为 null
     */
    public DynamicObject loadSingle(long id) {
        return HRBaseServiceHelper.create(BILL).loadSingle(id);
    }

    /**
     * 恢复第 seq 行所依据的单据：从父单起沿变更链上溯，直到该行在休假的单据（失效的行时长已记为 0）；没有时为 null
     */
    public DynamicObject loadLeaveSource(long parentId, int seq) {
        // Starts from parentId, not the current bill; each step loads the bill named by the
        // previous bill's parent field. Example: with chain A to B and row seq 2 not on leave in B
        // but on leave in A, starting at B returns A.
        DynamicObject bill = loadSingle(parentId);
        while (bill != null && bill.getDynamicObjectCollection("entryentity").stream()
            .anyMatch(entry -> entry.getInt("seq") == seq && entry.getBoolean("isnotleave"))) {
            bill = loadSingle(bill.getLong("parent"));
        }
        return bill;
    }

    /**
     * 按主键查询批量休假申请单或其变更单
     */
    public DynamicObject queryOne(Object pk) {
        return HRBaseServiceHelper.create(BILL).queryOne(pk);
    }
}
