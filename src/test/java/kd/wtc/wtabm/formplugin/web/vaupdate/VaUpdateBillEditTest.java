/*
 * Tests the PC change bill of an audited single vacation bill, opened through the update
 * operation. It covers locking, the copy of data and attachments, switching between leave and no
 * leave, deleting rows under the change rule, saving and submitting with the parent marked, and
 * the change history. newBill builds an unsaved bill for the base person. audited fills the
 * hand-over fields, then submits and audits the bill. openChange invokes update and returns the
 * page it opened, so each change needs an audited bill first.
 */
package kd.wtc.wtabm.formplugin.web.vaupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.wtc.wtabm.example.VaBaseData;
import kd.wtc.wtabm.example.VaPages;

/** The PC change bill of an audited vacation bill: lock and copy, leave or no leave, rows, save and submit, history. */
public class VaUpdateBillEditTest {

    /**
     * Rebuilt before each test.
     */
    private VaBaseData data;

    @Before
    public void makeData() {
        data = VaBaseData.create(LocalDate.of(2026, 3, 2));
    }

    /** A bill of 张三 with annual leave Monday to Tuesday, or lactation leave Wednesday to Thursday. */
    private AbstractFormView newBill(boolean lactation) {
        AbstractFormView bill = VaPages.openBill("wtabm_vaapplyself", null);
        bill.getModel().setValue("org", data.org);
        bill.getModel().setValue("attfile", data.attFile);
        // Annual leave covers the base day and the next through addRow.
        if (!lactation) {
            VaPages.addRow(bill, data.annualLeave, "2026-03-02", "2026-03-03");
            return bill;
        }
        // Lactation leave goes through the entry page: the type is chosen first, then the
        // lactation dates day(2) to day(3), the method and a reason.
        bill.invokeOperation("opaddnewpage");
        AbstractFormView page = VaPages.chooseType(VaPages.lastOpened(bill), data.lactationLeave);
        page.getModel().setValue("lactatstart", data.day(2));
        page.getModel().setValue("lactatend", data.day(3));
        page.getModel().setValue("valactattype", 1L);
        page.getModel().setValue("lactatreasontext", "哺乳");
        page.click("btnok");
        return bill;
    }

    /** The bill handed over to 李四, submitted and audited. */
    private static AbstractFormView audited(AbstractFormView bill) {
        // The hand-over fields are filled so the change copy can be checked for them; a failed
        // submit stops the test here.
        bill.getModel().setValue("isneedhand", true);
        bill.getModel().setValue("handperson", "李四");
        bill.getModel().setValue("handreason", "项目交给李四");
        assertTrue(bill.invokeOperation("submit").isSuccess());
        bill.invokeOperation("audit");
        return bill;
    }

    private static AbstractFormView openChange(AbstractFormView bill) {
        // In the lock test a refused update makes this helper return null.
        bill.invokeOperation("update");
        return VaPages.lastOpened(bill);
    }

    private static long pk(AbstractFormView view) {
        // Casts the key to Long, so a key of another type throws here.
        return (Long) view.getModel().getDataEntity().getPkValue();
    }

    private static DynamicObject row(AbstractFormView view, int index) {
        return view.getModel().getEntryRowEntity("entryentity", index);
    }

    @Test
    public void changeLocksTheBillAndCopiesItsDataAndAttachments() {
        AbstractFormView bill = newBill(true);
        // An attachment entry with only a name is added before audit, so its copy can be checked.
        Map<String, Object> upload = new HashMap<>();
        upload.put("name", "出生证明.jpg");
        ((AttachmentPanel) bill.getControl("attachmentpanel")).getAttachmentData().add(upload);
        long parentId = pk(audited(bill));
        AbstractFormView change = openChange(bill);
        assertEquals("wtabm_vaupdateself", change.getFormShowParameter().getFormId());
        // While the first change is open, a second update is refused, and the tip names the person
        // holding the lock.
        assertNull(openChange(bill));
        assertEquals("该单据正被“张三”锁定，请稍后再试。", VaPages.lastTip(bill));

        DynamicObject copy = change.getModel().getDataEntity();
        // As the first change, the copy points to the audited bill through both parentid and
        // originalid.
        assertEquals(parentId, copy.getLong("parentid"));
        assertEquals(parentId, copy.getLong("originalid"));
        assertEquals("张三", copy.getString("personid.name"));
        assertEquals("李四", copy.getString("handperson"));
        assertEquals(Boolean.TRUE, change.getVisible("handperson"));
        assertEquals(1, copy.getDynamicObjectCollection("entryentity").size());
        assertEquals(row(bill, 0).getLong("id"), row(change, 0).getLong("entryparentid"));
        // The end text equals the lactation end, and two lactation days give 2 detail entries and
        // a summary of 2 hours.
        assertEquals("2026-03-05", row(change, 0).getString("entryendtimetext"));
        assertEquals("哺乳假2小时", change.getControlState("sumstr").get("text"));
        assertEquals(2, row(change, 0).getDynamicObjectCollection("vadetailentry").size());
        // The attachment is copied to the change while the parent keeps its own one.
        assertEquals("出生证明.jpg", AttachmentServiceHelper.getAttachments("wtabm_vaupdateself", copy.getPkValue(), "attachmentpanel")
            .get(0).get("name"));
        assertEquals(1, AttachmentServiceHelper.getAttachments("wtabm_vaapplyself", parentId, "attachmentpanel").size());

        // Closing the change releases the lock, so update works again.
        change.close();
        assertTrue(change.isClosed());
        DynamicObject file = DataStore.loadSingle("wtp_attfile", data.attFile);
        // A new file version is saved and made current on the file; the next change copies that
        // current version while parentid still points to the audited bill.
        file.set("currentversion", VaBaseData.save("wtp_attfilebase", "boid", data.attFile, "attperson", data.person));
        DataStore.save(file);
        copy = openChange(bill).getModel().getDataEntity();
        assertEquals(parentId, copy.getLong("parentid"));
        assertEquals(file.getLong("currentversion.id"), copy.getLong("attfilebasef7.id"));
    }

