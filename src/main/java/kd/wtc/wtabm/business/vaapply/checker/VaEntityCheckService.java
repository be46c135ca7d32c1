/*
 * Validates one vacation record: either the info page's data entity or a bill entry row, chosen by
 * checkEnum. VACATIONFORM reads the page field names, and every other check type reads the
 * entry-prefixed names. createService or initBean must run first so the base class holds the
 * attendance file, entity, check type and options. checkBaseSet runs the full chain: file and
 * base-set lookup, date checks, then the duration and its min/max limits. Lactation rows get their
 * duration summed from per-day details; other rows get it computed from shifts. The matched rule
 * row and base set are cached in fields and fetched lazily by their getters, so the cache belongs
 * to the one record the instance was built for.
 */
package kd.wtc.wtabm.business.vaapply.checker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtabm.business.vaapply.VaInfoService;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtbs.business.bill.AttfileLimitScopeServiceImpl;
import kd.wtc.wtbs.business.model.attendperson.AttendPersonCurrModel;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.business.web.applybill.service.BillEntityCheckService;
import kd.wtc.wtbs.common.bill.AttfileLimitScope;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.bill.va.SpecialVaTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.shift.RefDateType;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailItemPreviewVo;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailPreviewVo;
import kd.wtc.wtbs.wtabm.common.entity.VaLactationTimeStorage;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeBreastDayTypeEnum;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

/**
 * 休假信息校验：一条休假信息（休假信息页或单据分录行）的日期、休假方案、时长、人员信息、哺乳假明细与变更设置
 */
public class VaEntityCheckService extends BillEntityCheckService {

    /**
     * Each instance has its own operator, and all rule and change-set lookups go through it.
     */
    private final VaAutoOperator autoOperator = new VaAutoOperator();
    /**
     * Off by default; when set, the start and end dates must also fall inside the attendance
     * file's validity span.
     */
    private boolean checkApplySpan;
    /**
     * Filled together with matchRule by checkAndGetBaseSetDy; null means either no lookup yet or
     * no rule row matched the vacation type and file.
     */
    private DynamicObject baseSetDy;
    private DynamicObject matchRule;

    /**
     * Used by the batch page and the bill checker; the arguments are handed to the base class init
     * before the service is returned.
     */
    public static VaEntityCheckService createService(long attFileBoId, ApplyBillCheckEnum checkEnum, DynamicObject entity,
                                                     boolean needCheckAttFileAuth, UnifyBillApplyAttr applyAttr) {
        VaEntityCheckService service = new VaEntityCheckService();
        service.init(attFileBoId, checkEnum, entity, needCheckAttFileAuth, applyAttr);
        return service;
    }

    public void initBean(Long attFileBoId, UnifyBillEnum billEnum, ApplyBillCheckEnum checkEnum, DynamicObject entity,
                         UnifyBillApplyAttr applyAttr) {
        // A null file id becomes 0, and the data-permission check is always off on this path.
        init(attFileBoId == null ? 0L : attFileBoId, checkEnum, entity, false, applyAttr);
    }

    /** 所校验数据的字段：休假信息页的标识，或单据分录行的标识 */
    private String key(String formKey, String entryKey) {
        // For example, with VACATIONFORM, key("startdate", "entrystartdate") reads startdate; with
        // any other check type it reads entrystartdate.
        return checkEnum == ApplyBillCheckEnum.VACATIONFORM ? formKey : entryKey;
    }

    private Date startDate() {
        return dyObject.getDate(key("startdate", "entrystartdate"));
    }

    private Date endDate() {
        return dyObject.getDate(key("enddate", "entryenddate"));
    }

    private WtcTimeRangeBtnTypeEnum startMethod() {
        return WtcTimeRangeBtnTypeEnum.getEnumByValue(dyObject.getString(key("startmethod", "entrystartmethod")));
    }

    private WtcTimeRangeBtnTypeEnum endMethod() {
        return WtcTimeRangeBtnTypeEnum.getEnumByValue(dyObject.getString(key("endmethod", "entryendmethod")));
    }

    private long vaTypeId() {
        return dyObject.getLong(key("vacationtype", "entryvacationtype") + ".id");
    }

