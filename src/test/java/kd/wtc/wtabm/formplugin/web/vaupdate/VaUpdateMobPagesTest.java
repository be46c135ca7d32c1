/*
 * Drives the leave-change pages through the VaPages helpers against the data that VaBaseData
 * builds. An audited leave bill is opened on the mobile approval page, and its change button
 * yields a change bill. The tests check how that change copies the header, rows, durations and
 * attachments, and how it switches state, picks rows, validates and saves. Further tests check
 * that a cancelling change keeps a single attachment copy, and that the change view page offers
 * modify, submit, unsubmit and another change but only shows a tip once the stored bills are gone.
 * The last test checks that the history page lists a chain of changes newest first. makeData
 * builds new base data before each test and makes its person the current user.
 */
package kd.wtc.wtabm.formplugin.web.vaupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.wtc.wtabm.example.VaBaseData;
import kd.wtc.wtabm.example.VaPages;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;

/** The mobile change page of an audited bill, the view page of a change bill and the change history. */
public class VaUpdateMobPagesTest {

    /**
     * Set by makeData before each test. audited() reads its organisation, attendance file and
     * annual-leave type from here.
     */
    private VaBaseData data;

    @Before
    public void makeData() {
        data = VaBaseData.create(LocalDate.of(2026, 3, 2));
        // The self-service forms opened later act for the current user, so this makes the bills
        // belong to the base data's person.
        RequestContext.get().setCurrUserId(data.person);
    }

    /** 张三's own bill of annual leave Monday to Tuesday and Thursday, submitted and audited. */
    private AbstractFormView audited() {
        AbstractFormView bill = VaPages.openBill("wtabm_vaapplyself", null);
        bill.getModel().setValue("org", data.org);
        bill.getModel().setValue("attfile", data.attFile);
        // The rows hold two days and one day, which is why the later pages show a three-day total.
        VaPages.addRow(bill, data.annualLeave, "2026-03-02", "2026-03-03");
        VaPages.addRow(bill, data.annualLeave, "2026-03-05", "2026-03-05");
        // The tests start from this audited state, so submit has to run before audit.
        bill.invokeOperation("submit");
        bill.invokeOperation("audit");
        return bill;
    }

    private static AbstractFormView mobileChange(AbstractFormView bill) {
        // The change page is taken to be the form that VaPages records as last opened after the
        // tblchange click, so nothing may be opened in between.
        AbstractFormView view = VaPages.openMobile("wtabm_vaapplyappro_self", pk(bill), null);
        view.click("tblchange");
        return VaPages.lastOpened(view);
    }

    private static long pk(AbstractFormView view) {
        // The key is unboxed from Long, so a page whose entity has no id yet throws
        // NullPointerException here.
        return (Long) view.getModel().getDataEntity().getPkValue();
    }

    private static Object value(AbstractFormView view, String key, int row) {
        return view.getModel().getValue(key, row);
    }

    private static Object text(AbstractFormView view, String key) {
        // Reads the text held in the control's client state rather than a model value, because the
        // duration summaries are shown as text.
        return view.getControlState(key).get("text");
    }

    private void allowChange(boolean allow) {
        // Only the first stored wtp_varule record is edited, and every row of its entryentity is
        // given the same allowchange value.
        DynamicObject rule = DataStore.load("wtp_varule")[0];
        rule.getDynamicObjectCollection("entryentity").forEach(entry -> entry.set("allowchange", allow));
        DataStore.save(rule);
    }

