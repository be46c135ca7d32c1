/*
 * Drives the PC leave bill forms through the VaPages helpers, on data that VaBaseData builds fresh
 * before each test. Each test checks what the bill shows, the tips it gives and what it stores.
 * newBill opens a bill with the organization and attendance file already set. Rows come from the
 * entry page and are read back from the model, control states, the page cache and DataStore. The
 * quota tests depend on call order: each submit, audit and change shifts the annual leave left, so
 * their steps cannot be swapped without changing every expected figure.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoVo;
import kd.wtc.wtabm.example.VaBaseData;
import kd.wtc.wtabm.example.VaPages;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;

/** The PC vacation bill: new bill, rows, save and submit, card style, change request and the close prompt. */
public class VaApplyBillEditTest {

    /**
     * Rebuilt by makeData before every test, so no test sees another test's bills, files or quota
     * details.
     */
    private VaBaseData data;

    @Before
    public void makeData() {
        // All test dates sit around this day: the card-style test expects data.day(0) and
        // data.day(1) as the stored start and end of a 2026-03-02 to 2026-03-03 range.
        data = VaBaseData.create(LocalDate.of(2026, 3, 2));
    }

    /**
     * Sets org first, then the attendance file; the first test shows that setting the file fills
     * the person and runs the permission and validity checks.
     */
    private AbstractFormView newBill(String formId) {
        AbstractFormView bill = VaPages.openBill(formId, null);
        bill.getModel().setValue("org", data.org);
        bill.getModel().setValue("attfile", data.attFile);
        return bill;
    }

    /**
     * Reads the row straight from the model's entry, so index must be below the entry row count.
     */
    private static DynamicObject row(AbstractFormView bill, int index) {
        return bill.getModel().getEntryRowEntity("entryentity", index);
    }

    @Test
    public void choosingTheFileChecksItAndFillsThePerson() {
        // The clerk is made current user before the bill opens, so 张三's file passes the permission
        // check with no notification.
        RequestContext.get().setCurrUserId(data.clerk);
        AbstractFormView bill = newBill("wtabm_vaapply");
        assertEquals("张三", bill.getModel().getDataEntity().getString("personid.name"));
        assertTrue(bill.getNotifications().isEmpty());

        // A file in a newly stored organization; setting it on the bill gives the no-permission
        // tip naming 王五.
        long stranger = VaBaseData.save("wtp_attfile", "number", "ATT9", "name", "王五", "org",
            VaBaseData.save("bos_org", "number", "ORG9", "name", "外部").getLong("id")).getLong("id");
        bill.getModel().setValue("attfile", stranger);
        assertEquals("无考勤档案“王五”的数据权限。", VaPages.lastTip(bill));
        DynamicObject file = DataStore.loadSingle("wtp_attfile", data.attFile);
        // Disabling the stored file and setting it again gives the expired tip, so the check reads
        // the file from the store on each set.
        file.set("enable", "0");
        DataStore.save(file);
        bill.getModel().setValue("attfile", data.attFile);
        assertEquals("考勤档案“张三”已失效。", VaPages.lastTip(bill));

        // Re-enabled so the next bill starts from a valid file.
        file.set("enable", "1");
        DataStore.save(file);
        AbstractFormView saved = newBill("wtabm_vaapply");
        VaPages.addRow(saved, data.annualLeave, "2026-03-02", "2026-03-02");
        saved.invokeOperation("save");
        AbstractFormView reopened = VaPages.openBill("wtabm_vaapply", saved.getModel().getDataEntity().getPkValue());
        // A saved bill reopens with a caption built from the form title and the person, here
        // 为他人申请休假-张三.
        assertEquals("为他人申请休假-张三", reopened.getFormShowParameter().getCaption());
    }

