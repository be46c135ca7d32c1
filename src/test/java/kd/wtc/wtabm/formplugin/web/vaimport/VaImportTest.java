/*
 * Imports vacation bills as JSON through the import engine, then checks the logger and the stored
 * wtabm_vaapply bills. The bill and row helpers build each bill's JSON with a fixed org and
 * hand-over fields, and each row carries a rowNum. importBills wraps the bills in one array. Logs
 * are read by row number, and the first message at that number is taken. Each test starts from
 * fresh base data with the clerk as current user.
 */
package kd.wtc.wtabm.formplugin.web.vaimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportEngine;
import kd.bos.orm.DataStore;
import kd.wtc.wtabm.example.VaBaseData;
import kd.wtc.wtabm.example.VaPages;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/** The import of vacation bills: date formats, the checks of each bill, and the saved bills. */
public class VaImportTest {

    /**
     * Rebuilt before each test.
     */
    private VaBaseData data;

    @Before
    public void makeData() {
        data = VaBaseData.create(LocalDate.of(2026, 3, 2));
        RequestContext.get().setCurrUserId(data.clerk);
    }

    private static String bill(String file, String... rows) {
        // The org number and hand-over values are fixed for every bill, file is the file number,
        // and the rows are joined into entryentity.
        return "{\"org\":{\"number\":\"ORG01\"},\"attfilebasef7\":{\"number\":\"" + file
            + "\"},\"isneedhand\":false,\"handperson\":\"王五\",\"entryentity\":[" + String.join(",", rows) + "]}";
    }

    private static String row(int rowNum, String type, int startMethod, String start, int endMethod, String end) {
        // A null type is written as JSON null so the required-type check can be reached; the
        // methods are written as strings.
        return "{\"rowNum\":" + rowNum + ",\"entryvacationtype\":" + (type == null ? "null" : "{\"number\":\"" + type + "\"}")
            + ",\"entrystartmethod\":\"" + startMethod + "\",\"vaentrystartdate\":\"" + start + "\",\"entryendmethod\":\""
            + endMethod + "\",\"vaentryenddate\":\"" + end + "\"}";
    }

    private static String withReason(String row, String reason) {
        // Drops the row's closing brace and appends entryreason, so it expects a row built by row.
        return row.substring(0, row.length() - 1) + ",\"entryreason\":\"" + reason + "\"}";
    }

    private static ImportLogger importBills(String... bills) throws ReflectiveOperationException {
        return ImportEngine.importBills("wtabm_vaapply", "[" + String.join(",", bills) + "]");
    }

    private static String log(ImportLogger logger, int row) {
        return logger.getLogCache().get(row).get(0).getMessage();
    }

    private static DynamicObject[] saved() {
        return DataStore.load("wtabm_vaapply");
    }

    @Test
    public void billWithADateInAnotherFormIsDroppedAndItsRowLogged() throws Exception {
        // The first bill writes its start date with slashes; the second gives its start to the
        // minute and its end to the second.
        ImportLogger logger = importBills(
            bill("ATT001", row(2, "VT01", 1, "2026/03/02", 1, "2026-03-02 00:00:00")),
            bill("ATT001", row(3, "VT01", 1, "2026-03-04 00:00", 1, "2026-03-04 00:00:00")));

        assertEquals("休假开始时间：2026/03/02 格式不正确。", log(logger, 2));
        // Only the bad bill is dropped: 1 of 2 rows fails and 1 bill is stored.
        assertEquals(1, logger.getFailCount());
        assertEquals(2, logger.getTotalRow());
        assertEquals(1, saved().length);
        DynamicObject row = saved()[0].getDynamicObjectCollection("entryentity").get(0);
        // The stored start date equals day(2), while vaentrystartdate keeps the imported text with
        // seconds added.
        assertEquals(data.day(2).getTime(), row.getDate("entrystartdate").getTime());
        assertEquals("2026-03-04 00:00:00", row.getString("vaentrystartdate"));
    }

    @Test
    public void billFailingADateOrFieldCheckIsRefusedWithItsRowsMessage() throws Exception {
        // ATT009 is stored only as a wtp_attfilebase record with a number and a name, which the
        // import refuses as having no attendance file.
        VaBaseData.save("wtp_attfilebase", "number", "ATT009", "name", "王五");
        // Six bills, each failing one check: a full-day start given a time of day, a second row
        // starting after its end, a full-day start with a method-2 end, a missing type, the ATT009
        // file and an unknown type code.
        ImportLogger logger = importBills(
            bill("ATT001", row(2, "VT01", 1, "2026-03-02 09:00", 1, "2026-03-02 00:00")),
            bill("ATT001", row(3, "VT01", 1, "2026-03-02 00:00", 1, "2026-03-02 00:00"),
                row(4, "VT01", 1, "2026-03-04 00:00", 1, "2026-03-03 00:00")),
            bill("ATT001", row(5, "VT01", 1, "2026-03-02 00:00", 2, "2026-03-03 00:00")),
            bill("ATT001", row(6, null, 1, "2026-03-02 00:00", 1, "2026-03-02 00:00")),
            bill("ATT009", row(7, "VT01", 1, "2026-03-02 00:00", 1, "2026-03-02 00:00")),
            bill("ATT001", row(8, "VT99", 1, "2026-03-02 00:00", 1, "2026-03-02 00:00")));

        assertEquals("“休假方式（开始）”等于全天/上半天/下半天时，“休假开始时间”格式只能填写年月日部分（如：2023-03-01 00:00:00）。",
            log(logger, 2));
        // The two-row bill's message is logged under its first row number, 3, while naming its
        // second entry.
        assertEquals("第2条分录：开始时间不能晚于结束时间。", log(logger, 3));
        assertEquals("开始方式为全天时，结束方式也须为全天。", log(logger, 5));
        assertEquals("休假类型为必填项。", log(logger, 6));
        assertEquals("考勤档案不存在，无法申请休假。", log(logger, 7));
        assertEquals("“休假类型”中编码为“VT99”的数据不存在。", log(logger, 8));
        // All six bills fail and none is stored.
        assertEquals(6, logger.getFailCount());
        assertEquals(0, saved().length);
    }