    @Test
    public void noLeaveZeroesTheRowsAndAdjustRecomputesThemFromTheShifts() {
        AbstractFormView bill = audited(newBill(false));
        // The second leave day's roster is made an unplanned rest day after audit, so the change
        // copy counts the two-day row as 1 day.
        DynamicObject tuesday = DataStore.load("wtp_rosterday", new QFilter("rosterdate", "=", data.day(1)))[0];
        tuesday.set("offnonplan", true);
        tuesday.set("datetype", data.restDay);
        DataStore.save(tuesday);
        AbstractFormView change = openChange(bill);
        assertEquals(0, BigDecimal.ONE.compareTo(row(change, 0).getBigDecimal("entryapplytime")));

        // billstate 2 marks no leave: the row stays but its times drop to zero, and the hand-over
        // fields are hidden.
        change.getModel().setValue("billstate", "2");
        assertTrue(change.getModel().getDataEntity().getBoolean("isnotleave"));
        assertEquals(1, change.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, row(change, 0).getBigDecimal("entryapplytime").signum());
        assertEquals(0, row(change, 0).getBigDecimal("entryvatimeday").signum());
        assertEquals(Boolean.FALSE, change.getVisible("isneedhand"));
        assertEquals(Boolean.FALSE, change.getVisible("handperson"));

        // billstate 1 recomputes the row to 1 day and shows the hand-over person again with its
        // value.
        change.getModel().setValue("billstate", "1");
        assertFalse(change.getModel().getDataEntity().getBoolean("isnotleave"));
        assertEquals(1, change.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, BigDecimal.ONE.compareTo(row(change, 0).getBigDecimal("entryapplytime")));
        assertEquals(Boolean.TRUE, change.getVisible("handperson"));
        assertEquals("李四", change.getModel().getValue("handperson"));

        // A changed lactation bill is stored in wtabm_vaapply under the change's key, with zero
        // hours and days after switching to no leave.
        AbstractFormView lactation = openChange(audited(newBill(true)));
        lactation.getModel().setValue("billstate", "2");
        assertTrue(lactation.invokeOperation("save").isSuccess());
        DynamicObject stored = DataStore.loadSingle("wtabm_vaapply", pk(lactation)).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, stored.getBigDecimal("entryvatimehour").signum());
        assertEquals(0, stored.getBigDecimal("entryvatimeday").signum());
        AbstractFormView again = VaPages.openBill("wtabm_vaapplyself", null);
        again.getModel().setValue("org", data.org);
        again.getModel().setValue("attfile", data.attFile);
        // A new bill for a day the lactation bill covers gets no row while the change is only
        // saved, and gets its row once the change is submitted.
        VaPages.addRow(again, data.annualLeave, "2026-03-04", "2026-03-04");
        assertEquals(0, again.getModel().getEntryRowCount("entryentity"));
        assertTrue(lactation.invokeOperation("submit").isSuccess());
        VaPages.addRow(again, data.annualLeave, "2026-03-04", "2026-03-04");
        assertEquals(1, again.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void deletingARowKeepsOneAndFollowsTheChangeSetting() {
        AbstractFormView bill = newBill(false);
        // A second row adds personal leave from 9:00 to 12:00 with method 4.
        bill.invokeOperation("opaddnewpage");
        AbstractFormView page = VaPages.chooseType(VaPages.lastOpened(bill), data.personalLeave);
        page.getModel().setValue("reasontext", "办事");
        VaPages.range(page, "2026-03-05 09:00", "2026-03-05 12:00", 4, 4);
        page.click("btnok");
        AbstractFormView change = openChange(audited(bill));
        // After the change is opened, the first stored leave rule is edited so personal leave no
        // longer allows change.
        DynamicObject rule = DataStore.load("wtp_varule")[0];
        rule.getDynamicObjectCollection("entryentity").stream()
            .filter(entry -> entry.getLong("vatype.id") == data.personalLeave).forEach(entry -> entry.set("allowchange", false));
        DataStore.save(rule);

        ((EntryGrid) change.getControl("entryentity")).selectRows(1);
        change.invokeOperation("deleterow");
        // Deleting the personal-leave row is refused; the annual row can go, which leaves personal
        // leave at index 0; deleting that last row is refused with the keep-one tip.
        assertEquals("该休假不允许变更。", VaPages.lastTip(change));
        assertEquals(2, change.getModel().getEntryRowCount("entryentity"));
        ((EntryGrid) change.getControl("entryentity")).selectRows(0);
        change.invokeOperation("deleterow");
        assertEquals(1, change.getModel().getEntryRowCount("entryentity"));
        assertEquals(data.personalLeave, row(change, 0).getLong("entryvacationtype.id"));
        change.invokeOperation("deleterow");
        assertEquals("假单调整需至少保留一条数据，若想全部取消休假可选择假单失效。", VaPages.lastTip(change));
        assertEquals(1, change.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void savedAndSubmittedChangeMarksItsParent() {
        AbstractFormView bill = audited(newBill(false));
        DynamicObject baseSet = DataStore.load("wtp_vabaseset", new QFilter("number", "=", "BS01"))[0];
        // Base set BS01 is made to require the attachment panel, and an attachment record for the
        // audited bill is stored directly; the change then saves successfully.
        baseSet.set("mustinput", "attachmentpanel");
        DataStore.save(baseSet);
        VaBaseData.save("bos_attachment", "fbilltype", "wtabm_vaapplyself", "finterid", String.valueOf(pk(bill)),
            "fattachmentname", "假条.jpg", "ffileid", "/files/1");
        AbstractFormView change = openChange(bill);
        assertTrue(change.invokeOperation("save").isSuccess());
        // Saving the change sets ishavechange on the parent and recomputes the type list and the
        // start and end days.
        assertTrue(DataStore.loadSingle("wtabm_vaapply", pk(bill)).getBoolean("ishavechange"));
        DynamicObject saved = DataStore.loadSingle("wtabm_vaapply", pk(change));
        assertEquals("年假", saved.getString("vacationtypelist"));
        assertEquals(data.day(0), saved.getDate("startdate"));
        assertEquals(data.day(1), saved.getDate("enddate"));
        assertTrue(change.invokeOperation("submit").isSuccess());

        DynamicObject stored = DataStore.loadSingle("wtabm_vaupdateself", pk(change));
        // The submitted change is status B, carries the change flag and points to the original
        // bill and its row.
        assertEquals("B", stored.getString("billstatus"));
        assertTrue(stored.getBoolean("ischange"));
        assertEquals(pk(bill), stored.getLong("originalid"));
        assertEquals(row(bill, 0).getLong("id"), stored.getDynamicObjectCollection("entryentity").get(0).getLong("entryparentid"));
        bill.invokeOperation("update");
        // While a change is pending, update on the parent is refused.
        assertEquals("该休假单已有变更中的单据，不能重复变更。", VaPages.lastTip(bill));

        // Unsubmitting and discarding the change clears the parent's flag, and the next update
        // creates a change with a new key.
        change.invokeOperation("unsubmit");
        assertTrue(change.invokeOperation("discard").isSuccess());
        change.close();
        assertFalse(DataStore.loadSingle("wtabm_vaapply", pk(bill)).getBoolean("ishavechange"));
        assertNotEquals(pk(change), pk(openChange(bill)));
    }

    @Test
    public void historyListsTheChainAndOpensItsBills() {
        AbstractFormView bill = audited(newBill(false));
        AbstractFormView first = openChange(bill);
        first.invokeOperation("submit");
        first.invokeOperation("audit");
        AbstractFormView second = openChange(first);
        assertTrue(second.invokeOperation("submit").isSuccess());

        // The history list is found among the shown forms by its form id, and the last match is
        // taken.
        List<FormShowParameter> shown = second.getShownForms().stream()
            .filter(p -> "wtbs_rimlesslist".equals(p.getFormId())).collect(Collectors.toList());
        ListView history = (ListView) SessionManager.getView(shown.get(shown.size() - 1).getPageId());
        // Rows run newest first, and the original's row keeps its start text.
        assertEquals(Arrays.asList("第2次变更", "第1次变更", "原单信息"),
            history.getRows().stream().map(r -> r.getString("edit")).collect(Collectors.toList()));
        assertEquals("2026-03-02", history.getRows().get(2).getString("entrystarttimetext"));

        // Clicking the original's number opens it in the apply form; clicking the open change's
        // number only tips.
        history.clickHyperLink("billno", pk(bill));
        AbstractFormView opened = VaPages.lastOpened(history);
        assertEquals("wtabm_vaapplyself", opened.getFormShowParameter().getFormId());
        assertEquals(pk(bill), pk(opened));
        history.clickHyperLink("billno", pk(second));
        assertEquals("当前已打开单据" + second.getModel().getValue("billno") + "。", VaPages.lastTip(history));
    }
}
