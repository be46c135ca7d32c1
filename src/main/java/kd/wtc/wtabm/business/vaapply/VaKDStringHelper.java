/*
 * Builds the user-facing messages for leave applications. Each static method loads a localized
 * text from the resource manager by a fixed key within one project, filling any arguments into its
 * numbered placeholders. Numeric arguments arrive as BigDecimal and are first passed through
 * stripTrailingZeros and toPlainString, so 0.50 reads as 0.5 and a value stored as 1E+1 reads as
 * 10 rather than in exponent form. The class holds no state and offers only static methods.
 */
package kd.wtc.wtabm.business.vaapply;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * 休假申请的多语言提示
 */
public class VaKDStringHelper {

    /**
     * Resource project used for every key of this class; each key is resolved together with this
     * project, so the texts live in that project's resources.
     */
    private static final String PROJECT = "wtc-wtabm-business";

    /**
     * Private so the class cannot be instantiated; callers use the static methods.
     */
    private VaKDStringHelper() {
    }

    /**
     * Shown when the matched base setting requires a reason and the reason is null or blank, as
     * checked in BatchVaApplyService.checkVaInfo.
     */
    public static String vaReasonMustInput() {
        return ResManager.loadKDString("请按要求填写“休假原因”。", "VaKDStringHelper_0", PROJECT);
    }

    public static String vacationTypeCheckErr() {
        return ResManager.loadKDString("哺乳假不能与其他休假类型一起提交。", "VaKDStringHelper_1", PROJECT);
    }

    public static String dateRangeEmpty() {
        return ResManager.loadKDString("请选择休假的开始和结束时间。", "VaKDStringHelper_2", PROJECT);
    }

    public static String startTimeAfterEndTime() {
        return ResManager.loadKDString("开始时间不能晚于结束时间。", "VaKDStringHelper_3", PROJECT);
    }

    public static String startMethodDayCheck() {
        return ResManager.loadKDString("开始方式为全天时，结束方式也须为全天。", "VaKDStringHelper_4", PROJECT);
    }

    public static String startMethodHalfUpCheck() {
        return ResManager.loadKDString("开始方式为上午时，结束方式须为上午或下午。", "VaKDStringHelper_5", PROJECT);
    }

    public static String startMethodHalfDownNoCrossDayCheck() {
        return ResManager.loadKDString("开始方式为下午、结束方式为上午时，结束日期须晚于开始日期。", "VaKDStringHelper_6", PROJECT);
    }

    public static String startMethodHalfDownCheck() {
        return ResManager.loadKDString("开始方式为下午时，结束方式须为上午或下午。", "VaKDStringHelper_7", PROJECT);
    }

    public static String startMethodCustomCheck() {
        return ResManager.loadKDString("开始方式为自定义时，结束方式也须为自定义。", "VaKDStringHelper_8", PROJECT);
    }

    public static String noBaseSet() {
        return ResManager.loadKDString("该休假类型没有适用于此考勤档案的休假基础设置。", "VaKDStringHelper_9", PROJECT);
    }

    /**
     * min must not be null; e.g. 2.00 with unit text U renders as 2 directly followed by U, with
     * no space between number and unit.
     */
    public static String applyTimeLessThanMin(BigDecimal min, String unit) {
        return ResManager.loadKDString("申请时长不能少于{0}{1}。", "VaKDStringHelper_10", PROJECT, min.stripTrailingZeros().toPlainString(), unit);
    }

    /**
     * Same formatting as the minimum message: the maximum is stripped of trailing zeros and
     * printed without exponent before the unit text.
     */
    public static String applyTimeMoreThanMax(BigDecimal max, String unit) {
        return ResManager.loadKDString("申请时长不能超过{0}{1}。", "VaKDStringHelper_11", PROJECT, max.stripTrailingZeros().toPlainString(), unit);
    }

    public static String personInfoMismatch(String vaTypeName) {
        return ResManager.loadKDString("员工信息不满足“{0}”的申请条件，请先维护员工信息。", "VaKDStringHelper_12", PROJECT, vaTypeName);
    }

    /**
     * Both dates are passed as already formatted strings and are inserted verbatim, so their
     * format is decided by the caller.
     */
    public static String lactationDateRange(String bornDate, String lactationEndDate) {
        return ResManager.loadKDString("哺乳假日期须在{0}至{1}之间。", "VaKDStringHelper_13", PROJECT, bornDate, lactationEndDate);
    }

    /**
     * day is inserted verbatim; offTimePerDay is stripped of trailing zeros, e.g. 1.00 becomes 1
     * before the fixed hour word.
     */
    public static String lactationOverDay(String day, BigDecimal offTimePerDay) {
        return ResManager.loadKDString("{0}的哺乳假时长超过每天可休的{1}小时。", "VaKDStringHelper_14", PROJECT, day,
            offTimePerDay.stripTrailingZeros().toPlainString());
    }

    /**
     * fetuses is passed to the placeholder as an int, while offTimePerDay is turned into plain
     * text first; the two dates are inserted verbatim.
     */
    public static String lactationDesc(int fetuses, String bornDate, String lactationEndDate, BigDecimal offTimePerDay) {
        return ResManager.loadKDString("胎数：{0}；出生日期：{1}；哺乳期至：{2}；每天可休{3}小时。", "VaKDStringHelper_15", PROJECT,
            fetuses, bornDate, lactationEndDate, offTimePerDay.stripTrailingZeros().toPlainString());
    }

    public static String timeSlotEmpty() {
        return ResManager.loadKDString("请设置时间范围。", "VaKDStringHelper_16", PROJECT);
    }

