/*
 * Drives the mobile new-bill pages and the mobile view pages of vacation bills, with the bill's
 * own person as the default user. The bill helper stores a bill with the given number of one-day
 * annual-leave entries, starting on the base date. The new-bill tests cover the defaults,
 * switching org, saving, releasing the modify lock, submitting, and checks on the attendance file.
 * The view-page tests cover which panels are visible, folding cards, modify, change, submit,
 * unsubmit and delete, each read from the forms and tips that follow.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.DataStore;
import kd.wtc.wtabm.example.VaBaseData;
import kd.wtc.wtabm.example.VaPages;

/** The mobile new-bill page and the mobile view page of a vacation bill. */
public class VaApplyMobPagesTest {

    /**
     * Rebuilt in makeData before every test.
     */
    private VaBaseData data;

    @Before
    public void makeData() {
        data = VaBaseData.create(LocalDate.of(2026, 3, 2));
        RequestContext.get().setCurrUserId(data.person);
    }

    /**
     * Entry i covers day i alone, so 2 rows span 2026-03-02 to 2026-03-03.
     */
    private long bill(String applyType, String status, int rows) {
        DynamicObject bill = VaBaseData.save("wtabm_vaapply", "applytyperadio", applyType, "billstatus", status,
            "attfile", data.attFile, "personid", data.person, "org", data.org);
        for (int i = 0; i < rows; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("entryvacationtype", data.annualLeave);
            row.set("entrystartdate", data.day(i));
            row.set("entryenddate", data.day(i));
            row.set("entrystartmethod", "1");
            row.set("entryendmethod", "1");
            row.set("entryunit", "A");
            row.set("entryvatimeday", 1);
        }
        DataStore.save(bill);
        return bill.getLong("id");
    }

    @Test
    public void newBillForOthersSavesSubmitsAndSwitchesOrg() {
        RequestContext.get().setCurrUserId(data.clerk);
        AbstractFormView page = VaPages.openMobile("wtabm_vaapplymob", null, null);
        assertEquals(1, page.getModel().getEntryRowCount("entryentity"));
        assertEquals("1", page.getModel().getValue("applytyperadio"));
        assertEquals("VA000001", page.getModel().getValue("billno"));

        page.getModel().setValue("attfile", data.attFile);
        long org2 = VaBaseData.save("bos_org", "number", "ORG02", "name", "销售中心").getLong("id");
        VaBaseData.save("perm_userorg", "user", data.clerk, "org", org2);
        ((BasedataEdit) page.getControl("org")).click();
        assertEquals("组织切换，将清除单据信息，是否确认切换？", page.getConfirm().getMessage());
        page.answerConfirm(MessageBoxResult.Yes);
        AbstractFormView orgs = VaPages.lastOpened(page);
        assertEquals("考勤管理组织", orgs.getFormShowParameter().getCaption());
        ((CardEntry) orgs.getControl("entryentity")).selectRows(1);
        orgs.click("entryentity");
        assertEquals(org2, page.getModel().getDataEntity().getLong("org.id"));
        assertNull(page.getModel().getValue("personid"));
        page.click("vectorap");
        VaPages.lastOpened(page).click("entryentity");
        assertEquals(data.person, page.getModel().getDataEntity().getLong("personid.id"));

        page.getModel().setValue("entryvacationtype", data.annualLeave, 0);
        page.getModel().setValue("entrystartmethod", "1", 0);
        page.getModel().setValue("entryendmethod", "1", 0);
        page.getModel().setValue("entrystartdate", data.day(0), 0);
        page.getModel().setValue("entryenddate", data.day(1), 0);
        // Saving fills vacationtypelist and the header dates from the entries, then shows the view
        // page carrying the same bill number.
        page.invokeOperation("save");
        long id = page.getModel().getDataEntity().getLong("id");
        DynamicObject stored = DataStore.loadSingle("wtabm_vaapply", id);
        assertEquals("年假", stored.getString("vacationtypelist"));
        assertEquals(data.day(0), stored.getDate("startdate"));
        assertEquals(data.day(1), stored.getDate("enddate"));
        FormShowParameter detail = VaPages.lastShown(page);
        assertEquals("wtabm_vaapplyappro", detail.getFormId());
        assertEquals("VA000001", SessionManager.getView(detail.getPageId()).getModel().getValue("billno"));
        // A modify lock taken on the bill is no longer held after the next save.
        DataMutex mutex = DataMutex.create();
        mutex.require(String.valueOf(id), "wtabm_vaapply", "modify");
        page.invokeOperation("save");
        assertNull(mutex.getHolder(String.valueOf(id), "wtabm_vaapply", "modify"));

        // Submit sets status B, fills the entry end text, and shows the success page pointing back
        // to the view form.
        page.invokeOperation("submit");
        assertEquals("B", DataStore.loadSingle("wtabm_vaapply", id).getString("billstatus"));
        assertEquals("2026-03-03", page.getModel().getValue("entryendtimetext", 0));
        assertEquals("wtbs_mobsuccess", VaPages.lastShown(page).getFormId());
        assertEquals("wtabm_vaapplyappro", VaPages.lastShown(page).getCustomParam("billFormId"));
    }

