/*
 * Drives the batch vacation bill on PC and mobile. People are added through a pop-up that picks
 * attendance-file versions, sets one vacation type and a full-day range, and checks each person on
 * OK. When several are picked, failures are listed on a result page whose caption counts the rows,
 * and passing rows reach the bill only after that page closes. A single failing person instead
 * keeps the pop-up open with the reason. Save, submit and the list's submit check every row, and
 * the summary label totals people, days and hours.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtabm.example.VaBaseData;

/** The batch vacation bill: adding people through the pop-up, modifying a row, save and submit, close, mobile. */
public class BatchVaApplyBillTest {

    private VaBaseData data;
    /**
     * Attendance-file version ids of two more people in the fixture's organization; the assertions
     * show 1 and 5 annual days available to them.
     */
    private long wangWu;
    private long zhaoLiu;
    private AbstractFormView bill;

    @Before
    public void openBill() {
        data = VaBaseData.create(LocalDate.of(2026, 3, 2));
        wangWu = data.addPerson("E003", "王五", data.org, 1)[2];
        zhaoLiu = data.addPerson("E004", "赵六", data.org, 5)[2];
        // A fifth person belongs to a second organization that the clerk also has rights on, but
        // that person's file is never offered in the pick tests.
        long otherOrg = VaBaseData.save("bos_org", "number", "ORG02", "name", "销售部").getLong("id");
        data.addPerson("E005", "孙七", otherOrg, 5);
        VaBaseData.save("perm_userorg", "user", data.clerk, "org", otherOrg);
        RequestContext.get().setCurrUserId(data.clerk);
        bill = open("wtabm_batchvaapply", null);
    }

    private static AbstractFormView open(String formId, Object pk) {
        // A null pk opens a new bill through BillShowParameter; any pk opens that stored bill
        // through MobileBillShowParameter.
        BillShowParameter parameter = pk == null ? new BillShowParameter() : new MobileBillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return SessionManager.showForm(parameter);
    }

    private static AbstractFormView lastShown(AbstractFormView view) {
        // Returns the view of the form the given view showed most recently.
        return SessionManager.getView(view.getShownForms().get(view.getShownForms().size() - 1).getPageId());
    }

