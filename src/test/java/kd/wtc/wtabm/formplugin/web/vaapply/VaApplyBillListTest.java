/*
 * Drives the vacation bill list pages and the vacation-type picker on fresh base data made before
 * each test, with day(n) counting n days from 2026-03-02. The bill helper stores each bill
 * directly. A change bill keeps its parent's originalid and sets ishavechange on the parent, so a
 * list shows only the newest bill of each chain. Each test opens a list through SessionManager,
 * selects rows or searches, runs operations, and then checks rows, the last tip and the forms
 * shown. The picker test registers a quota-name extension, which is removed again after every
 * test.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.sdk.wtc.wtabm.business.quota.VaTypeQuotaExpService;
import kd.wtc.wtabm.example.VaBaseData;
import kd.wtc.wtabm.example.VaPages;

/** The vacation bill lists and the vacation-type picker list. */
public class VaApplyBillListTest {

    /**
     * Rebuilt by makeData before every test, so bills saved in one test never reach another.
     */
    private VaBaseData data;

    @Before
    public void makeData() {
        // The base date anchors every day(n) call: day(3) is 2026-03-05, which is why the bill
        // starting on day 3 shows startdatestr "2026-03-05".
        data = VaBaseData.create(LocalDate.of(2026, 3, 2));
    }

    @After
    public void removeExtensions() {
        // Removes the VaTypeQuotaExpService extension registered in the picker test; otherwise
        // later pickers would keep showing the renamed type.
        HRPlugInProxyFactory.unregisterAll();
    }

    /**
     * Saves a bill with one annual-leave entry covering startDay to endDay, given as offsets from
     * the base date. A parentId of 0 makes an original bill; any other value makes a change of
     * that bill.
     */
    private DynamicObject bill(String applyType, String status, int startDay, int endDay, long parentId) {
        DynamicObject parent = parentId == 0 ? null : DataStore.loadSingle("wtabm_vaapply", parentId);
        // The bill is saved once here so it has a primary key; the originalid and the entry row
        // are set afterwards and stored by the second save.
        DynamicObject bill = VaBaseData.save("wtabm_vaapply", "applytyperadio", applyType, "billstatus", status, "attfile", data.attFile,
            "personid", data.person, "ischange", parentId != 0, "parentid", parentId,
            "originalid", parent == null ? 0L : parent.getLong("originalid"), "startdate", data.day(startDay), "enddate", data.day(endDay));
        // An original points originalid at itself, and each change copies its parent's value, so a
        // whole chain shares one originalid.
        if (parent == null) {
            bill.set("originalid", bill.getPkValue());
        } else {
            // Flagging the parent is what hides it from the lists; deleting the change later makes
            // the parent appear again.
            parent.set("ishavechange", true);
            DataStore.save(parent);
        }
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("entryvacationtype", data.annualLeave);
        row.set("entrystartdate", data.day(startDay));
        row.set("entryenddate", data.day(endDay));
        row.set("entrystartmethod", "1");
        row.set("entryendmethod", "1");
        row.set("entryunit", "A");
        // The day count is inclusive, so days 0 to 1 give 2.
        row.set("entryvatimeday", endDay - startDay + 1);
        DataStore.save(bill);
        return bill;
    }

