/*
 * Drives the change bill of a batch vacation bill through session form views and checks the model,
 * the control states and the stored records. The setup builds an audited batch bill for two
 * people. Each test opens a change form with that bill's id as its parent, or with an earlier
 * change's id to extend the chain. The helpers share the setup's base data and bill id. Pages are
 * reached through lastShown, which takes the newest form a view has shown, so each lookup must
 * directly follow the action that opened that page. Some tests also check single vacation bills
 * against the audited batch bill's days.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.wtc.wtabm.example.VaBaseData;
import kd.wtc.wtabm.example.VaPages;

/** The change bill of an audited batch vacation bill: cancel and restore rows, invalidate all, per-row checks on save and submit, its history. */
public class BatchVaApplyBillUpdateTest {

    /**
     * Base data rebuilt before each test; its org, clerk, leave type and file versions feed every
     * helper.
     */
    private VaBaseData data;
    /**
     * Element 2 of the array addPerson returns, used as a file-version id: newBill picks it beside
     * attFileVersion, and it is later loaded from wtp_attfilebase.
     */
    private long zhaoLiu;
    /**
     * Id of the audited batch bill that the change forms open as their parent.
     */
    private long billId;

    @Before
    public void auditedBill() {
        data = VaBaseData.create(LocalDate.of(2026, 3, 2));
        zhaoLiu = data.addPerson("E004", "赵六", data.org, 5)[2];
        // The current user is set before any bill is opened, so the submit and audit below run as
        // the clerk.
        RequestContext.get().setCurrUserId(data.clerk);
        AbstractFormView bill = newBill("2026-03-02", data.attFileVersion, zhaoLiu);
        bill.invokeOperation("submit");
        bill.invokeOperation("audit");
        billId = bill.getModel().getDataEntity().getLong("id");
        // Status C is checked here, so every test starts from an audited parent; later asserts
        // expect A after save and B after submit.
        assertEquals("C", DataStore.loadSingle("wtabm_batchvaapply", billId).getString("billstatus"));
    }

    /** A new batch bill with annual leave from 2 March to the end day for the people of the file versions. */
    private AbstractFormView newBill(String end, Object... versions) {
        AbstractFormView bill = open("wtabm_batchvaapply", null);
        bill.getModel().setValue("adminorg", data.org);
        bill.getModel().setValue("org", data.org);
        // addentry on the bill opens an entry page, and addentry on that page opens a list of file
        // versions; each lastShown call picks the page just opened.
        bill.invokeOperation("addentry");
        AbstractFormView page = lastShown(bill);
        page.invokeOperation("addentry");
        ListView picker = (ListView) lastShown(page);
        // Each selected version becomes one person on the entry page, so the setup bill gets two
        // rows.
        picker.select(versions);
        picker.returnSelected();
        page.getModel().setValue("vacationtype", data.annualLeave);
        range(page, end);
        // Confirming writes the rows back to the bill; the bill is returned unsaved, so callers
        // choose save or submit.
        page.click("btnok");
        return bill;
    }

    private static void range(AbstractFormView page, String end) {
        // Sends the time-range control's change event as JSON, with the start fixed at the first
        // leave day and both methods 1; a same-day end gives each person 1 day, which the
        // summaries count as 8 hours.
        page.customEvent("wtctimerange", "rangeChange", "{\"date\":[\"2026-03-02\",\"" + end + "\"],\"startMethod\":1,\"endMethod\":1}");
    }

    private static AbstractFormView open(String formId, Object parentId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        // The id travels as custom parameter parentid; for the change form it is the bill being
        // changed, and null opens a new bill.
        parameter.setCustomParam("parentid", parentId);
        return SessionManager.showForm(parameter);
    }

    private static AbstractFormView lastShown(AbstractFormView view) {
        // Takes the last entry of the view's shown forms; if the view has shown none, index -1
        // throws.
        return SessionManager.getView(view.getShownForms().get(view.getShownForms().size() - 1).getPageId());
    }