    @Test
    public void billFailingTheEntryPagesChecksIsRefusedWithARowsMessageEach() throws Exception {
        // A first bill covering the first two days is imported and submitted, so later rows
        // overlap it and it uses up quota.
        importBills(bill("ATT001", row(2, "VT01", 1, "2026-03-02 00:00", 1, "2026-03-03 00:00")));
        assertTrue(VaPages.openBill("wtabm_vaapply", saved()[0].getPkValue()).invokeOperation("submit").isSuccess());
        // Rows 3 and 4 together ask for 1 + 3 = 4 days of annual leave against 2 left; row 3 also
        // overlaps the submitted bill. Row 5 asks for 20 minutes of personal leave, and row 6 is
        // lactation leave with no lactation method.
        ImportLogger logger = importBills(bill("ATT001", row(3, "VT01", 1, "2026-03-03 00:00", 1, "2026-03-03 00:00"),
            row(4, "VT01", 1, "2026-03-09 00:00", 1, "2026-03-11 00:00"),
            row(5, "VT02", 4, "2026-03-12 09:00:00", 4, "2026-03-12 09:20:00"),
            row(6, "VT03", 1, "2026-03-04 00:00", 1, "2026-03-05 00:00")));

        // All four messages sit under row 3, the bill's first row, only one bill fails, and only
        // the earlier bill stays stored.
        assertEquals(1, logger.getFailCount());
        List<String> messages = new ArrayList<>();
        logger.getLogCache().get(3).forEach(log -> messages.add(log.getMessage()));
        assertEquals(Arrays.asList("休假时间与单据VA000001的休假时间重叠。", "“年假”额度不足：可用2天，本次申请4天。", "申请时长不能少于1小时。",
            "请选择哺乳假的哺乳方式。"), messages);
        assertEquals(1, saved().length);
    }

    @Test
    public void billOutsideTheImportersRightsOrForHimselfIsRefused() throws Exception {
        // The importer is now the person whose file is imported; without data rights on ATT001 the
        // bill is refused.
        RequestContext.get().setCurrUserId(data.person);
        String bill = bill("ATT001", row(2, "VT01", 1, "2026-03-02 00:00", 1, "2026-03-02 00:00"));
        assertEquals("您未有”档案编号“为ATT001的数据权限，新增数据失败。", log(importBills(bill), 2));

        // Once a perm_userorg record gives the person the org, the bill fails instead on the rule
        // against applying on one's own behalf.
        VaBaseData.save("perm_userorg", "user", data.person, "org", data.org);
        assertEquals("不可代自己发起申请操作。", log(importBills(bill), 2));
        assertEquals(0, saved().length);
    }

    @Test
    public void goodBillIsSavedWithItsRowsPersonFileAndOrg() throws Exception {
        // The second row uses method 4 with clock times and carries a reason.
        ImportLogger logger = importBills(bill("ATT001", row(2, "VT01", 1, "2026-03-02 00:00", 1, "2026-03-03 00:00"),
            withReason(row(3, "VT02", 4, "2026-03-05 09:00:00", 4, "2026-03-05 12:00:00"), "办事")));

        assertEquals(0, logger.getFailCount());
        DynamicObject bill = saved()[0];
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("VA000001", bill.getString("billno"));
        assertEquals(data.org, bill.getLong("org.id"));
        assertEquals(data.person, bill.getLong("personid.id"));
        assertEquals(data.attFile, bill.getLong("attfile.id"));
        assertEquals(data.attFileVersion, bill.getLong("attfilebasef7.id"));
        // The handperson sent in the JSON is not kept on the stored bill, which the JSON marks as
        // needing no hand-over.
        assertNull(bill.get("handperson"));
        // The type list joins the rows' type names in row order.
        assertEquals("年假,事假", bill.getString("vacationtypelist"));
        // The bill's start is the first row's start and its end is the second row's end at 12:00.
        assertEquals(data.day(0).getTime(), bill.getDate("startdate").getTime());
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals(data.annualLeave, rows.get(0).getLong("entryvacationtype.id"));
        assertEquals(data.day(1).getTime(), rows.get(0).getDate("entryenddate").getTime());
        // Row 0 spans two days; row 1 runs from 9:00 to 12:00, giving 3 hours.
        assertEquals(0, new BigDecimal(2).compareTo(rows.get(0).getBigDecimal("entryvatimeday")));
        assertEquals(data.personalLeave, rows.get(1).getLong("entryvacationtype.id"));
        assertEquals(WTCDateUtils.toDate(LocalDateTime.of(2026, 3, 5, 12, 0)).getTime(),
            rows.get(1).getDate("entryenddate").getTime());
        assertEquals(WTCDateUtils.toDate(LocalDateTime.of(2026, 3, 5, 12, 0)).getTime(), bill.getDate("enddate").getTime());
        assertEquals(0, new BigDecimal(3).compareTo(rows.get(1).getBigDecimal("entryvatimehour")));
        assertEquals(data.day(3), rows.get(1).getDate("owndate"));
    }
}