    @Test
    public void selfBillChecksTheUsersFile() {
        // With singlestyle on, the self page uses bill style "1" and apply type "0", fills in the
        // user's file, hides flexpanelap9 and raises no tips. Once the file is disabled, opening
        // an existing bill reports the disabled file, while a new bill reports that no file
        // exists.
        VaBaseData.save("wtbs_sysparam", "billtype", "VACATIONBILL", "singlestyle", true);
        AbstractFormView page = VaPages.openMobile("wtabm_vaapplymob_self", null, null);
        assertEquals("0", page.getModel().getValue("applytyperadio"));
        assertEquals("1", page.getModel().getValue("billstyle"));
        assertEquals(data.attFile, page.getModel().getDataEntity().getLong("attfile.id"));
        assertEquals(Boolean.FALSE, page.getVisible("flexpanelap9"));
        assertEquals("[]", page.getNotifications().toString());

        long id = bill("0", "A", 1);
        DynamicObject file = DataStore.loadSingle("wtp_attfile", data.attFile);
        file.set("enable", "0");
        DataStore.save(file);
        assertEquals("考勤档案“张三”已失效。", VaPages.lastTip(VaPages.openMobile("wtabm_vaapplymob_self", id, null)));
        assertEquals("您当前组织下未创建考勤档案，请先创建考勤档案。", VaPages.lastTip(VaPages.openMobile("wtabm_vaapplymob_self", null, null)));
    }

    @Test
    public void viewPagePanelsAndFolding() {
        AbstractFormView view = VaPages.openMobile("wtabm_vaapplyappro_self", bill("0", "A", 2), null);
        assertEquals(BillOperationStatus.VIEW, ((MobileBillShowParameter) view.getFormShowParameter()).getBillStatus());
        assertEquals(Boolean.TRUE, view.getVisible("buttonflex"));
        assertEquals(Boolean.FALSE, view.getVisible("approvalflex"));
        assertEquals("2天", view.getControlState("vasumtimeflex").get("text"));
        assertEquals("2026-03-03", view.getModel().getValue("entrystarttimetext", 1));
        assertNull(view.getVisible("panelup"));
        view.click("panelup");
        Map<?, ?> second = (Map<?, ?>) view.getControlState("entryentity").get("childVisible#1");
        assertEquals(false, second.get("cardflex"));
        assertEquals(Boolean.TRUE, view.getVisible("paneldown"));
        view.click("lbl_down");
        assertEquals(true, second.get("cardflex"));
        assertEquals(Boolean.FALSE, view.getVisible("paneldown"));

        // An approved bill for others, opened with the extra flag, shows the left and change
        // panels instead of the buttons and the fold control.
        view = VaPages.openMobile("wtabm_vaapplyappro", bill("1", "C", 1), Boolean.TRUE);
        assertEquals(Boolean.TRUE, view.getVisible("leftflex"));
        assertEquals(Boolean.TRUE, view.getVisible("changebuttonflex"));
        assertEquals(Boolean.FALSE, view.getVisible("buttonflex"));
        assertEquals(Boolean.FALSE, view.getVisible("panelup"));
    }

    @Test
    public void viewPageModifyAndChange() {
        long id = bill("0", "A", 1);
        AbstractFormView view = VaPages.openMobile("wtabm_vaapplyappro_self", id, null);
        DataMutex.create().require(String.valueOf(id), "wtabm_vaapplyself", "modify");
        view.click("tblmodity");
        AbstractFormView edit = VaPages.lastOpened(view);
        assertEquals("wtabm_vaapplymob_self", edit.getFormShowParameter().getFormId());
        assertEquals(id, edit.getModel().getDataEntity().getLong("id"));
        assertNull(DataMutex.create().getHolder(String.valueOf(id), "wtabm_vaapplyself", "modify"));
        view.click("tblchange");
        assertEquals("当前单据状态不允许该操作。", VaPages.lastTip(view));
        DataStore.delete("wtabm_vaapply");
        view.click("tblmodity");
        assertEquals("数据已不存在，请刷新后重试。", VaPages.lastTip(view));

        // On an approved bill, change opens the change form with the bill's key as changeId. With
        // allowchange off in the first rule entry it is refused, and no second form opens.
        view = VaPages.openMobile("wtabm_vaapplyappro_self", bill("0", "C", 1), null);
        view.click("tblchange");
        assertEquals("wtabm_vaupdateself_change", VaPages.lastShown(view).getFormId());
        assertEquals(view.getModel().getDataEntity().getPkValue(), VaPages.lastShown(view).getCustomParam("changeId"));
        DynamicObject rule = DataStore.load("wtp_varule")[0];
        rule.getDynamicObjectCollection("entryentity").get(0).set("allowchange", false);
        DataStore.save(rule);
        view.click("tblchange");
        assertEquals("该休假不允许变更。", VaPages.lastTip(view));
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    public void viewPageSubmitUnsubmitAndDelete() {
        long id = bill("0", "A", 1);
        AbstractFormView view = VaPages.openMobile("wtabm_vaapplyappro_self", id, null);
        DynamicObject quota = DataStore.load("wtp_quotadetail")[0];
        quota.set("usedvalue", quota.get("ownvalue"));
        DataStore.save(quota);
        view.invokeOperation("submit");
        assertEquals("“年假”额度不足：可用0天，本次申请1天。", VaPages.lastTip(view));
        assertEquals("A", DataStore.loadSingle("wtabm_vaapply", id).getString("billstatus"));
        quota.set("usedvalue", 0);
        DataStore.save(quota);
        view.invokeOperation("submit");
        assertEquals("wtbs_mobsuccess", VaPages.lastShown(view).getFormId());
        view.invokeOperation("unsubmit");
        AbstractFormView detail = VaPages.lastOpened(view);
        assertEquals("A", detail.getModel().getValue("billstatus"));
        assertEquals(Boolean.FALSE, detail.getVisible("leftflex"));
        assertEquals(Boolean.TRUE, detail.getVisible("buttonflex"));
        detail.invokeOperation("delete");
        assertTrue(detail.isClosed());
        assertNull(DataStore.loadSingle("wtabm_vaapply", id));
    }
}