    public static String timeSlotOrder() {
        return ResManager.loadKDString("时间范围的开始时间须早于结束时间。", "VaKDStringHelper_17", PROJECT);
    }

    public static String timeSlotOverlap() {
        return ResManager.loadKDString("时间范围不能重叠。", "VaKDStringHelper_18", PROJECT);
    }

    public static String repeatWithBill(String billNo) {
        return ResManager.loadKDString("休假时间与单据{0}的休假时间重叠。", "VaKDStringHelper_19", PROJECT, billNo);
    }

    /**
     * row is one-based; BatchVaApplyService.checkVaInfo passes index + 1, so the row at index 2 is
     * reported as row 3.
     */
    public static String repeatWithRow(int row) {
        return ResManager.loadKDString("休假时间与本单第{0}行的休假时间重叠。", "VaKDStringHelper_20", PROJECT, row);
    }

    /**
     * The unit fills placeholder {3} twice while need fills {2}, so the argument order differs
     * from the order in the text; keep both aligned when editing the pattern.
     */
    public static String quotaNotEnough(String vaTypeName, BigDecimal usable, BigDecimal need, String unit) {
        return ResManager.loadKDString("“{0}”额度不足：可用{1}{3}，本次申请{2}{3}。", "VaKDStringHelper_21", PROJECT, vaTypeName,
            usable.stripTrailingZeros().toPlainString(), need.stripTrailingZeros().toPlainString(), unit);
    }

    public static String quotaOverdraft(String vaTypeName, BigDecimal overdraft, String unit) {
        // Keys do not follow the order of the methods, but each key must stay unique within the
        // project, since the key alone selects the translated text.
        return ResManager.loadKDString("“{0}”额度不足，本次申请将透支{1}{2}。", "VaKDStringHelper_37", PROJECT, vaTypeName,
            overdraft.stripTrailingZeros().toPlainString(), unit);
    }

    public static String attachmentMustInput() {
        return ResManager.loadKDString("请上传附件。", "VaKDStringHelper_38", PROJECT);
    }

    public static String lactationMethodEmpty() {
        return ResManager.loadKDString("请选择哺乳假的哺乳方式。", "VaKDStringHelper_39", PROJECT);
    }

    public static String lactationDetailEmpty() {
        return ResManager.loadKDString("哺乳假没有每天的休假明细，请在休假信息页重新生成。", "VaKDStringHelper_40", PROJECT);
    }

    /**
     * Short suffix for showing remaining quota, e.g. usable 3.50 with unit text U renders as 3.5
     * followed by U inside full-width parentheses.
     */
    public static String quotaStr(BigDecimal usable, String unit) {
        return ResManager.loadKDString("（剩余{0}{1}）", "VaKDStringHelper_22", PROJECT, usable.stripTrailingZeros().toPlainString(), unit);
    }

    public static String canNotChange(String billDesc) {
        return ResManager.loadKDString("该{0}不允许变更。", "VaKDStringHelper_23", PROJECT, billDesc);
    }

    public static String outOfAttFile(String start, String end) {
        return ResManager.loadKDString("休假日期须在考勤档案的有效期{0}至{1}内。", "VaKDStringHelper_24", PROJECT, start, end);
    }

    public static String noQuota(String vaTypeName) {
        return ResManager.loadKDString("未找到“{0}”的可用额度。", "VaKDStringHelper_25", PROJECT, vaTypeName);
    }

    public static String singlePageClosedErr() {
        return ResManager.loadKDString("休假信息页已关闭，请重新打开单据。", "VaKDStringHelper_26", PROJECT);
    }

    /**
     * Separator kept as a localized text so that joined lists follow the current language instead
     * of a hard-coded full-width semicolon.
     */
    public static String split() {
        return ResManager.loadKDString("；", "VaKDStringHelper_27", PROJECT);
    }

    public static String changeSetDesc() {
        return ResManager.loadKDString("修改内容：", "VaKDStringHelper_28", PROJECT);
    }

    /**
     * Localized word meaning "and so on", for marking a shortened list.
     */
    public static String omit() {
        return ResManager.loadKDString("等", "VaKDStringHelper_29", PROJECT);
    }

    public static String dataNotExistFail() {
        return ResManager.loadKDString("数据已不存在，请刷新后重试。", "VaKDStringHelper_30", PROJECT);
    }

    /**
     * Same status rule as the modify message below; the two differ only in the operation named.
     */
    public static String statusCheckForSubmit() {
        return ResManager.loadKDString("只有暂存或待重新提交的单据才能提交。", "VaKDStringHelper_31", PROJECT);
    }

    public static String statusCheckForModify() {
        return ResManager.loadKDString("只有暂存或待重新提交的单据才能修改。", "VaKDStringHelper_32", PROJECT);
    }

    public static String checkedChange() {
        return ResManager.loadKDString("检测到有未保存的修改。", "VaKDStringHelper_33", PROJECT);
    }

    public static String lostChange() {
        return ResManager.loadKDString("直接退出将丢失这些修改。", "VaKDStringHelper_34", PROJECT);
    }

    public static String submitTips() {
        return ResManager.loadKDString("原单与变更单请分开提交。", "VaKDStringHelper_35", PROJECT);
    }

    public static String unSubmitTips() {
        return ResManager.loadKDString("原单与变更单请分开撤销。", "VaKDStringHelper_36", PROJECT);
    }

    public static String chooseAdminOrg() {
        return ResManager.loadKDString("请先选择行政组织。", "VaKDStringHelper_150", PROJECT);
    }

    public static String parentPageViewErr() {
        return ResManager.loadKDString("未找到上级页面，请重新打开。", "VaKDStringHelper_151", PROJECT);
    }
}