    @Test
    public void changePageCopiesSwitchesPicksAndSaves() {
        AbstractFormView bill = audited();
        // An attachment record is stored against the audited bill so that the change page has one
        // to copy.
        VaBaseData.save("bos_attachment", "fbilltype", "wtabm_vaapplyself", "finterid", String.valueOf(pk(bill)),
            "fattachmentname", "假条.jpg", "ffileid", "/files/1");
        // as a bill saved on mobile keeps the duration texts of its cards
        DynamicObject parent = DataStore.loadSingle("wtabm_vaapply", pk(bill));
        parent.getDynamicObjectCollection("entryentity").get(0).set("entryapplytimetext", "2天");
        DataStore.save(parent);
        AbstractFormView change = mobileChange(bill);
        assertEquals("变更申请", change.getFormShowParameter().getCaption());
        // Both parentid and originalid point at the audited bill, because this is the first change
        // in the chain.
        assertEquals(pk(bill), change.getModel().getDataEntity().getLong("parentid"));
        assertEquals(pk(bill), change.getModel().getDataEntity().getLong("originalid"));
        // entryparentid links row 1 of the change to the id of row 1 of the original.
        assertEquals(bill.getModel().getEntryRowEntity("entryentity", 1).getLong("id"), value(change, "entryparentid", 1));
        assertEquals("3天", text(change, "vasumtimeflex"));
        assertEquals("假条.jpg", ((List<Map<String, Object>>) change.getControlState("attachmentpanel").get("attachments")).get(0).get("name"));
        // One attachment record under the change form already exists before any save, so the copy
        // is made when the page opens.
        assertEquals(1, AttachmentServiceHelper.getAttachments("wtabm_vaupdateself", pk(change), "attachmentpanel").size());

        // Setting billstate to 2 shows the invalid panel, hides handover and makes each duration
        // read zero days. Setting it back to 1 must restore both rows and the stored two-day text.
        change.getModel().setValue("billstate", "2");
        assertEquals(Boolean.TRUE, change.getVisible("invalidflex"));
        assertEquals(Boolean.FALSE, change.getVisible("isneedhand"));
        assertEquals("0天", value(change, "entryapplytimetext", 0));
        assertEquals("0天", text(change, "vasumflex"));
        change.getModel().setValue("billstate", "1");
        assertEquals(Boolean.TRUE, change.getVisible("adjustflex"));
        assertEquals(Boolean.TRUE, change.getVisible("isneedhand"));
        assertEquals(2, change.getModel().getEntryRowCount("entryentity"));
        assertEquals("2天", value(change, "entryapplytimetext", 0));
        ((CardEntry) change.getControl("entryentity")).selectRows(0);
        change.click("flexentryvacationtype");
        assertEquals(Arrays.asList("年假"), VaPages.lastOpened(change).getModel().getEntryEntity("entryentity").stream()
            .map(card -> card.getString("typename")).collect(Collectors.toList()));

        // While both original rows are untouched, the version picker shows only a tip and opens
        // nothing.
        change.click("flexchangever");
        assertEquals("无变更校验数据。", VaPages.lastTip(change));
        ((CardEntry) change.getControl("entryentity")).selectRows(1);
        // Deleting row 1 and adding a blank row leaves a removed original row. The picker then
        // lists it as its type followed by its date range.
        change.invokeOperation("mob_deleteentry");
        change.invokeOperation("newentry");
        change.click("flexchangever");
        AbstractFormView versions = VaPages.lastOpened(change);
        assertEquals("年假 2026-03-05~2026-03-05", versions.getModel().getValue("typename", 0));
        ((CardEntry) versions.getControl("entryentity")).selectRows(0);
        // Picking that entry gives the new row 1 the removed row's entry id, which links it back
        // to the original.
        versions.click("entryentity");
        assertEquals(bill.getModel().getEntryRowEntity("entryentity", 1).getLong("id"), value(change, "entryparentid", 1));
        // This delete succeeds. After allowChange(false), the next delete is refused with a tip
        // and one row remains.
        change.invokeOperation("mob_deleteentry");
        allowChange(false);
        change.invokeOperation("mob_deleteentry");
        assertEquals("该休假不允许变更。", VaPages.lastTip(change));
        assertEquals(1, change.getModel().getEntryRowCount("entryentity"));

        // Turning handover on makes save require a handover person.
        change.getModel().setValue("isneedhand", true);
        change.invokeOperation("save");
        assertEquals("请填写“交接人”。", VaPages.lastTip(change));
        change.getModel().setValue("handperson", "李四");
        change.getModel().setValue("handreason", "交给李四");
        // The successful save opens the view form carrying the handover data and stores ischange
        // as true.
        assertTrue(change.invokeOperation("save").isSuccess());
        assertEquals("wtabm_vaupdateappro_self", VaPages.lastShown(change).getFormId());
        assertEquals("李四", VaPages.lastOpened(change).getModel().getValue("handperson"));
        assertTrue(DataStore.loadSingle("wtabm_vaupdateself", pk(change)).getBoolean("ischange"));
        // Submit ends on the mobile success page, whose billFormId parameter names the view form.
        change.invokeOperation("submit");
        assertEquals("wtbs_mobsuccess", VaPages.lastShown(change).getFormId());
        assertEquals("wtabm_vaupdateappro_self", VaPages.lastShown(change).getCustomParam("billFormId"));
    }

    @Test
    public void noLeaveChangeKeepsOneCopyOfTheAttachments() {
        AbstractFormView bill = audited();
        VaBaseData.save("bos_attachment", "fbilltype", "wtabm_vaapplyself", "finterid", String.valueOf(pk(bill)),
            "fattachmentname", "假条.jpg", "ffileid", "/files/1");
        AbstractFormView change = mobileChange(bill);
        change.getModel().setValue("billstate", "2");
        // Saving a change with billstate 2 must not copy the attachment again: there is one on the
        // panel and one stored record for the change form type.
        assertTrue(change.invokeOperation("save").isSuccess());
        assertEquals(1, AttachmentServiceHelper.getAttachments("wtabm_vaupdateself", pk(change), "attachmentpanel").size());
        assertEquals(1, DataStore.load("bos_attachment", new QFilter("fbilltype", "=", "wtabm_vaupdateself")).length);
    }