    @Test
    public void rowsComeBackFromTheEntryPageAndCanBeEditedAndDeleted() throws ReflectiveOperationException {
        AbstractFormView bill = newBill("wtabm_vaapplyself");
        VaPages.addRow(bill, data.annualLeave, "2026-03-02", "2026-03-03");
        // A 2026-03-02 to 2026-03-03 range gives an apply time of 2; compareTo is used because
        // BigDecimal.equals also compares scale, so 2 and 2.00 would differ.
        assertEquals(0, new BigDecimal(2).compareTo(row(bill, 0).getBigDecimal("entryapplytime")));
        assertEquals("2026-03-03", row(bill, 0).getString("entryendtimetext"));
        @SuppressWarnings("unchecked")
        List<List<OperationColItem>> actions = (List<List<OperationColItem>>) bill.getControlState("operationcolumnap").get("rows");
        // After a row is added, the second action in row 0's operation column must be visible.
        assertTrue(actions.get(0).get(1).isVisible());

        // editrow opens the entry page for the current row, here row 0, preloaded with that row's
        // leave type.
        bill.invokeOperation("editrow");
        AbstractFormView page = VaPages.lastOpened(bill);
        assertEquals(data.annualLeave, page.getModel().getDataEntity().getLong("vacationtype.id"));
        VaPages.range(page, "2026-03-04", "2026-03-04", 1, 1);
        page.click("btnok");
        // Confirming the edit replaces the row in place: the count stays 1, and the time drops
        // from 2 days to the new single day.
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, BigDecimal.ONE.compareTo(row(bill, 0).getBigDecimal("entryapplytime")));

        bill.invokeOperation("opaddnewpage");
        page = VaPages.chooseType(VaPages.lastOpened(bill), data.personalLeave);
        page.getModel().setValue("reasontext", "办事");
        // Three hours from 09:00 to 12:00 sum with the annual row into 年假1天；事假3小时, rows joined in
        // order with a full-width semicolon.
        VaPages.range(page, "2026-03-05 09:00", "2026-03-05 12:00", 4, 4);
        page.click("btnok");
        assertEquals("年假1天；事假3小时", bill.getControlState("sumstr").get("text"));
        bill.getModel().setEntryCurrentRowIndex("entryentity", 1);
        bill.invokeOperation("editrow");
        // The time range control's data list is read from the edit page, and its last element's
        // private args field is read by reflection.
        List<?> sent = (List<?>) VaPages.lastOpened(bill).getControlState("wtctimerange").get("data");
        Object shown = sent.get(sent.size() - 1);
        Field args = shown.getClass().getDeclaredField("args");
        args.setAccessible(true);
        WtcTimeRangeArgsModel range = (WtcTimeRangeArgsModel) args.get(shown);
        // The edit page must get back the row's own range and start method, and apply time type
        // "3".
        assertEquals("[2026-03-05 09:00, 2026-03-05 12:00]", range.getDate().toString());
        assertEquals(4, range.getStartMethod());
        assertEquals("3", range.getApplyTimeType());
        VaPages.lastOpened(bill).close();

