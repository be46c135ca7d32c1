/*
 * Checks the leave bills held by the base class. refresh re-validates every row and writes
 * recalculated durations back. checkRows adds the save/submit rules and a trial quota freeze. Both
 * hand per-row logic to a VaEntityCheckService built for each row from the bill's attendance file,
 * and both skip bills flagged isnotleave. In checkRows all rows are checked first and the whole
 * bill is frozen afterwards, so freeze results are matched back to rows by index.
 */
package kd.wtc.wtabm.business.vaapply.checker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.wtc.wtabm.business.vaapply.VaBaseService;
import kd.wtc.wtabm.business.vaapply.VaInfoService;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtbs.business.web.applybill.service.BillCheckService;
import kd.wtc.wtbs.common.deduction.frozen.FrozenResult;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.bill.va.SpecialVaTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailPreviewVo;

/**
 * 休假单校验：重新校验整单的每一行并重算时长；保存、提交时再做休假信息页的其余校验
 */
public class VaBillCheckService extends BillCheckService {

    public VaBillCheckService(ApplyBillCheckEnum checkEnum, UnifyBillEnum billEnum, List<DynamicObject> bills,
                              UnifyBillApplyAttr applyAttr) {
        super(checkEnum, billEnum, bills, applyAttr);
    }