    public DynamicObject getDyObject() {
        return dyObject;
    }

    public void setCheckApplySpan(boolean checkApplySpan) {
        this.checkApplySpan = checkApplySpan;
    }

    public VaAutoOperator getBillAutoOperator() {
        return autoOperator;
    }

    /** 变更单的日期从变更设置允许的最早一天起算 */
    public boolean getUseStartOrEnd() {
        return true;
    }

    @Override
    public BillResponse checkStartDateAndEndDate() {
        Date start = startDate();
        Date end = endDate();
        // A missing date fails before anything else, so the order checks never see a null.
        if (start == null || end == null) {
            return BillResponse.error(VaKDStringHelper.dateRangeEmpty());
        }
        if (start.after(end)) {
            return BillResponse.error(VaKDStringHelper.startTimeAfterEndTime());
        }
        String methodError = checkMethods(start, end, startMethod(), endMethod());
        if (methodError != null) {
            return BillResponse.error(methodError);
        }
        if (checkApplySpan) {
            // The file is loaded only when the span check is on. A file that is not found, or has
            // an open start or end, leaves that side unchecked.
            DynamicObject attFile = new HRBaseServiceHelper("wtp_attfile").loadSingle(attFileBoId);
            Date fileStart = attFile == null ? null : attFile.getDate("startdate");
            Date fileEnd = attFile == null ? null : attFile.getDate("enddate");
            // The end may run up to one day past the file's end date. A file ending at 00:00 of
            // some day accepts an end up to 00:00 of the following day, and the start must not be
            // before the file start.
            if ((fileStart != null && start.before(fileStart)) || (fileEnd != null && end.after(WTCDateUtils.addDays(fileEnd, 1)))) {
                return BillResponse.error(VaKDStringHelper.outOfAttFile(WTCDateUtils.date2Str(fileStart, "yyyy-MM-dd"),
                    WTCDateUtils.date2Str(fileEnd, "yyyy-MM-dd")));
            }
        }
        // Success carries 00:00 of the start day, which callers can use as the record's own date.
        return BillResponse.success(WTCDateUtils.getDayStartTime(start));
    }

    /** 开始与结束方式须匹配：全天对全天，半天对半天，自定义对自定义 */
    private static String checkMethods(Date start, Date end, WtcTimeRangeBtnTypeEnum startMethod, WtcTimeRangeBtnTypeEnum endMethod) {
        // If either method is null, the pair is not compared and the dates alone decide.
        if (startMethod == null || endMethod == null) {
            return null;
        }
        // HALF_UP and HALF_DOWN both count as a half-day end.
        boolean endHalf = endMethod == WtcTimeRangeBtnTypeEnum.HALF_UP || endMethod == WtcTimeRangeBtnTypeEnum.HALF_DOWN;
        switch (startMethod) {
            case DAY:
                return endMethod == WtcTimeRangeBtnTypeEnum.DAY ? null : VaKDStringHelper.startMethodDayCheck();
            case HALF_UP:
                return endHalf ? null : VaKDStringHelper.startMethodHalfUpCheck();
            case HALF_DOWN:
                if (!endHalf) {
                    return VaKDStringHelper.startMethodHalfDownCheck();
                }
                // Both dates are cut to their day start, so only the calendar day is compared, not
                // the time.
                boolean sameDay = WTCDateUtils.getDayStartTime(start).equals(WTCDateUtils.getDayStartTime(end));
                // Only a HALF_DOWN start paired with a HALF_UP end on the same day is rejected;
                // the same pair across days passes, and so does HALF_DOWN to HALF_DOWN.
                return endMethod == WtcTimeRangeBtnTypeEnum.HALF_UP && sameDay
                    ? VaKDStringHelper.startMethodHalfDownNoCrossDayCheck() : null;
            // The default branch covers CUSTOM and any other start method, and it needs a CUSTOM
            // end.
            default:
                return endMethod == WtcTimeRangeBtnTypeEnum.CUSTOM ? null : VaKDStringHelper.startMethodCustomCheck();
        }
    }