        // vadetail follows the current row, still index 1 from the setEntryCurrentRowIndex call
        // above, and passes it as ROWINDEX.
        bill.invokeOperation("vadetail");
        assertEquals(Integer.valueOf(1), VaPages.lastOpened(bill).getFormShowParameter().getCustomParam("ROWINDEX"));
        ((EntryGrid) bill.getControl("entryentity")).selectRows(0);
        bill.invokeOperation("quotainfodetail");
        assertTrue(((String) VaPages.lastOpened(bill).getFormShowParameter().getCustomParam("QUOTA_INFO")).contains("\"usableValue\":4"));
        bill.invokeOperation("deleteentry");
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals("事假3小时", bill.getControlState("sumstr").get("text"));
        // Deleting the only row left is refused with a tip, and the count stays 1.
        bill.invokeOperation("deleteentry");
        assertEquals("最少需要保留1条休假信息。", VaPages.lastTip(bill));
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void saveAndSubmitCheckTheBillAndMoveItsStatus() {
        AbstractFormView bill = newBill("wtabm_vaapplyself");
        // An empty bill fails on the one-row rule before any other check.
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertEquals("最少需要保留1条休假信息。", VaPages.lastTip(bill));
        VaPages.addRow(bill, data.annualLeave, "2026-03-02", "2026-03-02");
        // With isneedhand on, save asks for handperson and then handreason, one tip at a time and
        // in that order.
        bill.getModel().setValue("isneedhand", true);
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertEquals("请按要求填写“交接人”。", VaPages.lastTip(bill));
        bill.getModel().setValue("handperson", "李四");
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertEquals("请按要求填写“工作交接说明”。", VaPages.lastTip(bill));
        bill.getModel().setValue("handreason", "项目进度交给李四");

        assertTrue(bill.invokeOperation("save").isSuccess());
        DynamicObject stored = DataStore.loadSingle("wtabm_vaapply", bill.getModel().getDataEntity().getPkValue());
        // A first save stores status "A" and a bill number starting with VA.
        assertEquals("A", stored.getString("billstatus"));
        assertTrue(stored.getString("billno").startsWith("VA"));
        // The base setting BS01 makes the attachment panel mandatory, and an attachment is then
        // stored for this bill; with it, submit on the reopened bill succeeds and moves the status
        // to "B".
        DynamicObject baseSet = DataStore.load("wtp_vabaseset", new QFilter("number", "=", "BS01"))[0];
        baseSet.set("mustinput", "attachmentpanel");
        DataStore.save(baseSet);
        VaBaseData.save("bos_attachment", "fbilltype", "wtabm_vaapplyself", "finterid", String.valueOf(stored.getPkValue()),
            "fattachmentname", "假条.jpg", "ffileid", "/files/1");
        AbstractFormView reopened = VaPages.openBill("wtabm_vaapplyself", stored.getPkValue());
        assertTrue(reopened.invokeOperation("submit").isSuccess());
        assertEquals("B", DataStore.loadSingle("wtabm_vaapply", stored.getPkValue()).getString("billstatus"));

        // A second view of the submitted bill cannot save, and the tip names the statuses that
        // allow editing.
        AbstractFormView other = VaPages.openBill("wtabm_vaapplyself", stored.getPkValue());
        assertFalse(other.invokeOperation("save").isSuccess());
        assertEquals("只有暂存或待重新提交的单据才能修改。", VaPages.lastTip(other));
    }

    @Test
    public void cardStyleShowsTheEntryPageInsideTheBill() {
        // The single-style parameter for VACATIONBILL switches new bills to card style: billstyle
        // "1", single_flex shown and the entry page embedded in a container.
        VaBaseData.save("wtbs_sysparam", "billtype", "VACATIONBILL", "singlestyle", true);
        AbstractFormView bill = newBill("wtabm_vaapplyself");
        assertEquals("1", bill.getModel().getValue("billstyle"));
        assertEquals(Boolean.TRUE, bill.getVisible("single_flex"));
        AbstractFormView page = VaPages.lastOpened(bill);
        assertEquals(ShowType.InContainer, page.getFormShowParameter().getOpenStyle().getShowType());
        VaPages.chooseType(page, data.annualLeave);
        VaPages.range(page, "2026-03-02", "2026-03-03", 1, 1);

        // Saving takes the row from the embedded page: the stored row gets 2 days, and the header
        // takes the type list, start and end from it.
        assertTrue(bill.invokeOperation("save").isSuccess());
        VaInfoVo cached = SerializationUtils.deSerializeFromBase64(page.getPageCache().get("VA_INFO_VO"));
        assertEquals(data.day(1), cached.getEndDate());
        DynamicObject stored = DataStore.loadSingle("wtabm_vaapply", bill.getModel().getDataEntity().getPkValue());
        assertEquals(1, stored.getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal(2).compareTo(stored.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("entryvatimeday")));
        assertEquals("年假", stored.getString("vacationtypelist"));
        assertEquals(data.day(0), stored.getDate("startdate"));
        assertEquals(data.day(1), stored.getDate("enddate"));

        // A new three-day range saved again updates the same single row to 3 rather than adding a
        // second row.
        VaPages.range(VaPages.lastOpened(bill), "2026-03-02", "2026-03-04", 1, 1);
        assertTrue(bill.invokeOperation("save").isSuccess());
        stored = DataStore.loadSingle("wtabm_vaapply", stored.getPkValue());
        assertEquals(1, stored.getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal(3).compareTo(stored.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("entryvatimeday")));
        // After submit the embedded page shows in VIEW status, also on a reopened bill; unsubmit
        // puts it back to EDIT.
        assertTrue(bill.invokeOperation("submit").isSuccess());
        assertEquals(OperationStatus.VIEW, VaPages.lastOpened(bill).getFormShowParameter().getStatus());
        AbstractFormView reopened = VaPages.openBill("wtabm_vaapplyself", stored.getPkValue());
        assertEquals(OperationStatus.VIEW, VaPages.lastOpened(reopened).getFormShowParameter().getStatus());
        assertTrue(reopened.invokeOperation("unsubmit").isSuccess());
        assertEquals(OperationStatus.EDIT, VaPages.lastOpened(reopened).getFormShowParameter().getStatus());
    }