    private static String lastTip(AbstractFormView view) {
        List<String> tips = view.getNotifications();
        // Returns the newest notification, or null when none was shown.
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    private static void range(AbstractFormView page, String start, String end) {
        // Sends a range change with full-day method 1 at both ends; the date strings are placed in
        // the JSON as given.
        page.customEvent("wtctimerange", "rangeChange", "{\"date\":[\"" + start + "\",\"" + end + "\"],\"startMethod\":1,\"endMethod\":1}");
    }

    /** Picks the files in the pop-up's F7 and returns how many files it offered. */
    private static int pick(AbstractFormView page, Object... versions) {
        // Each call opens the F7 again, so the count shows what is still on offer.
        page.invokeOperation("addentry");
        ListView picker = (ListView) lastShown(page);
        int offered = picker.getRows().size();
        picker.select(versions);
        picker.returnSelected();
        return offered;
    }

    /**
     * Adds the given versions as annual leave over the range and presses OK. It returns the pop-up
     * so callers can read its tip or whether it closed.
     */
    private AbstractFormView addPeople(String start, String end, Object... versions) {
        bill.invokeOperation("addentry");
        AbstractFormView page = lastShown(bill);
        pick(page, versions);
        page.getModel().setValue("vacationtype", data.annualLeave);
        range(page, start, end);
        page.click("btnok");
        return page;
    }

    /**
     * Sets both organizations, adds the three people of the fixture's organization for one day,
     * 03-02, and saves; one day each passes every quota.
     */
    private AbstractFormView savedBill() {
        bill.getModel().setValue("adminorg", data.org);
        bill.getModel().setValue("org", data.org);
        addPeople("2026-03-02", "2026-03-02", data.attFileVersion, wangWu, zhaoLiu);
        bill.invokeOperation("save");
        return bill;
    }

    private List<DynamicObject> rows(AbstractFormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    /**
     * Returns the summary label's text from its control state.
     */
    private static String summary(AbstractFormView view) {
        return (String) view.getControlState("vainfosummary").get("text");
    }

    @Test
    public void addingPeopleChecksEachAndReportsThoseThatFail() {
        // Without an admin organization, the pop-up does not open.
        bill.invokeOperation("addentry");
        assertEquals("请先选择行政组织。", lastTip(bill));
        assertTrue(bill.getShownForms().isEmpty());

        bill.getModel().setValue("adminorg", data.org);
        bill.getModel().setValue("org", data.org);
        bill.invokeOperation("addentry");
        AbstractFormView page = lastShown(bill);
        // Three files are offered at first; after two are picked, only one is left.
        assertEquals(3, pick(page, data.attFileVersion, wangWu));
        assertEquals(1, pick(page, zhaoLiu));
        page.getModel().setValue("vacationtype", data.annualLeave);
        // Two days pass for two people but exceed wangWu's single day, so one of three fails.
        range(page, "2026-03-02", "2026-03-03");
        page.click("btnok");

        assertTrue(page.isClosed());
        AbstractFormView result = lastShown(bill);
        assertEquals("共3条，成功2条，失败1条", result.getFormShowParameter().getCaption());
        assertEquals("王五：“年假”额度不足：可用1天，本次申请2天。", rows(result).get(0).getString("message"));
        // The passing rows are held back until the result page closes.
        assertTrue(rows(bill).isEmpty());
        result.close();
        assertEquals(2, rows(bill).size());
        assertEquals("张三", rows(bill).get(0).getString("personid.name"));
        assertEquals("赵六", rows(bill).get(1).getString("personid.name"));
        assertEquals(0, new BigDecimal(2).compareTo(rows(bill).get(1).getBigDecimal("applytime")));
        assertEquals("年假", rows(bill).get(1).getString("vacationtypelist"));
        // Two people at two days each make 4 days, and at 8 hours a day, 32 hours.
        assertEquals("共2人休假，合计4天（32小时）", summary(bill));
    }

    @Test
    public void aModifiedRowReplacesTheOneItCameFrom() {
        bill.getModel().setValue("adminorg", data.org);
        bill.getModel().setValue("org", data.org);
        addPeople("2026-03-02", "2026-03-03", data.attFileVersion, zhaoLiu);
        // zhaoLiu's row id is kept to show that modifying replaces the row in place.
        long rowId = rows(bill).get(1).getLong("id");
        ((EntryGrid) bill.getControl("entryentity")).selectRows(1);
        bill.invokeOperation("modifyentry");
        AbstractFormView page = lastShown(bill);
        // applytimetxt opens with the row's range and day count and follows each range change.
        assertEquals("2026-03-02 至 2026-03-03，共2天", page.getModel().getValue("applytimetxt"));
        range(page, "2026-03-04", "2026-03-06");
        assertEquals("2026-03-04 至 2026-03-06，共3天", page.getModel().getValue("applytimetxt"));
        page.click("btnok");

        assertTrue(page.isClosed());
        assertEquals(2, rows(bill).size());
        DynamicObject row = rows(bill).get(1);
        // The row keeps its id and person, and takes the new start day(2), three days and a new
        // sub-row.
        assertEquals(rowId, row.getLong("id"));
        assertEquals("赵六", row.getString("personid.name"));
        assertEquals(data.day(2), row.getDate("startdate"));
        assertEquals(0, new BigDecimal(3).compareTo(row.getBigDecimal("applytime")));
        assertEquals("2026-03-04", row.getDynamicObjectCollection("subentryentity").get(0).getString("entrystarttimetext"));
        assertEquals(data.day(0), rows(bill).get(0).getDate("startdate"));
        // 2 days on the first row plus 3 make 5 days, or 40 hours.
        assertEquals("共2人休假，合计5天（40小时）", summary(bill));

        // zhaoLiu now has rows of 3 and 2 days. Changing the 3-day row to 03-03 to 03-06 counts
        // its four new days plus the other two, 6 against 5; its old three days are left out.
        addPeople("2026-03-09", "2026-03-10", zhaoLiu);
        ((EntryGrid) bill.getControl("entryentity")).selectRows(1);
        bill.invokeOperation("modifyentry");
        page = lastShown(bill);
        range(page, "2026-03-03", "2026-03-06");
        page.click("btnok");
        assertEquals("赵六：“年假”额度不足：可用5天，本次申请6天。", lastTip(page));
    }

    @Test
    public void saveAndSubmitCheckEveryRow() {
        // Saving an empty bill is refused before any row is checked.
        bill.invokeOperation("save");
        assertEquals("请添加休假人员。", lastTip(bill));
        savedBill();
        long billId = bill.getModel().getDataEntity().getLong("id");
        // The saved bill receives the first batch bill number.
        assertEquals("BVA000001", DataStore.loadSingle("wtabm_batchvaapply", billId).getString("billno"));

        // A stored bill in status B for zhaoLiu's file on 03-02 overlaps the row already on this
        // bill.
        DynamicObject other = VaBaseData.save("wtabm_vaapply", "billno", "VA-OLD", "billstatus", "B", "attfile",
            DataStore.loadSingle("wtp_attfilebase", zhaoLiu).getLong("boid"));
        DynamicObject detail = other.getDynamicObjectCollection("entryentity").addNew();
        detail.set("entrystartdate", data.day(0));
        detail.set("entryenddate", data.day(0));
        DataStore.save(other);
        // wangWu's one annual day is used on 03-02, so a second one is refused; as personal leave
        // with a reason, it passes.
        AbstractFormView page = addPeople("2026-03-03", "2026-03-03", wangWu);
        assertEquals("王五：“年假”额度不足：可用1天，本次申请2天。", lastTip(page));
        page.getModel().setValue("vacationtype", data.personalLeave);
        page.getModel().setValue("reasontext", "家事");
        range(page, "2026-03-03", "2026-03-03");
        page.click("btnok");
        // Three people over four rows: one day each, plus wangWu's second day.
        assertEquals("共3人休假，合计4天（32小时）", summary(bill));
        ((EntryGrid) bill.getControl("entryentity")).selectRows(3);
        // With the fourth row selected, switching entryvacationtype back to annual leave brings
        // back wangWu's quota failure on submit.
        bill.getModel().setValue("entryvacationtype", data.annualLeave, 0);
        bill.invokeOperation("submit");
        AbstractFormView result = lastShown(bill);
        assertEquals("共4条，成功2条，失败2条", result.getFormShowParameter().getCaption());
        assertEquals("赵六：休假时间与单据VA-OLD的休假时间重叠。", rows(result).get(0).getString("message"));
        assertEquals("王五：“年假”额度不足：可用1天，本次申请2天。", rows(result).get(1).getString("message"));
        // After failures, the bill stays in status A.
        assertEquals("A", DataStore.loadSingle("wtabm_batchvaapply", billId).getString("billstatus"));

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("wtabm_batchvaapply");
        ListView list = (ListView) SessionManager.showForm(parameter);
        list.select(billId);
        // Submitting from the list works on the stored bill, which holds three rows, so only the
        // overlap fails there.
        list.invokeOperation("submit");
        assertEquals("赵六：休假时间与单据VA-OLD的休假时间重叠。", rows(lastShown(list)).get(0).getString("message"));
        assertEquals("共3条，成功2条，失败1条", lastShown(list).getFormShowParameter().getCaption());

        DynamicObject quota = DataStore.load("wtp_quotadetail", new QFilter("attfile", "=",
            DataStore.loadSingle("wtp_attfilebase", wangWu).getLong("boid")))[0];
        // One day of overdraft lets wangWu's two annual days pass, so 3 of 4 rows succeed.
        quota.set("canbeodvalue", BigDecimal.ONE);
        DataStore.save(quota);
        bill.invokeOperation("submit");
        assertEquals("共4条，成功3条，失败1条", lastShown(bill).getFormShowParameter().getCaption());
    }

    @Test
    public void closingAsksToSaveOnlyWhenARealFieldChanged() {
        long billId = savedBill().getModel().getDataEntity().getLong("id");
        AbstractFormView opened = open("wtabm_batchvaapply", billId);
        // A change to entryreason on a row does not trigger the unsaved-changes question on close.
        opened.getModel().setValue("entryreason", "调休", 0);
        opened.close();
        assertNull(opened.getConfirm());
        assertTrue(opened.isClosed());

        opened = open("wtabm_batchvaapply", billId);
        // A change to desc does trigger it, and answering Yes closes without saving.
        opened.getModel().setValue("desc", "三月安排");
        opened.close();
        assertEquals("检测到您有更改内容，是否不保存直接退出？", opened.getConfirm().getMessage());
        opened.answerConfirm(MessageBoxResult.Yes);
        assertTrue(opened.isClosed());
    }

    @Test
    public void mobileShowsTheSummaryAndASearchableListOfRows() {
        long billId = savedBill().getModel().getDataEntity().getLong("id");
        // The mobile bill shows the same kind of summary: three people at one day each, 3 days and
        // 24 hours.
        AbstractFormView mobile = open("wtabm_batchvaapplymob", billId);
        assertEquals("共3人休假，合计3天（24小时）", summary(mobile));
        assertEquals(Boolean.FALSE, mobile.getVisible("flexchangetype"));
        // The search image opens a list of the bill's rows.
        mobile.click("searchimage");
        AbstractFormView list = lastShown(mobile);
        assertEquals(3, rows(list).size());
        assertEquals(data.day(0), rows(list).get(0).getDate("startdate"));

        MobileSearch search = list.getControl("mobilesearchap");
        // A name fragment matches one row; E00 matches the two added people numbered E003 and
        // E004; text that matches nothing empties the list and shows flexpanelap1.
        search.search("赵");
        assertEquals(1, rows(list).size());
        assertEquals("赵六", rows(list).get(0).getString("personid.name"));
        assertEquals(Boolean.FALSE, list.getVisible("flexpanelap1"));
        search.search("E00");
        assertEquals(2, rows(list).size());
        search.search("钱");
        assertTrue(rows(list).isEmpty());
        assertEquals(Boolean.TRUE, list.getVisible("flexpanelap1"));
        // Cancelling the search closes only the list page.
        search.cancel();
        assertTrue(list.isClosed());
        assertFalse(mobile.isClosed());
    }

    @Test
    public void aSinglePersonThatFailsKeepsThePopUpOpenWithTheReason() {
        bill.getModel().setValue("adminorg", data.org);
        bill.getModel().setValue("org", data.org);
        // With one version picked, a failure is reported on the pop-up itself, with no result
        // page.
        addPeople("2026-03-02", "2026-03-03", data.attFileVersion);
        AbstractFormView page = addPeople("2026-03-03", "2026-03-04", data.attFileVersion);
        // 03-03 overlaps the first row's 03-02 to 03-03.
        assertEquals("张三：休假时间与本单第1行的休假时间重叠。", lastTip(page));
        assertFalse(page.isClosed());

        page.getModel().setValue("vacationtype", data.personalLeave);
        range(page, "2026-03-05", "2026-03-05");
        page.click("btnok");
        // Personal leave needs a reason. Once it is given, OK closes the pop-up and the one-day
        // row is stored as 8 hours.
        assertEquals("张三：请按要求填写“休假原因”。", lastTip(page));
        page.getModel().setValue("reasontext", "家事");
        page.click("btnok");
        assertTrue(page.isClosed());
        assertEquals(2, rows(bill).size());
        assertEquals("事假", rows(bill).get(1).getString("vacationtypelist"));
        assertEquals(0, new BigDecimal(8).compareTo(rows(bill).get(1).getBigDecimal("applytime")));
    }
}