    /** The row actions shown on each row. */
    @SuppressWarnings("unchecked")
    private static List<String> actions(AbstractFormView view) {
        List<String> shown = new ArrayList<>();
        // The operation column's control state keeps one list of items per grid row, in grid
        // order.
        for (List<OperationColItem> row : (List<List<OperationColItem>>) view.getControlState("operationcolumnap").get("rows")) {
            StringBuilder items = new StringBuilder();
            // Only visible items count, joined by single spaces, so a row offering only restore
            // reads as uncancelentry.
            row.stream().filter(OperationColItem::isVisible).forEach(item -> items.append(item.getOperationKey()).append(' '));
            shown.add(items.toString().trim());
        }
        return shown;
    }

    private static List<DynamicObject> rows(AbstractFormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    private static String summary(AbstractFormView view) {
        return (String) view.getControlState("vainfosummary").get("text");
    }

    private static List<Object> history(AbstractFormView change) {
        List<Object> shown = new ArrayList<>();
        // Reads the list last shown by the change view, so it must be called right after opening
        // or submitting, while the history list is the newest form.
        for (Map<String, Object> row : ((ListView) lastShown(change)).getFormattedRows()) {
            shown.add(row.get("changeinfo") + " " + row.get("billno"));
        }
        return shown;
    }

    @Test
    public void aRowIsCancelledAndRestoredWithTheActionsToMatch() {
        AbstractFormView change = open("wtabm_batchvaupdate", billId);
        List<DynamicObject> parentRows = DataStore.loadSingle("wtabm_batchvaapply", billId).getDynamicObjectCollection("entryentity");
        // Row 1 of the change points through entryparent to row 1 of the stored parent, so rows
        // are copied in order.
        assertEquals(parentRows.get(1).getPkValue(), rows(change).get(1).get("entryparent"));
        assertEquals("[modifyentrychange cancelentry, modifyentrychange cancelentry]", actions(change).toString());
        // The summary reads 2 people and 2 days, which at 8 hours a day gives 16 hours.
        assertEquals("共2人休假，合计2天（16小时）", summary(change));

        ((EntryGrid) change.getControl("entryentity")).selectRows(1);
        // cancelentry acts on the selected row: row 1 becomes no-leave with zero time, offers only
        // restore, and the summary drops to 1 person, 1 day, 8 hours.
        change.invokeOperation("cancelentry");
        assertTrue(rows(change).get(1).getBoolean("isnotleave"));
        assertEquals(0, rows(change).get(1).getBigDecimal("applytime").signum());
        assertEquals("[modifyentrychange cancelentry, uncancelentry]", actions(change).toString());
        assertEquals("共1人休假，合计1天（8小时）", summary(change));

        ((EntryGrid) change.getControl("entryentity")).selectRows(0);
        change.invokeOperation("cancelentry");
        // Cancelling the last row still on leave is refused with a notification that points to
        // invalidating the bill, and the row actions do not change.
        assertEquals("假单调整需至少保留一条数据，若想全部取消休假可选择假单失效。", change.getNotifications().get(0));
        assertEquals("[modifyentrychange cancelentry, uncancelentry]", actions(change).toString());

        ((EntryGrid) change.getControl("entryentity")).selectRows(1);
        // Restoring row 1 brings back its 1 day, its two actions and the full summary.
        change.invokeOperation("uncancelentry");
        assertEquals(1, rows(change).get(1).getBigDecimal("applytime").intValue());
        assertEquals("[modifyentrychange cancelentry, modifyentrychange cancelentry]", actions(change).toString());
        assertEquals("共2人休假，合计2天（16小时）", summary(change));

        // Row 1 is still selected, so it is cancelled again and the change is audited with it
        // cancelled.
        change.invokeOperation("cancelentry");
        change.invokeOperation("submit");
        change.invokeOperation("audit");
        // A second change opened on the audited change's id restores that row and recomputes its
        // time, stored in the first sub-entry as 1 day and 8 hours.
        AbstractFormView second = open("wtabm_batchvaupdate", change.getModel().getDataEntity().getPkValue());
        ((EntryGrid) second.getControl("entryentity")).selectRows(1);
        second.invokeOperation("uncancelentry");
        assertEquals(1, rows(second).get(1).getBigDecimal("applytime").intValue());
        assertEquals("共2人休假，合计2天（16小时）", summary(second));
        assertTrue(second.invokeOperation("submit").isSuccess());
        DynamicObject restoredRow = DataStore.loadSingle("wtabm_batchvaupdate", second.getModel().getDataEntity().getPkValue())
            .getDynamicObjectCollection("entryentity").get(1);
        DynamicObject restored = restoredRow.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(1, restored.getBigDecimal("entryvatimeday").intValue());
        assertEquals(8, restored.getBigDecimal("entryvatimehour").intValue());
        assertEquals(1, restoredRow.getBigDecimal("applytime").intValue());
    }

    @Test
    public void invalidatingTheBillCancelsEveryRowThenSaveAndSubmitKeepIt() {
        AbstractFormView change = open("wtabm_batchvaupdate", billId);
        // changetype 2 invalidates the bill: every row offers only restore and the summary falls
        // to 0 people, 0 days, 0 hours.
        change.getModel().setValue("changetype", "2");
        assertEquals("[uncancelentry, uncancelentry]", actions(change).toString());
        assertEquals("共0人休假，合计0天（0小时）", summary(change));

        change.invokeOperation("save");
        DynamicObject saved = DataStore.loadSingle("wtabm_batchvaupdate", change.getModel().getDataEntity().getPkValue());
        assertEquals("A", saved.getString("billstatus"));
        // The saved change points to the batch bill through parent and carries the change flag;
        // its rows stay stored as no-leave.
        assertEquals(billId, saved.getLong("parent"));
        assertTrue(saved.getBoolean("ischangebill"));
        assertTrue(saved.getDynamicObjectCollection("entryentity").get(0).getBoolean("isnotleave"));
        change.invokeOperation("submit");
        assertEquals("B", DataStore.loadSingle("wtabm_batchvaupdate", saved.getPkValue()).getString("billstatus"));
    }

    @Test
    public void theChainReplacedBillsAndCancelledRowsAreNoOverlap() {
        AbstractFormView change = open("wtabm_batchvaupdate", billId);
        ((EntryGrid) change.getControl("entryentity")).selectRows(1);
        // modifyentrychange on the selected row opens a page for that row's range, here moved to
        // end one day later.
        change.invokeOperation("modifyentrychange");
        AbstractFormView page = lastShown(change);
        range(page, "2026-03-03");
        page.click("btnok");
        assertTrue(page.isClosed());
        change.invokeOperation("submit");
        change.invokeOperation("audit");
        Object changeId = change.getModel().getDataEntity().getPkValue();
        assertEquals("C", DataStore.loadSingle("wtabm_batchvaupdate", changeId).getString("billstatus"));

        // The audited change becomes the parent of a further change that invalidates it.
        AbstractFormView invalid = open("wtabm_batchvaupdate", changeId);
        invalid.getModel().setValue("changetype", "2");
        invalid.invokeOperation("submit");
        invalid.invokeOperation("audit");
        // A new bill for the same person over the same two days saves with status A, so neither
        // the replaced bills nor the rows of the invalidated chain block it as overlap.
        AbstractFormView bill = newBill("2026-03-03", zhaoLiu);
        assertEquals(1, rows(bill).size());
        bill.invokeOperation("save");
        assertEquals("A", DataStore.loadSingle("wtabm_batchvaapply", bill.getModel().getDataEntity().getPkValue()).getString("billstatus"));
    }

    @Test
    public void theAuditedBillHoldsItsDaysAndQuotaAgainstASingleBill() {
        AbstractFormView single = VaPages.openBill("wtabm_vaapply", null);
        single.getModel().setValue("org", data.org);
        // A single bill for the first person's file.
        single.getModel().setValue("attfile", data.attFile);
        single.invokeOperation("opaddnewpage");
        AbstractFormView page = VaPages.chooseType(VaPages.lastOpened(single), data.annualLeave);
        VaPages.range(page, "2026-03-02", "2026-03-02", 1, 1);
        page.click("btnok");
        String billNo = DataStore.loadSingle("wtabm_batchvaapply", billId).getString("billno");
        // A one-day request on the first leave day overlaps the audited batch bill, and the tip
        // names that bill by its number.
        assertEquals("休假时间与单据" + billNo + "的休假时间重叠。", VaPages.lastTip(page));
        VaPages.range(page, "2026-03-03", "2026-03-06", 1, 1);
        page.click("btnok");
        // Four days from the next day are refused by the quota check, which reports 3 days
        // available against 4 requested.
        assertEquals("“年假”额度不足：可用3天，本次申请4天。", VaPages.lastTip(page));
    }

    @Test
    public void saveAndSubmitCheckEachRowAsOnTheBatchBill() {
        AbstractFormView other = VaPages.openBill("wtabm_vaapply", null);
        other.getModel().setValue("org", data.org);
        // The other single bill uses the boid of the second person's file version.
        other.getModel().setValue("attfile", DataStore.loadSingle("wtp_attfilebase", zhaoLiu).getLong("boid"));
        VaPages.addRow(other, data.annualLeave, "2026-03-03", "2026-03-03");
        assertTrue(other.invokeOperation("submit").isSuccess());
        AbstractFormView change = open("wtabm_batchvaupdate", billId);
        ((EntryGrid) change.getControl("entryentity")).selectRows(1);
        // Row 0's end date is set to day(1); submit then checks each row as on the batch bill and
        // opens a result page.
        change.getModel().setValue("entryenddate", data.day(1), 0);
        change.invokeOperation("submit");
        AbstractFormView result = lastShown(change);
        // The result page's caption counts 2 rows, 1 succeeded and 1 failed, and the failure
        // message names the person and the overlapping single bill.
        assertEquals("共2条，成功1条，失败1条", result.getFormShowParameter().getCaption());
        assertEquals("赵六：休假时间与单据VA000001的休假时间重叠。", rows(result).get(0).getString("message"));
        assertEquals(1, DataStore.load("wtabm_batchvaapply").length);
    }

    @Test
    public void theHistoryListsTheOriginalThenEachChangeNewestFirstAndOpensARow() {
        AbstractFormView first = open("wtabm_batchvaupdate", billId);
        // A fresh change shows only the original bill; each submit adds a change entry at the top,
        // so the list runs newest first.
        assertEquals("[原单信息 BVA000001]", history(first).toString());
        first.invokeOperation("submit");
        assertEquals("[第1次变更 BVA000002, 原单信息 BVA000001]", history(first).toString());
        // The second change is opened on the first change's id, which extends the chain to three
        // bill numbers.
        AbstractFormView second = open("wtabm_batchvaupdate", first.getModel().getDataEntity().getPkValue());
        second.invokeOperation("submit");
        ListView list = (ListView) lastShown(second);
        assertEquals("批量休假申请变更记录", list.getFormShowParameter().getCaption());
        assertEquals("[第2次变更 BVA000003, 第1次变更 BVA000002, 原单信息 BVA000001]", history(second).toString());

        // Clicking the number of the bill already open only notifies; the original opens in the
        // batch form and a change in the change form.
        list.clickHyperLink("billno", second.getModel().getDataEntity().getPkValue());
        assertEquals("当前已打开单据BVA000003。", list.getNotifications().get(0));
        list.clickHyperLink("billno", billId);
        AbstractFormView original = lastShown(list);
        assertEquals("wtabm_batchvaapply", original.getFormShowParameter().getFormId());
        assertEquals("BVA000001", original.getModel().getValue("billno"));
        list.clickHyperLink("billno", first.getModel().getDataEntity().getPkValue());
        assertEquals("wtabm_batchvaupdate", lastShown(list).getFormShowParameter().getFormId());
    }
}