    /** 休假类型在档案适用的休假规则中的规则行（含其适用范围）及其休假基础设置；没有时数据为 null */
    public BillResponse checkAndGetBaseSetDy() {
        // Both caches are cleared first, so a failed lookup leaves them null and the lazy getters
        // search again on their next call.
        matchRule = null;
        baseSetDy = null;
        long vaTypeId = vaTypeId();
        AttfileLimitScopeServiceImpl scopeService = new AttfileLimitScopeServiceImpl();
        // The file's version scope is fetched once, by this file id, and reused for every rule
        // entry below.
        AttfileLimitScope scope = scopeService.queryAttfileVersionInfo(Collections.singleton(attFileBoId), null)
            .get(attFileBoId);
        // The first match wins: rules are taken in the order getAllRule returns, and their entries
        // in collection order. An entry matches when its vatype equals this record's type and its
        // limitscope fits the file's scope.
        for (DynamicObject rule : autoOperator.getAllRule(attFileBoId)) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                if (entry.getLong("vatype.id") == vaTypeId && scopeService.matchLimit(scope, entry.getString("limitscope"))) {
                    matchRule = entry;
                    baseSetDy = entry.getDynamicObject("baseset");
                    return BillResponse.success(baseSetDy);
                }
            }
        }
        // No match is still a success with null data; checkBaseSetBaseInfo turns that into the
        // missing-base-set error.
        return BillResponse.success(null);
    }

    /** 先校验考勤档案可申请（有效，需要时校验当前用户的数据权限），再取休假基础设置 */
    @Override
    public BillResponse checkBaseSetBaseInfo() {
        // The file is checked first, so an invalid or unauthorized file is reported instead of a
        // missing base set.
        BillResponse fileResponse = checkAttfile();
        if (!fileResponse.isSuccess()) {
            return fileResponse;
        }
        BillResponse response = checkAndGetBaseSetDy();
        // The field is tested rather than the response, because the lookup reports success even
        // when nothing matched.
        if (baseSetDy == null) {
            return BillResponse.error(VaKDStringHelper.noBaseSet());
        }
        return response;
    }

    @Override
    public DynamicObject getBaseSetDy() {
        // While nothing matches, every call repeats the full rule search.
        if (baseSetDy == null) {
            checkAndGetBaseSetDy();
        }
        return baseSetDy;
    }

    public DynamicObject getMatchRule() {
        if (matchRule == null) {
            checkAndGetBaseSetDy();
        }
        return matchRule;
    }

    @Override
    public List<String> getMustInput() {
        DynamicObject baseSet = getBaseSetDy();
        // For example, " entryreason , attachmentpanel " trims and splits into [entryreason,
        // attachmentpanel]; a null, empty or blank setting gives an empty list.
        String mustInput = baseSet == null ? null : baseSet.getString("mustinput");
        List<String> fields = new ArrayList<>();
        if (mustInput != null && !mustInput.trim().isEmpty()) {
            fields.addAll(Arrays.asList(mustInput.trim().split("\\s*,\\s*")));
        }
        return fields;
    }

    /**
     * 完整校验：休假基础设置、日期、按班次算出的时长（基础设置的单位）及其上下限；数据为时长。
     * 休假单的哺乳假行同休假信息页，时长为其每天明细之和，见 lactationRowTime
     */
    public BillResponse checkBaseSet() {
        // Each step returns on its first failure. Running the base-info step first also fills
        // baseSetDy, which the lactation test and the unit below need.
        BillResponse response = checkBaseSetBaseInfo();
        if (!response.isSuccess()) {
            return response;
        }
        response = checkStartDateAndEndDate();
        if (!response.isSuccess()) {
            return response;
        }
        BillApplyTimeResult time;
        if (isLactationRow()) {
            response = lactationRowTime();
            if (!response.isSuccess()) {
                return response;
            }
            time = (BillApplyTimeResult) response.getData();
        } else {
            // Non-lactation records are timed by the base class from both dates and both methods,
            // in the base set's unit.
            time = calcApplyTime(startDate(), endDate(), startMethod(), endMethod(), baseSetDy.getString("unit"));
        }
        // The time is attached even when the limits fail, so callers can still show or store it.
        BillResponse limits = checkApplyTime(time);
        limits.setData(time);
        return limits;
    }

    /** 休假单分录行（有哺乳假明细 vadetailentry 的行），其休假基础设置为哺乳假 */
    private boolean isLactationRow() {
        // Page records never take this path. An entry row qualifies only when it has the
        // vadetailentry property and its base set is a special holiday of lactation type.
        return checkEnum != ApplyBillCheckEnum.VACATIONFORM && dyObject.containsProperty("vadetailentry")
            && baseSetDy.getBoolean("isspecialholiday")
            && SpecialVaTypeEnum.LACTATION_TYPE.vaType.equals(baseSetDy.getString("specialdaytype"));
    }

    /**
     * 哺乳假行的时长，同休假信息页：须有哺乳方式和每天的明细，每天不超过可休的时长；数据为明细之和
     */
    private BillResponse lactationRowTime() {
        // A method id of 0 means no lactation method has been chosen.
        if (dyObject.getLong("specialvamethod.id") == 0L) {
            return BillResponse.error(VaKDStringHelper.lactationMethodEmpty());
        }
        List<VaDetailPreviewVo> details = VaInfoService.details(dyObject);
        if (details.isEmpty()) {
            return BillResponse.error(VaKDStringHelper.lactationDetailEmpty());
        }
        // The person is read from the parent bill header, so the row must belong to a bill.
        long attPersonId = ((DynamicObject) dyObject.getParent()).getLong("personid.id");
        // Each day's hours are compared with the allowance from the person's latest fertility
        // record for this base set.
        BillResponse response = VaBillCheckService.checkSpecialTimes(generateLactationInfo(attPersonId, baseSetDy).getOffTimePerDay(),
            details);
        if (!response.isSuccess()) {
            return response;
        }
        // The details are summed in the base set's unit to give the row's duration.
        return BillResponse.success(VaInfoService.sumTime(details, baseSetDy.getString("unit")));
    }

    /** 时长须在休假基础设置的最小与最大申请时长之间（按其单位） */
    public BillResponse checkApplyTime(BillApplyTimeResult time) {
        DynamicObject baseSet = getBaseSetDy();
        if (baseSet == null) {
            return BillResponse.error(VaKDStringHelper.noBaseSet());
        }
        // The unit's local name is used only in the error messages.
        String unitName = BaseSetTimeUnitEnum.getLocalName(time.getUnit());
        BigDecimal min = baseSet.getBigDecimal("minapplytime");
        BigDecimal max = baseSet.getBigDecimal("maxapplytime");
        // For example, a minimum of 0.5 day rejects 0.25 day; a value equal to the minimum passes.
        if (time.getTimeByUnit().compareTo(min) < 0) {
            return BillResponse.error(VaKDStringHelper.applyTimeLessThanMin(min, unitName));
        }
        // A maximum of 0 or less turns off the upper limit. A maximum of 5 rejects 5.5 and accepts
        // 5.
        if (max.signum() > 0 && time.getTimeByUnit().compareTo(max) > 0) {
            return BillResponse.error(VaKDStringHelper.applyTimeMoreThanMax(max, unitName));
        }
        return BillResponse.success(time);
    }

    /** 限定性别的休假基础设置不接受其他性别或性别未知的人员 */
    public BillResponse checkPersonInfo(DynamicObject baseSet, String applyTypeRadio, AttendPersonCurrModel personModel) {
        String gender = baseSet.getString("gender");
        // A base set without a gender restriction accepts everyone. Otherwise the person model
        // must exist and its gender must equal the setting exactly.
        if (gender == null || gender.isEmpty() || (personModel != null && gender.equals(personModel.getGender()))) {
            return BillResponse.success();
        }
        return BillResponse.error(VaKDStringHelper.personInfoMismatch(baseSet.getString("name")));
    }

    public List<Tuple<DutyShift, Shift>> getDutyShiftsRange() {
        return getDutyShifts(startDate(), endDate()).getDutyShifts();
    }

    /** 某天一个时间段的时长：与当天工作时间的重叠部分，按休假基础设置的单位 */
    public BillApplyTimeResult calcSlotTime(Date start, Date end) {
        DynamicObject baseSet = getBaseSetDy();
        // CUSTOM on both ends makes the calculation use the exact times; without a base set, the
        // time is counted in hours.
        return calcApplyTime(start, end, WtcTimeRangeBtnTypeEnum.CUSTOM, WtcTimeRangeBtnTypeEnum.CUSTOM,
            baseSet == null ? BaseSetTimeUnitEnum.HOUR.code : baseSet.getString("unit"));
    }

    /**
     * 哺乳假明细：范围内每个工作日一行，按哺乳方式取时间段：晚到在上班开始时、早走在下班结束前，各为每天可休的时长；
     * 自定义方式取本行自己的时间段
     */
    public BillResponse genVaSubEntity() {
        DynamicObject baseSet = getBaseSetDy();
        // When both are missing, the missing-base-set message takes priority.
        if (baseSet == null || startDate() == null || endDate() == null) {
            return BillResponse.error(baseSet == null ? VaKDStringHelper.noBaseSet() : VaKDStringHelper.dateRangeEmpty());
        }
        // The page holds the person on its own attpersonid field; a bill row takes it from its
        // parent bill's personid.
        long attPersonId = checkEnum == ApplyBillCheckEnum.VACATIONFORM ? dyObject.getLong("attpersonid.id")
            : ((DynamicObject) dyObject.getParent()).getLong("personid.id");
        VaLactationTimeStorage storage = generateLactationInfo(attPersonId, baseSet);
        long method = dyObject.getLong(key("valactattype", "specialvamethod") + ".id");
        String slotsJson = dyObject.getString(key("lactationtimejson", "specialextjson"));
        // Missing or empty JSON is treated as no custom slots.
        VaLactationTimeStorage slots = slotsJson == null || slotsJson.isEmpty() ? new VaLactationTimeStorage()
            : JSON.parseObject(slotsJson, VaLactationTimeStorage.class);
        // The daily allowance in seconds, truncated: 1.50 hours becomes 5400 seconds.
        long allowance = storage.getOffTimePerDay().multiply(new BigDecimal(3600)).longValue();
        List<VaDetailPreviewVo> details = new ArrayList<>();
        DutyShiftResponse shifts = getDutyShifts(startDate(), endDate());
        for (Tuple<DutyShift, Shift> dayShift : shifts.getDutyShifts()) {
            Shift shift = dayShift.item2;
            // Days flagged as off (getOffNonPlan) get no detail at all.
            if (shift.getOffNonPlan()) {
                continue;
            }
            Date day = dayShift.item1.getRosterDate();
            Date workStart = shift.getLastShiftStartDate();
            // When the last shift ends on the next day, its end is moved one day later so GO_EARLY
            // measures back from the real end.
            Date workEnd = RefDateType.NEXTDAY.code.equals(shift.getLastRefEndDay())
                ? WTCDateUtils.addDays(shift.getLastShiftEndDate(), 1) : shift.getLastShiftEndDate();
            List<Date[]> ranges = new ArrayList<>();
            if (method == BaseSetTimeBreastDayTypeEnum.COME_LATE.id) {
                // COME_LATE takes the allowance right after work starts: a 09:00 start with 5400
                // seconds gives 09:00 to 10:30. GO_EARLY takes the same length before the work
                // end.
                ranges.add(new Date[] {workStart, new Date(workStart.getTime() + allowance * 1000)});
            } else if (method == BaseSetTimeBreastDayTypeEnum.GO_EARLY.id) {
                ranges.add(new Date[] {new Date(workEnd.getTime() - allowance * 1000), workEnd});
            } else {
                // Any other method uses the stored slots as seconds of the day on this roster day,
                // and skips any slot with -1 on either side.
                for (int[] slot : VaInfoService.slots(slots)) {
                    if (slot[0] != -1 && slot[1] != -1) {
                        ranges.add(new Date[] {atSecond(day, slot[0]), atSecond(day, slot[1])});
                    }
                }
            }
            VaDetailPreviewVo detail = new VaDetailPreviewVo();
            detail.setDate(day);
            detail.setDateType(dayShift.item1.getDateTypeId());
            for (int i = 0; i < ranges.size(); i++) {
                // Each range is timed by calcSlotTime against that day's working time, and its
                // items are numbered from 1 in range order.
                BillApplyTimeResult time = calcSlotTime(ranges.get(i)[0], ranges.get(i)[1]);
                detail.getItemVos().add(new VaDetailItemPreviewVo().setDate(day).setStartTime(ranges.get(i)[0])
                    .setEndTime(ranges.get(i)[1]).setRowSeq(i + 1).setDateTypeId(detail.getDateType()).setUnit(time.getUnit())
                    .setApplyTimeHour(time.getValHour()).setApplyTimeDay(time.getValDay()));
            }
            detail.adjustApplyTime();
            details.add(detail);
        }
        return BillResponse.success(details);
    }

    private static Date atSecond(Date day, int second) {
        // The value must be a second of the day from 0 to 86399; for example, 30600 gives 08:30 on
        // the given day.
        return WTCDateUtils.toDate(LocalDateTime.of(WTCDateUtils.toLocalDate(day), LocalTime.ofSecondOfDay(second)));
    }

    /** 原单行的规则行允许其日期变更时，才可变更此行 */
    public BillResponse checkChangeSet(DynamicObject newEntry) {
        // Change sets are looked up by file, this record's date range and vacation type. Any found
        // entry allows the change, and an empty map rejects it.
        Map<Date, DynamicObject> changeSets = autoOperator.getChangeSetDy(attFileBoId, startDate(), endDate(), vaTypeId());
        if (changeSets.isEmpty()) {
            return BillResponse.error(VaKDStringHelper.canNotChange(UnifyBillEnum.VA.getDescriptionStr()));
        }
        return BillResponse.success();
    }

    /** 哺乳假范围须在出生日期与哺乳期结束日期之间 */
    public static BillResponse getDateRangeTips(Date start, Date end, Date lactationEnd, Date bornDate) {
        // Any missing date fails. Both bounds are inclusive, so a start on the birth date or an
        // end on the lactation end date passes.
        if (start == null || end == null || bornDate == null || lactationEnd == null
            || start.before(bornDate) || end.after(lactationEnd)) {
            return BillResponse.error(VaKDStringHelper.lactationDateRange(WTCDateUtils.date2Str(bornDate, "yyyy-MM-dd"),
                WTCDateUtils.date2Str(lactationEnd, "yyyy-MM-dd")));
        }
        return BillResponse.success();
    }

    /**
     * 休假人最近的生育记录：胎数、出生日期、哺乳期结束日期（出生后休假基础设置的月数）和每天可休时长（基础设置中每个婴儿的
     * 小时数）；时间段为空
     */
    public static VaLactationTimeStorage generateLactationInfo(long attPersonId, DynamicObject baseSet) {
        VaLactationTimeStorage storage = new VaLactationTimeStorage();
        DynamicObject latest = null;
        // All fertility records of the person are scanned and the latest birth is kept; on equal
        // birth dates the first one loaded stays.
        for (DynamicObject birth : new HRBaseServiceHelper("wtp_fertility").loadDynamicObjectArray(
            new QFilter("person", "=", attPersonId).toArray())) {
            if (latest == null || birth.getDate("borndate").after(latest.getDate("borndate"))) {
                latest = birth;
            }
        }
        // With no record or no base set, the storage is returned unfilled.
        if (latest == null || baseSet == null) {
            return storage;
        }
        LocalDate born = WTCDateUtils.toLocalDate(latest.getDate("borndate"));
        // For example, a birth on the 15th with 12 lactation months ends on the 14th, twelve
        // months later.
        LocalDate end = born.plusMonths(baseSet.getInt("lactationmonths")).minusDays(1);
        int fetuses = latest.getInt("fetuses");
        return storage.setFetuses(fetuses).setBornDate(born.toString()).setLactationEndDate(end.toString())
            .setOffTimePerDay(baseSet.getBigDecimal("offtimeperday").multiply(new BigDecimal(fetuses)).setScale(2, RoundingMode.HALF_UP));
    }
}