    /**
     * SessionManager returns the view for the shown parameter; the cast holds because a
     * ListShowParameter is passed.
     */
    private static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (ListView) SessionManager.showForm(parameter);
    }

    /**
     * Builds the search map the lists read: one field name, vadate, paired with a start and an end
     * date string. Both lists are mutable copies.
     */
    private static Map<String, List<Object>> dateFilter(String start, String end) {
        Map<String, List<Object>> filter = new HashMap<>();
        filter.put("FieldName", new ArrayList<>(Arrays.asList("vadate")));
        filter.put("Value", new ArrayList<>(Arrays.asList(start, end)));
        return filter;
    }

    /**
     * Three bills but two rows: the original is replaced by its change. The later bill sorts
     * first, and only the change row carries the expand text in its edit column.
     */
    @Test
    public void listShowsTheLatestVersionsNewestFirstAndFiltersByDate() {
        DynamicObject original = bill("0", "C", 0, 1, 0);
        DynamicObject change = bill("0", "A", 0, 0, original.getLong("id"));
        DynamicObject later = bill("0", "A", 3, 4, 0);
        ListView list = openList("wtabm_vaapplyself");
        assertEquals(2, list.getRows().size());
        assertEquals(later.getPkValue(), list.getRows().get(0).getPkValue());
        assertEquals("展开", list.getRows().get(1).getString("edit"));
        assertEquals("", list.getRows().get(0).getString("edit"));
        assertEquals("2026-03-05", list.getRows().get(0).getString("startdatestr"));

        // Days 0 to 1 match the change (day 0) but not the later bill (days 3 to 4).
        list.search(null, dateFilter("2026-03-02", "2026-03-03"));
        assertEquals(1, list.getRows().size());
        assertEquals(change.getPkValue(), list.getRows().get(0).getPkValue());

        // With the ABS parameter limiting searches to 7 days, a 10-day range (03-01 to 03-10) is
        // rejected with a tip.
        VaBaseData.save("wtbs_sysparam", "billtype", "ABS", "rangeunit", "day", "range", 7);
        list.search(null, dateFilter("2026-03-01", "2026-03-10"));
        assertEquals("最大可查询日期范围为7日。", VaPages.lastTip(list));
        // The first entry is shortened to day 7 and a second entry is added on day 9. Day 8
        // (2026-03-10) then lies inside the bill's 7-to-9 span but in no entry, and the one-day
        // search finds nothing.
        DynamicObject gap = bill("0", "A", 7, 9, 0);
        gap.getDynamicObjectCollection("entryentity").get(0).set("entryenddate", data.day(7));
        DynamicObject lastRow = gap.getDynamicObjectCollection("entryentity").addNew();
        lastRow.set("entrystartdate", data.day(9));
        lastRow.set("entryenddate", data.day(9));
        DataStore.save(gap);
        list.search(null, dateFilter("2026-03-10", "2026-03-10"));
        assertEquals(0, list.getRows().size());

        // Expanding a change opens the history list filtered to every bill of its chain, newest
        // first.
        list.clickHyperLink("edit", change.getPkValue());
        ListShowParameter history = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("wtabm_vaupdate", history.getBillFormId());
        assertEquals("休假变更历史", history.getCaption());
        assertEquals("id in [" + change.getPkValue() + ", " + original.getPkValue() + "]",
            history.getListFilterParameter().getFilter().toString());
    }

    /**
     * The stranger's bill belongs to another organisation and another person and is counted in
     * neither list. The clerk's list sorts the Thursday bill first, a one-day search on 2026-03-04
     * (day 2) keeps only the Wednesday bill, and a null filter restores both.
     */
    @Test
    public void eachListShowsItsUsersBillsAndSearchesWholeDays() {
        DynamicObject wednesday = bill("1", "A", 2, 2, 0);
        DynamicObject thursday = bill("1", "A", 3, 3, 0);
        long otherOrg = VaBaseData.save("bos_org", "number", "ORG02").getLong("id");
        long[] stranger = data.addPerson("E003", "王五", otherOrg, 5);
        DynamicObject strangers = bill("1", "A", 2, 2, 0);
        strangers.set("personid", stranger[0]);
        strangers.set("attfile", stranger[1]);
        DataStore.save(strangers);
        assertEquals(2, openList("wtabm_vaapplyself").getRows().size());

        RequestContext.get().setCurrUserId(data.clerk);
        ListView others = openList("wtabm_vaapply");
        assertEquals(thursday.getPkValue(), others.getRows().get(0).getPkValue());
        assertEquals(2, others.getRows().size());
        others.search(null, dateFilter("2026-03-04", "2026-03-04"));
        assertEquals(wednesday.getPkValue(), others.getRows().get(0).getPkValue());
        assertEquals(1, others.getRows().size());
        others.search(null, null);
        assertEquals(2, others.getRows().size());
    }

    /**
     * Only a saved bill (status A) can be deleted; a submitted one (B) is refused. After the
     * change is deleted, its parent shows again as the second row and can be changed once more.
     */
    @Test
    public void deleteTakesOnlySavedBillsAndFreesTheParentOfADeletedChange() {
        DynamicObject original = bill("0", "C", 0, 1, 0);
        DynamicObject change = bill("0", "A", 0, 0, original.getLong("id"));
        DynamicObject submitted = bill("0", "B", 3, 3, 0);
        ListView list = openList("wtabm_vaapplyself");
        list.select(submitted.getPkValue());
        assertFalse(list.invokeOperation("delete").isSuccess());
        assertEquals("单据状态为B，不能执行该操作。", VaPages.lastTip(list));
        list.select(change.getPkValue());
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertNull(DataStore.loadSingle("wtabm_vaapply", change.getPkValue()));
        assertEquals(original.getPkValue(), list.getRows().get(1).getPkValue());
        list.select(original.getPkValue());
        list.invokeOperation("update");
        assertEquals("wtabm_vaupdateself", list.getShownForms().get(0).getFormId());
    }

    @Test
    public void listOperationsCheckTheSelection() {
        DynamicObject original = bill("0", "C", 0, 1, 0);
        DynamicObject change = bill("0", "A", 0, 0, original.getLong("id"));
        DynamicObject draft = bill("0", "A", 3, 3, 0);
        DynamicObject batch = bill("2", "C", 4, 4, 0);
        ListView list = openList("wtabm_vaapplyself");
        list.select(change.getPkValue(), draft.getPkValue());
        list.invokeOperation("viewflowchart");
        assertEquals("请选择一行数据，您当前选择了[2]行。", VaPages.lastTip(list));
        list.invokeOperation("submit");
        assertEquals("原单与变更单请分开提交。", VaPages.lastTip(list));
        list.select(batch.getPkValue());
        list.invokeOperation("viewflowchart");
        assertEquals("批量单据不支持查看流程图。", VaPages.lastTip(list));
        list.invokeOperation("update");
        assertEquals("批量单据不支持在此变更。", VaPages.lastTip(list));
        list.select(draft.getPkValue());
        list.invokeOperation("update");
        assertEquals("只允许变更审批通过的单据。", VaPages.lastTip(list));

        DynamicObject audited = bill("1", "C", 5, 5, 0);
        RequestContext.get().setCurrUserId(data.clerk);
        ListView others = openList("wtabm_vaapply");
        others.select(audited.getPkValue());
        others.invokeOperation("update");
        // The change form is the last one shown, because earlier clicks may already have opened
        // forms from this list.
        FormShowParameter changeForm = others.getShownForms().get(others.getShownForms().size() - 1);
        assertEquals("wtabm_vaupdate", changeForm.getFormId());
        assertEquals(audited.getPkValue(), changeForm.getCustomParam("parentid"));
        // Once the current user is the bill's own person, the for-others list refuses to change
        // the bill.
        RequestContext.get().setCurrUserId(data.person);
        others.invokeOperation("update");
        assertEquals("不可在为他人申请页面变更本人申请的单据。", VaPages.lastTip(others));
        DynamicObject byClerk = bill("1", "C", 7, 7, 0);
        ListView own = openList("wtabm_vaapplyself");
        own.select(byClerk.getPkValue());
        own.invokeOperation("update");
        assertEquals("wtabm_vaupdateself", VaPages.lastShown(own).getFormId());
    }

    /**
     * The page is opened before the list submits the draft, yet its own submiteffect and delete
     * are refused afterwards because the stored status is now B. A second submit and a delete from
     * the list are refused as well.
     */
    @Test
    public void submitOnTheListsTakesTheBillsInTurn() {
        RequestContext.get().setCurrUserId(data.clerk);
        DynamicObject draft = bill("1", "A", 0, 0, 0);
        AbstractFormView page = VaPages.openBill("wtabm_vaapply", draft.getPkValue());
        ListView list = openList("wtabm_vaapply");
        list.select(draft.getPkValue());
        list.invokeOperation("submit");
        assertEquals("提交成功。", VaPages.lastTip(list));
        assertFalse(page.invokeOperation("submiteffect").isSuccess());
        assertFalse(page.invokeOperation("delete").isSuccess());
        assertEquals("单据状态为B，不能执行该操作。", VaPages.lastTip(page));
        assertEquals("B", DataStore.loadSingle("wtabm_vaapply", draft.getPkValue()).getString("billstatus"));
        list.select(draft.getPkValue());
        list.invokeOperation("submit");
        assertEquals("只有暂存或待重新提交的单据才能提交。", VaPages.lastTip(list));
        list.invokeOperation("delete");
        assertEquals("单据状态为B，不能执行该操作。", VaPages.lastTip(list));

        RequestContext.get().setCurrUserId(data.person);
        // Each new bill takes 2 days (7 to 8 and 9 to 10). Submitted in order, the first goes
        // through and stays B. The second is then checked against the 1 day left and stays A,
        // while the operation as a whole reports failure.
        DynamicObject first = bill("0", "A", 7, 8, 0);
        DynamicObject second = bill("0", "A", 9, 10, 0);
        ListView self = openList("wtabm_vaapplyself");
        self.select(first.getPkValue(), second.getPkValue());
        assertFalse(self.invokeOperation("submit").isSuccess());
        assertEquals("“年假”额度不足：可用1天，本次申请2天。", VaPages.lastTip(self));
        assertEquals("B", DataStore.loadSingle("wtabm_vaapply", first.getPkValue()).getString("billstatus"));
        assertEquals("A", DataStore.loadSingle("wtabm_vaapply", second.getPkValue()).getString("billstatus"));
    }

    @Test
    public void exportPutsEachChangeBillBeforeItsChain() {
        DynamicObject original = bill("0", "C", 0, 1, 0);
        DynamicObject first = bill("0", "C", 0, 0, original.getLong("id"));
        DynamicObject second = bill("0", "C", 1, 1, first.getLong("id"));
        DynamicObject third = bill("0", "A", 2, 2, second.getLong("id"));
        DynamicObject[] rows = openList("wtabm_vaapplyself").export();
        assertEquals(4, rows.length);
        assertEquals(third.getPkValue(), rows[0].getPkValue());
        assertEquals("第3次变更", rows[0].getString("changenum"));
        assertEquals("第2次变更", rows[1].getString("changenum"));
        assertEquals(first.getPkValue(), rows[2].getPkValue());
        assertEquals("第1次变更", rows[2].getString("changenum"));
        assertEquals("原单", rows[3].getString("changenum"));
        DynamicObject row = rows[3].getDynamicObjectCollection("entryentity").get(0);
        assertEquals("2026-03-03", row.getString("entryendtimetext"));
        assertEquals("2.00", row.getBigDecimal("entryapplytime").toPlainString());
    }

    @Test
    public void typePickerShowsTheQuotaAfterTheNameOrTheExtensionsName() {
        AbstractFormView bill = VaPages.openBill("wtabm_vaapplyself", null);
        bill.getModel().setValue("org", data.org);
        bill.getModel().setValue("attfile", data.attFile);
        bill.invokeOperation("opaddnewpage");
        AbstractFormView page = VaPages.lastOpened(bill);
        ((BasedataEdit) page.getControl("vacationtype")).click();
        ListView picker = (ListView) VaPages.lastOpened(page);
        assertEquals("年假（剩余4天）", picker.getFormattedRows().get(0).get("name"));
        assertEquals("事假", picker.getFormattedRows().get(1).get("name"));

        // The extension builds the whole display name from the quota string the event supplies, so
        // the refreshed first row carries its name with the same suffix. The rows stay ordered by
        // ascending number.
        HRPlugInProxyFactory.register("kd.sdk.wtc.wtabm.business.quota.VaTypeQuotaExpService",
            (VaTypeQuotaExpService) event -> event.setVaTypeName("带薪年假" + event.getQuotaStr()));
        picker.refresh();
        assertEquals("带薪年假（剩余4天）", picker.getFormattedRows().get(0).get("name"));
        assertTrue(picker.getRows().get(0).getString("number").compareTo(picker.getRows().get(1).getString("number")) < 0);
    }
}
