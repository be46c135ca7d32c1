/*
 * Builds the base records a vacation bill reads in the in-memory data store and keeps their ids in
 * public fields for callers. create clears the store and the session, runs make, then makes the
 * applicant the current user, so pages must be opened after it. make saves records so that each id
 * exists before any record that points at it, and it builds the vacation rule last, with one entry
 * per vacation type. addPerson repeats the file, roster and quota steps for another person and
 * needs make to have run first, because it reads workDay, restDay and the first saved quota type.
 */
package kd.wtc.wtabm.example;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.DataStore;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * The base data a vacation bill needs, made as the host would have it: an org, people, an attendance file with two
 * weeks of shifts (Monday to Friday 09:00-18:00, eight hours; weekends off), vacation types with their base sets in
 * the org's rule, an annual-leave quota of the year (and today) and a birth record for lactation leave.
 */
public class VaBaseData {

    /**
     * Start of the fourteen rostered days; the year of this date also sets the attendance file's
     * span and the quota year.
     */
    public final LocalDate monday;
    public long org;
    /** The person who applies: a woman with a child three months old. */
    public long person;
    /** An HR clerk who may apply for the org's people. */
    public long clerk;
    /**
     * The attendance file; attFileVersion is the version record that make sets as the file's
     * currentversion.
     */
    public long attFile;
    public long attFileVersion;
    public long annualLeave;
    public long personalLeave;
    public long lactationLeave;
    public long workDay;
    public long restDay;

    public VaBaseData(LocalDate monday) {
        this.monday = monday;
    }

    /** A fresh store and session with the data, the current user being the applicant. */
    public static VaBaseData create(LocalDate monday) {
        // Both are cleared so that each call starts with no records and no open pages, and lookups
        // never find data from an earlier run.
        DataStore.clear();
        SessionManager.clear();
        VaBaseData data = new VaBaseData(monday);
        data.make();
        // Set after make, because the applicant's id exists only once the user record is saved.
        RequestContext.get().setCurrUserId(data.person);
        return data;
    }

    /**
     * Takes alternating field names and values. For example, save("bos_org", "number", "ORG01",
     * "name", ...) sets number, then name, then stores the record. An odd argument count makes
     * keyValues[i + 1] throw on the last key.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject record = EntityMetadataCache.getDataEntityType(entity).createInstance();
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        DataStore.save(record);
        return record;
    }

    private static long id(DynamicObject record) {
        return record.getLong("id");
    }

    private void make() {
        org = id(save("bos_org", "number", "ORG01", "name", "研发中心"));
        person = id(save("bos_user", "number", "E001", "name", "张三", "gender", "2"));
        clerk = id(save("bos_user", "number", "E002", "name", "李四", "gender", "1"));
        save("perm_userorg", "user", clerk, "org", org);
        // The first day of monday's year; the file runs from it up to the same day a year later.
        LocalDate yearStart = monday.withDayOfYear(1);
        attFile = id(save("wtp_attfile", "number", "ATT001", "name", "张三", "attperson", person, "org", org,
            "adminorg", org, "startdate", date(yearStart), "enddate", date(yearStart.plusYears(1))));
        attFileVersion = id(save("wtp_attfilebase", "boid", attFile, "number", "ATT001", "name", "张三", "textname", "张三",
            "attperson", person, "org", org, "adminorg", org, "affiliateadminorg", org));
        // The file is saved before its version because the version points back at it through boid.
        // The file is then reloaded and saved again so that currentversion names the version.
        DynamicObject file = DataStore.loadSingle("wtp_attfile", attFile);
        file.set("currentversion", attFileVersion);
        DataStore.save(file);
        workDay = id(save("wtbd_datetype", "number", "1", "name", "工作日"));
        restDay = id(save("wtbd_datetype", "number", "2", "name", "休息日"));
        // Offsets 0 to 13 from monday: offsets 5, 6, 12 and 13 are Saturdays and Sundays and get
        // restDay with offnonplan true. Every day keeps 09:00-18:00 and 8 work hours.
        for (int i = 0; i < 14; i++) {
            LocalDate day = monday.plusDays(i);
            boolean rest = day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
            save("wtp_rosterday", "attfile", attFile, "rosterdate", date(day), "datetype", rest ? restDay : workDay,
                "offnonplan", rest, "starttime", "09:00", "endtime", "18:00", "workhours", new BigDecimal(8));
        }
        long qtType = id(save("wtp_qttype", "number", "Q01", "name", "年假额度"));
        long deductRule = id(save("wtp_deductrule", "number", "D01", "name", "扣年假额度", "qttype", qtType));
        // Owned 5 and used 1, in unit A, the same unit as the annual-leave base set below.
        save("wtp_quotadetail", "attfile", attFile, "qttype", qtType, "ownvalue", new BigDecimal(5), "usedvalue", BigDecimal.ONE,
            "unit", "A", "usestartdate", date(quotaStart(yearStart)), "useenddate", date(quotaEnd(yearStart)));
        annualLeave = id(save("wtbd_vacationtype", "number", "VT01", "name", "年假", "createorg", org));
        personalLeave = id(save("wtbd_vacationtype", "number", "VT02", "name", "事假", "createorg", org));
        lactationLeave = id(save("wtbd_vacationtype", "number", "VT03", "name", "哺乳假", "createorg", org));
        // Annual set: unit A, 0.5 to 10. Personal set: unit B, 1 to 24, and entryreason is
        // required. Lactation set: a special holiday for gender "2", the applicant's gender, with
        // breast day types 1,2,3.
        long annualSet = id(save("wtp_vabaseset", "number", "BS01", "name", "年假", "unit", "A", "minapplytime", new BigDecimal("0.5"),
            "maxapplytime", new BigDecimal(10)));
        long personalSet = id(save("wtp_vabaseset", "number", "BS02", "name", "事假", "unit", "B", "minapplytime", BigDecimal.ONE,
            "maxapplytime", new BigDecimal(24), "mustinput", "entryreason"));
        long lactationSet = id(save("wtp_vabaseset", "number", "BS03", "name", "哺乳假", "unit", "B", "isspecialholiday", true,
            "specialdaytype", "1", "gender", "2", "breastdaytypes", "1,2,3", "lactationmonths", 12, "offtimeperday", BigDecimal.ONE));
        // Fixed ids 1 to 3 so that the lactation set's "1,2,3" list points at these records.
        save("wtp_breastdaytype", "id", 1L, "number", "1", "name", "晚到");
        save("wtp_breastdaytype", "id", 2L, "number", "2", "name", "早走");
        save("wtp_breastdaytype", "id", 3L, "number", "3", "name", "自定义");
        // Born three months before monday, which lies well inside the lactation set's 12 months.
        save("wtp_fertility", "person", person, "borndate", date(monday.minusMonths(3)), "fetuses", 1);
        // Built in memory and saved once, after addRuleEntry has appended all three entries. Only
        // annual leave is a quota type, and its deduct rule ties it to quota type Q01.
        DynamicObject rule = EntityMetadataCache.getDataEntityType("wtp_varule").createInstance();
        rule.set("number", "R01");
        rule.set("name", "研发中心休假规则");
        rule.set("org", org);
        addRuleEntry(rule, annualLeave, annualSet, true, deductRule);
        addRuleEntry(rule, personalLeave, personalSet, false, 0L);
        addRuleEntry(rule, lactationLeave, lactationSet, false, 0L);
        DataStore.save(rule);
    }

    /**
     * Appends one entry to the rule's entryentity; 0L is passed when a type has no deduct rule.
     */
    private static void addRuleEntry(DynamicObject rule, long vaType, long baseSet, boolean quota, long deductRule) {
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
        entry.set("vatype", vaType);
        entry.set("baseset", baseSet);
        entry.set("isquota", quota);
        entry.set("deductrule", deductRule);
        entry.set("allowchange", true);
    }