    @Test
    public void changeOpensTheChangeFormOnlyForAnAuditedBill() {
        AbstractFormView bill = newBill("wtabm_vaapplyself");
        VaPages.addRow(bill, data.annualLeave, "2026-03-02", "2026-03-02");
        // A submitted but unaudited bill cannot be changed; only after audit does update open a
        // change form.
        bill.invokeOperation("submit");
        assertFalse(bill.invokeOperation("update").isSuccess());
        assertEquals("只能变更审核通过的数据。", VaPages.lastTip(bill));

        bill.invokeOperation("audit");
        bill.invokeOperation("update");
        // update opens wtabm_vaupdateself with the bill's primary key in parentid.
        FormShowParameter change = bill.getShownForms().get(bill.getShownForms().size() - 1);
        assertEquals("wtabm_vaupdateself", change.getFormId());
        assertEquals(bill.getModel().getDataEntity().getPkValue(), change.getCustomParam("parentid"));

        DynamicObject stored = DataStore.loadSingle("wtabm_vaapply", bill.getModel().getDataEntity().getPkValue());
        // With ishavechange set on the stored bill, update gives a tip and opens nothing: the
        // shown form count stays the same.
        stored.set("ishavechange", true);
        DataStore.save(stored);
        int shown = bill.getShownForms().size();
        bill.invokeOperation("update");
        assertEquals("该休假单已有变更中的单据，不能重复变更。", VaPages.lastTip(bill));
        assertEquals(shown, bill.getShownForms().size());
    }

    /** The annual leave left that the entry page of a new bill shows. */
    private String annualLeaveLeft() {
        AbstractFormView bill = newBill("wtabm_vaapplyself");
        bill.invokeOperation("opaddnewpage");
        AbstractFormView page = VaPages.chooseType(VaPages.lastOpened(bill), data.annualLeave);
        // The last client action's third element is an Object[] whose second item is the text
        // shown, such as 年假（剩余2天）.
        return (String) ((Object[]) page.getClientActions().get(page.getClientActions().size() - 1)[2])[1];
    }