    @Test
    public void viewPageOfAChange() {
        AbstractFormView change = mobileChange(audited());
        // Saving opens the view page. Because the change is not yet submitted, the edit buttons
        // show and the approval panel hides.
        change.invokeOperation("save");
        AbstractFormView view = VaPages.lastOpened(change);
        assertEquals("休假变更申请", view.getFormShowParameter().getCaption());
        assertEquals(Boolean.TRUE, view.getVisible("buttonflex"));
        assertEquals(Boolean.FALSE, view.getVisible("approvalflex"));

        view.click("tblmodity");
        AbstractFormView edit = VaPages.lastOpened(view);
        assertEquals("wtabm_vaupdateself_change", edit.getFormShowParameter().getFormId());
        assertEquals(pk(change), pk(edit));

        DynamicObject quota = DataStore.load("wtp_quotadetail")[0];
        // Using up the whole quota makes submit show a tip of zero days available against the
        // three days asked. Clearing usedvalue lets the next submit go through.
        quota.set("usedvalue", quota.get("ownvalue"));
        DataStore.save(quota);
        view.invokeOperation("submit");
        assertEquals("“年假”额度不足：可用0天，本次申请3天。", VaPages.lastTip(view));
        quota.set("usedvalue", 0);
        DataStore.save(quota);
        view.invokeOperation("submit");
        view.invokeOperation("unsubmit");
        assertEquals(Boolean.FALSE, VaPages.lastOpened(view).getVisible("leftflex"));
        // Once the change is submitted and audited, its view page shows the change buttons instead
        // of the edit ones. A further change from it takes this change as its parent.
        change.invokeOperation("submit");
        change.invokeOperation("audit");
        view = VaPages.openMobile("wtabm_vaupdateappro_self", pk(change), Boolean.TRUE);
        assertEquals(Boolean.TRUE, view.getVisible("changebuttonflex"));
        assertEquals(Boolean.FALSE, view.getVisible("buttonflex"));
        view.click("tblchange");
        assertEquals(pk(change), VaPages.lastOpened(view).getModel().getDataEntity().getLong("parentid"));

        DataStore.delete("wtabm_vaapply");
        int shown = view.getShownForms().size();
        view.click("tblmodity");
        assertEquals("数据已不存在，请刷新后重试。", VaPages.lastTip(view));
        assertEquals(shown, view.getShownForms().size());
    }

    @Test
    public void historyListsEveryBillOfTheChain() {
        AbstractFormView bill = audited();
        // update opens a change of the bill. That first change is audited and changed again, and
        // the second is set to billstate 2 and only submitted.
        bill.invokeOperation("update");
        AbstractFormView first = VaPages.lastOpened(bill);
        first.invokeOperation("submit");
        first.invokeOperation("audit");
        first.invokeOperation("update");
        AbstractFormView second = VaPages.lastOpened(first);
        second.getModel().setValue("billstate", "2");
        second.invokeOperation("submit");

        // The history is opened from the first change, yet it lists the whole chain: the second
        // change, then the first, then the original.
        AbstractFormView view = VaPages.openMobile("wtabm_vaupdateappro_self", pk(first), null);
        view.click("historyflex");
        AbstractFormView history = VaPages.lastOpened(view);
        assertEquals("变更历史", history.getFormShowParameter().getCaption());
        List<DynamicObject> cards = history.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("“第2次变更”", "“第1次变更”", "【原单】"),
            cards.stream().map(card -> card.getString("changenum")).collect(Collectors.toList()));
        assertEquals("张三的休假变更单", cards.get(0).getString("changetitle"));
        assertEquals("张三的休假单", cards.get(2).getString("changetitle"));
        assertEquals("2026-03-02", cards.get(1).getString("entrystarttimetext"));
        assertEquals("2026-03-05", cards.get(1).getString("entryendtimetext"));
        // The second change reads zero days because of its billstate 2, while the original keeps
        // its three days.
        assertEquals("0天", cards.get(0).getString("vasumflex"));
        assertEquals("3天", cards.get(2).getString("vasumflex"));
        // The submit date must be shown in the system time zone and the user's date format.
        assertEquals(WTCInteDateUtil.formatBySysTzAndUserFmt(DataStore.loadSingle("wtabm_vaapply", pk(second)).getDate("submitdate")),
            cards.get(0).getString("submitdate"));
        // The client-state entry keyed childVisible#2 hides trestmethodflex on the third card,
        // which is the original bill.
        assertEquals(false, ((Map<?, ?>) history.getControlState("entryentity").get("childVisible#2")).get("trestmethodflex"));
    }
}