    /** A quota's period is the year of the data, taking in today too: the pickers read the balance at today's date. */
    private static LocalDate quotaStart(LocalDate yearStart) {
        // If today falls before the data's year, the period starts today, so the quota pickers
        // still find a balance at today's date.
        return LocalDate.now().isBefore(yearStart) ? LocalDate.now() : yearStart;
    }

    /**
     * The last day of the data's year, or today if today is later, so the period never ends before
     * today.
     */
    private static LocalDate quotaEnd(LocalDate yearStart) {
        LocalDate yearEnd = yearStart.plusYears(1).minusDays(1);
        return LocalDate.now().isAfter(yearEnd) ? LocalDate.now() : yearEnd;
    }

    public static Date date(LocalDate day) {
        return WTCDateUtils.toDate(day);
    }

    /** A day of the first week: 0 is the Monday. */
    public Date day(int plusDays) {
        return date(monday.plusDays(plusDays));
    }

    /**
     * Another person of an org, with an attendance file of that org, two weeks of the same shifts and an annual-leave
     * quota of the given days; returns the person, the file and its version.
     */
    public long[] addPerson(String number, String name, long orgId, int quotaDays) {
        long user = id(save("bos_user", "number", number, "name", name, "gender", "1"));
        LocalDate yearStart = monday.withDayOfYear(1);
        long file = id(save("wtp_attfile", "number", "ATT" + number, "name", name, "textname", name, "attperson", user, "org", orgId,
            "adminorg", orgId, "startdate", date(yearStart), "enddate", date(yearStart.plusYears(1))));
        long version = id(save("wtp_attfilebase", "boid", file, "number", "ATT" + number, "name", name, "textname", name,
            "attperson", user, "org", orgId, "adminorg", orgId, "affiliateadminorg", orgId));
        DynamicObject fileData = DataStore.loadSingle("wtp_attfile", file);
        fileData.set("currentversion", version);
        DataStore.save(fileData);
        for (int i = 0; i < 14; i++) {
            LocalDate day = monday.plusDays(i);
            boolean rest = day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
            save("wtp_rosterday", "attfile", file, "rosterdate", date(day), "datetype", rest ? restDay : workDay,
                "offnonplan", rest, "starttime", "09:00", "endtime", "18:00", "workhours", new BigDecimal(8));
        }
        save("wtp_quotadetail", "attfile", file, "qttype", DataStore.load("wtp_qttype")[0].getLong("id"), "ownvalue",
            new BigDecimal(quotaDays), "usedvalue", BigDecimal.ZERO, "unit", "A", "usestartdate", date(quotaStart(yearStart)),
            "useenddate", date(quotaEnd(yearStart)));
        return new long[] {user, file, version};
    }
}