    /**
     * 逐行校验并把时长写回行上；未休假的单据不重算（各行为 0）
     */
    @Override
    public BillResponse refresh() {
        List<String> messages = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill.getBoolean("isnotleave")) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // refresh never asks for the attendance-file data-permission check.
                BillResponse response = refreshRow(rowChecker(bill, entry, false));
                if (!response.isSuccess()) {
                    messages.addAll(response.getMessage());
                }
            }
        }
        // Failures from all rows of all bills are merged into one error response.
        return messages.isEmpty() ? BillResponse.success() : BillResponse.error("", messages);
    }

    /** 一行的校验服务；needCheckAttFileAuth 时校验当前用户对档案的数据权限 */
    private VaEntityCheckService rowChecker(DynamicObject bill, DynamicObject entry, boolean needCheckAttFileAuth) {
        // The attendance file is taken from the bill header, so every row of a bill is checked
        // against the same file.
        return VaEntityCheckService.createService(bill.getLong("attfile.id"), checkEnum, entry, needCheckAttFileAuth, applyAttr);
    }

    /**
     * 校验一行（休假基础设置、日期、开始与结束方式、时长上下限）并把时长写回行上（天、小时、单位、按单位的申请时长、归属日期）；
     * 哺乳假行的时长为其每天明细之和
     */
    private static BillResponse refreshRow(VaEntityCheckService checker) {
        DynamicObject entry = checker.getDyObject();
        BillResponse response = checker.checkBaseSet();
        // The instanceof guard skips results without a duration, such as failures before the time
        // was computed. A min/max failure still carries the time, so the time is written.
        if (response.getData() instanceof BillApplyTimeResult) {
            BillApplyTimeResult time = (BillApplyTimeResult) response.getData();
            entry.set("entryvatimeday", time.getValDay());
            entry.set("entryvatimehour", time.getValHour());
            entry.set("entryunit", time.getUnit());
            entry.set("entryapplytime", time.getTimeByUnit());
            // owndate is the start of the start date's day, so a row starting at 14:30 belongs to
            // 00:00 of that day.
            entry.set("owndate", WTCDateUtils.getDayStartTime(entry.getDate("entrystartdate")));
        }
        return response;
    }

    /**
     * 保存、提交时的校验，同休假信息页（未休假的单据除外）：非变更单的哺乳假不能与其他类型一起提交；各行如 refresh 校验
     * （为他人申请时含档案的数据权限）并重算时长，再校验必填的休假原因、附件（操作参数带有附件数量 ATTACHMENT_COUNT 且休假
     * 基础设置的必填项含附件时至少一个）和与本单其他行、其他有效单据的重叠；通过的行再按整单试冻结额度（可透支）。
     * 返回每个不通过的行的第一条原因
     */
    public List<String> checkRows(OperateOption option) {
        // The attachment rule fires only when this option is exactly "0"; if the option is
        // missing, the rule is skipped.
        String attachmentCount = option.getVariableValue("ATTACHMENT_COUNT");
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill.getBoolean("isnotleave")) {
                continue;
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            // For example, a non-change bill with 3 rows, 1 of them lactation, fails as a whole; 0
            // or 3 lactation rows pass this rule.
            long lactationRows = rows.stream()
                .filter(row -> SpecialVaTypeEnum.LACTATION_TYPE.vaType.equals(row.getString("specialvatype"))).count();
            if (!bill.getBoolean("ischange") && lactationRows > 0 && lactationRows < rows.size()) {
                errors.add(VaKDStringHelper.vacationTypeCheckErr());
                // A mixed bill adds one bill-level error, and its rows are neither checked nor
                // frozen.
                continue;
            }
            List<VaEntityCheckService> checkers = new ArrayList<>();
            String[] messages = new String[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                // An applytyperadio of "1" turns on the data-permission check of the file for
                // every row of this bill.
                checkers.add(rowChecker(bill, rows.get(i), "1".equals(bill.getString("applytyperadio"))));
                // A null message means the row passed every non-quota check.
                messages[i] = checkRow(bill, i, checkers.get(i), attachmentCount);
            }
            // The trial freeze covers the whole bill, including rows that already failed; its
            // per-row results are looked up by row index below.
            FrozenResult frozen = new VaInfoService().tryFrozen(null, bill);
            if (!frozen.isSuccess()) {
                // A failed freeze adds one bill-level error, and the rows then get no quota
                // message of their own.
                errors.add(VaBaseService.getInstance().getQuotaExeptionDesc(frozen));
            }
            for (int i = 0; i < rows.size(); i++) {
                // Only rows that passed checkRow, and only when the whole freeze succeeded, are
                // checked against their own freeze result and matched rule.
                if (messages[i] == null && frozen.isSuccess()) {
                    BillResponse quota = VaBaseService.getInstance().parseTryFrozenRes(bill, frozen.getBillFrozenResultList().get(i),
                        rows.get(i).getDynamicObject("entryvacationtype"), checkers.get(i).getMatchRule(), new ArrayList<>());
                    // topErrMsg keeps only the first error, so each row adds at most one message.
                    messages[i] = quota.isSuccess() ? null : quota.topErrMsg();
                }
                if (messages[i] != null) {
                    errors.add(messages[i]);
                }
            }
        }
        return errors;
    }

    /** 第 rowIndex 行除额度外的校验，不通过时返回原因 */
    private static String checkRow(DynamicObject bill, int rowIndex, VaEntityCheckService checker, String attachmentCount) {
        DynamicObject row = checker.getDyObject();
        // Steps run cheapest-first, and each returns on its first failure; overlap is checked only
        // once the row's own fields pass.
        BillResponse response = refreshRow(checker);
        if (!response.isSuccess()) {
            return response.topErrMsg();
        }
        // The must-input keys come from the base set's comma list, for example "entryreason,
        // attachmentpanel" yields both keys.
        List<String> mustInput = checker.getMustInput();
        String reason = row.getString("entryreason");
        // A reason made only of whitespace counts as empty.
        if (mustInput.contains("entryreason") && (reason == null || reason.trim().isEmpty())) {
            return VaKDStringHelper.vaReasonMustInput();
        }
        if ("0".equals(attachmentCount) && mustInput.contains("attachmentpanel")) {
            return VaKDStringHelper.attachmentMustInput();
        }
        // The file id and parentid come from the bill header, and the intervals are built from
        // this row.
        response = VaInfoService.checkBillRepeat(bill, rowIndex, bill.getLong("attfile.id"), bill.getLong("parentid"),
            VaInfoService.intervals(row, bill.getLong("attfile.id")));
        return response.isSuccess() ? null : response.topErrMsg();
    }

    /**
     * 每天的哺乳假时长不能超过每天可休的时长
     */
    public static BillResponse checkSpecialTimes(BigDecimal offTimePerDay, List<VaDetailPreviewVo> details) {
        // Stops at the first day over the limit. With a limit of 1.00, a day of 1.50 hours fails
        // and a day of exactly 1.00 passes.
        for (VaDetailPreviewVo detail : details) {
            if (detail.getApplyTimeHour().compareTo(offTimePerDay) > 0) {
                return BillResponse.error(VaKDStringHelper.lactationOverDay(WTCDateUtils.date2Str(detail.getDate(), "yyyy-MM-dd"),
                    offTimePerDay));
            }
        }
        return BillResponse.success();
    }
}