    @Test
    public void quotaCountsTheFilesBillsOnceAChain() {
        AbstractFormView bill = newBill("wtabm_vaapplyself");
        // A submitted two-day bill counts before audit: 4 days left drop to 2.
        VaPages.addRow(bill, data.annualLeave, "2026-03-02", "2026-03-03");
        bill.invokeOperation("submit");
        assertEquals("年假（剩余2天）", annualLeaveLeft());
        bill.invokeOperation("audit");
        AbstractFormView other = newBill("wtabm_vaapplyself");
        other.invokeOperation("opaddnewpage");
        AbstractFormView page = VaPages.chooseType(VaPages.lastOpened(other), data.annualLeave);
        // A three-day request against 2 left is refused with a tip on the entry page.
        VaPages.range(page, "2026-03-09", "2026-03-11", 1, 1);
        assertEquals("“年假”额度不足：可用2天，本次申请3天。", VaPages.lastTip(page));

        bill.invokeOperation("update");
        AbstractFormView change = VaPages.lastOpened(bill);
        change.getModel().setEntryCurrentRowIndex("entryentity", 0);
        change.invokeOperation("editrow");
        page = VaPages.lastOpened(change);
        // The change widens the same bill to four days. Once it is submitted, 0 days are left
        // rather than -2, so the change replaces the parent's two days instead of adding to them.
        VaPages.range(page, "2026-03-02", "2026-03-05", 1, 1);
        page.click("btnok");
        assertTrue(page.isClosed());
        assertTrue(change.invokeOperation("submit").isSuccess());
        assertEquals("年假（剩余0天）", annualLeaveLeft());
        change.invokeOperation("audit");
        change.invokeOperation("update");
        AbstractFormView noLeave = VaPages.lastOpened(change);
        // A further change, set up as no leave, brings the left back to 4 once submitted, so the
        // chain then takes nothing.
        noLeave.getModel().setValue("billstate", "2");
        assertTrue(noLeave.invokeOperation("submit").isSuccess());
        assertEquals("年假（剩余4天）", annualLeaveLeft());

        DynamicObject annual = DataStore.load("wtp_quotadetail")[0];
        // A second 3-day quota detail for the same type and use period adds to the first: 4 + 3 =
        // 7.
        VaBaseData.save("wtp_quotadetail", "attfile", data.attFile, "qttype", annual.getLong("qttype.id"), "ownvalue",
            new BigDecimal(3), "usestartdate", annual.getDate("usestartdate"), "useenddate", annual.getDate("useenddate"));
        assertEquals("年假（剩余7天）", annualLeaveLeft());
        AbstractFormView carried = newBill("wtabm_vaapplyself");
        // A two-day bill then takes the left from 7 to 5.
        VaPages.addRow(carried, data.annualLeave, "2026-03-09", "2026-03-10");
        assertTrue(carried.invokeOperation("submit").isSuccess());
        assertEquals("年假（剩余5天）", annualLeaveLeft());
    }

    @Test
    public void submitChecksTheQuotaAgainstTheBillsSubmittedSinceSave() {
        // Both four-day bills save against the 4-day quota; the check that counts the first bill
        // comes at the second bill's submit.
        AbstractFormView first = newBill("wtabm_vaapplyself");
        VaPages.addRow(first, data.annualLeave, "2026-03-02", "2026-03-05");
        assertTrue(first.invokeOperation("save").isSuccess());
        AbstractFormView second = newBill("wtabm_vaapplyself");
        VaPages.addRow(second, data.annualLeave, "2026-03-09", "2026-03-12");
        assertTrue(second.invokeOperation("save").isSuccess());
        assertTrue(first.invokeOperation("submit").isSuccess());

        assertFalse(second.invokeOperation("submit").isSuccess());
        assertEquals("“年假”额度不足：可用0天，本次申请4天。", VaPages.lastTip(second));
        // The failed submit leaves the second bill stored at status "A".
        assertEquals("A", DataStore.loadSingle("wtabm_vaapply", second.getModel().getDataEntity().getPkValue()).getString("billstatus"));
    }

    @Test
    public void closingWithUnsavedChangesAsksToConfirm() {
        VaBaseData.save("wtbs_sysparam", "billtype", "VACATIONBILL", "singlestyle", true);
        AbstractFormView bill = newBill("wtabm_vaapplyself");
        // Choosing a type on the embedded page is an unsaved change, so close is held back by a
        // confirm whose detail names 休假类型.
        VaPages.chooseType(VaPages.lastOpened(bill), data.annualLeave);
        bill.close();
        assertFalse(bill.isClosed());
        assertEquals("返回编辑", bill.getConfirm().getButtonNames().get(MessageBoxResult.Cancel.getValue()));
        assertTrue(bill.getConfirm().getDetail().contains("休假类型"));
        // Cancel, shown as 返回编辑, keeps the bill open; a second close answered Yes closes it and
        // clears the confirm.
        bill.answerConfirm(MessageBoxResult.Cancel);
        assertFalse(bill.isClosed());
        bill.close();
        bill.answerConfirm(MessageBoxResult.Yes);
        assertTrue(bill.isClosed());
        assertNull(bill.getConfirm());

        bill = newBill("wtabm_vaapplyself");
        VaPages.range(VaPages.chooseType(VaPages.lastOpened(bill), data.annualLeave), "2026-03-02", "2026-03-02", 1, 1);
        // After a save nothing is pending, so close needs no confirm.
        bill.invokeOperation("save");
        bill.close();
        assertTrue(bill.isClosed());
    }
}
