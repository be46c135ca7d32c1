/*
 * Drives the mobile page on which a clerk edits a vacation bill for someone else: picking the
 * person, the vacation type, dates, lactation time slots, adding and removing cards, and saving.
 * Each pick opens a child page. child() finds that page as the last form shown, pickCard selects
 * matching cards and clicks the entry to confirm, and pickDates fills in the date page and
 * confirms it. Because of this, each helper acts on whichever card row was focused last. total()
 * reads the summary text, which gives one line per unit.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtabm.example.VaBaseData;
import kd.wtc.wtabm.example.VaPages;

/** The mobile edit page of a bill for another person: person, type, date and lactation pickers, cards, save. */
public class VaApplyMobDetailPluginTest {

    /**
     * Rebuilt in openBill before every test.
     */
    private VaBaseData data;
    /**
     * The page under test. selfApplyTakesTheUsersOwnFile replaces it with the self-apply page.
     */
    private AbstractFormView bill;

    @Before
    public void openBill() {
        data = VaBaseData.create(LocalDate.of(2026, 3, 2));
        // The clerk is the current user, so the page opened is the for-others variant, and the
        // person has to be picked.
        RequestContext.get().setCurrUserId(data.clerk);
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId("wtabm_vaapplymob");
        bill = SessionManager.showForm(parameter);
    }

    /**
     * Relies on getShownForms keeping the order in which forms were shown, so the last one is the
     * page that the previous click just opened.
     */
    private static AbstractFormView child(AbstractFormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return SessionManager.getView(shown.get(shown.size() - 1).getPageId());
    }

    /**
     * Selects every card whose field equals the text, then clicks the entry to confirm the pick.
     * If nothing matches, the click still happens with the current selection.
     */
    private static void pickCard(AbstractFormView page, String field, String text) {
        List<DynamicObject> rows = page.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (text.equals(rows.get(i).getString(field))) {
                ((CardEntry) page.getControl("entryentity")).selectRows(i);
            }
        }
        page.click("entryentity");
    }

    /**
     * Row-specific clicks such as the type, date and slot buttons act on the selected card, so
     * this must come before them.
     */
    private void focus(int row) {
        ((CardEntry) bill.getControl("entryentity")).selectRows(row);
    }

    private void pickPerson() {
        bill.click("vectorap");
        pickCard(child(bill), "attfile.name", "张三");
    }

    /**
     * Removing cache_timestamp lets a second tap on the type field open the picker instead of
     * being dropped.
     */
    private void pickType(int row, String name) {
        focus(row);
        // taps more than two seconds apart
        bill.getPageCache().remove("cache_timestamp");
        bill.click("flexentryvacationtype");
        pickCard(child(bill), "typename", name);
    }

    /**
     * Returns the date page so callers can read its tips or check whether it closed. Start and end
     * methods may be null, as for lactation leave.
     */
    private AbstractFormView pickDates(int row, Date start, Date end, String startMethod, String endMethod) {
        focus(row);
        bill.click("startdateflex");
        AbstractFormView page = child(bill);
        page.getModel().setValue("entrystartdate", start);
        page.getModel().setValue("entryenddate", end);
        page.getModel().setValue("entrystartmethod", startMethod);
        page.getModel().setValue("entryendmethod", endMethod);
        page.click("btndetermine");
        return page;
    }

    private Object value(String key, int row) {
        return bill.getModel().getValue(key, row);
    }

    /**
     * Returns the newest notification; an empty list makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    private static String lastTip(AbstractFormView page) {
        List<String> tips = page.getNotifications();
        return tips.get(tips.size() - 1);
    }

    /**
     * The summary joins one line per unit, for example "2天\n2.5小时" for a 2-day card plus a
     * 2.5-hour card.
     */
    private Object total() {
        return bill.getControlState("vasumtimeflex").get("text");
    }

    @Test
    public void personAndTypePick() {
        pickPerson();
        DynamicObject main = bill.getModel().getDataEntity();
        assertEquals(data.person, main.getLong("personid.id"));
        assertEquals(data.attFile, main.getLong("attfile.id"));
        assertEquals(data.org, main.getLong("org.id"));
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        DynamicObject quota = DataStore.load("wtp_quotadetail", new QFilter("attfile", "=", data.attFile))[0];
        quota.set("canbeodvalue", BigDecimal.ONE);
        DataStore.save(quota);
        AbstractFormView taken = VaPages.openBill("wtabm_vaapply", null);
        taken.getModel().setValue("org", data.org);
        taken.getModel().setValue("attfile", data.attFile);
        VaPages.addRow(taken, data.annualLeave, "2026-03-03", "2026-03-04");
        assertTrue(taken.invokeOperation("save").isSuccess());

        focus(0);
        bill.click("flexentryvacationtype");
        AbstractFormView types = child(bill);
        assertEquals("wtabm_voapplytype", types.getFormShowParameter().getFormId());
        List<DynamicObject> cards = types.getModel().getEntryEntity("entryentity");
        assertEquals(3, cards.size());
        assertEquals("年假", cards.get(0).getString("typename"));
        assertEquals("5.00", cards.get(0).getString("remaintime"));
        assertFalse(cards.get(1).getBoolean("isdeduction"));
        assertEquals("共2 天。", cards.get(0).getString("totaltime"));
        pickCard(types, "typename", "年假");

        assertEquals(data.annualLeave, ((DynamicObject) value("entryvacationtype", 0)).getLong("id"));
        // The last client action carries the label shown on the card; element 3 is an array whose
        // element 1 is the text.
        Object[] shown = bill.getClientActions().get(bill.getClientActions().size() - 1);
        assertEquals("年假（剩余5天）", ((Object[]) shown[3])[1]);
    }

    @Test
    public void selfApplyTakesTheUsersOwnFile() {
        RequestContext.get().setCurrUserId(data.person);
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId("wtabm_vaapplymob_self");
        bill = SessionManager.showForm(parameter);
        DynamicObject main = bill.getModel().getDataEntity();
        assertEquals(data.person, main.getLong("personid.id"));
        assertEquals(data.attFile, main.getLong("attfile.id"));
        assertEquals(data.attFileVersion, main.getLong("attfilebasef7.id"));
        assertEquals(data.org, main.getLong("org.id"));
        assertEquals(Boolean.FALSE, bill.getVisible("vectorap"));
        bill.click("vectorap");
        assertTrue(bill.getShownForms().isEmpty());
    }

    @Test
    public void datePickChecksAndComputesTheTime() {
        pickPerson();
        pickType(0, "年假");
        AbstractFormView page = pickDates(0, data.day(2), data.day(0), "1", "1");
        assertEquals("结束日期不能早于开始日期。", lastTip(page));
        assertFalse(page.isClosed());
        page = pickDates(0, data.day(0), data.day(1), "1", "2");
        assertEquals("开始方式为全天时，结束方式也须为全天。", lastTip(page));
        assertNull(value("entrystartdate", 0));

        page = pickDates(0, data.day(0), data.day(1), "1", "1");
        assertTrue(page.isClosed());
        assertEquals("2天", value("entryapplytimetext", 0));
        assertEquals(data.day(0), value("owndate", 0));
        assertEquals("2天", total());
        focus(0);
        bill.click("startdateflex");
        assertEquals("2026-03-03", child(bill).getFormShowParameter().getCustomParam("enddate"));

        bill.invokeOperation("newentry");
        pickType(1, "事假");
        // Start is day 1 plus 10 h (36,000,000 ms) and end is day 1 plus 12 h 30 min, so method
        // "4" yields 2.5 hours.
        pickDates(1, new Date(data.day(1).getTime() + 10 * 3600_000L), new Date(data.day(1).getTime() + 12 * 3600_000L + 1800_000L),
            "4", "4");
        assertEquals("2.5小时", value("entryapplytimetext", 1));
        assertEquals("2天\n2.5小时", total());
        assertEquals(Boolean.TRUE, bill.getControlState("entryreason").get("mustInput"));
        // Changing the type of card 0 clears its dates and its time, so the total falls back to
        // card 1 alone.
        pickType(0, "事假");
        assertNull(value("entrystartdate", 0));
        assertNull(value("entryapplytimetext", 0));
        assertEquals("2.5小时", total());
    }

    /**
     * Opens the time-slot page for card 0.
     */
    private AbstractFormView openSlots() {
        focus(0);
        bill.click("flexentrytimeframe");
        return child(bill);
    }

    /**
     * Minutes are stored as seconds: 9 * 60 minutes becomes 32,400 seconds for 09:00.
     */
    private static void slot(AbstractFormView page, int row, int startMinute, int endMinute) {
        page.getModel().setValue("starttime", startMinute * 60, row);
        page.getModel().setValue("endtime", endMinute * 60, row);
    }

    @Test
    public void lactationMethodAndTimeSlots() {
        pickPerson();
        pickType(0, "哺乳假");
        assertEquals("1", value("specialvatype", 0));
        assertEquals(Boolean.TRUE, bill.getVisible("flexpanelbreleave"));
        assertEquals("胎数：1；出生日期：2025-12-02；哺乳期至：2026-12-01；每天可休1小时。",
            bill.getControlState("lactationdesc").get("text"));
        bill.click("flexentryspemeth");
        pickCard(child(bill), "typename", "自定义");
        assertEquals(3L, ((DynamicObject) value("specialvamethod", 0)).getLong("id"));
        pickDates(0, data.day(0), data.day(1), null, null);
        assertEquals("0小时", total());

        AbstractFormView slots = openSlots();
        assertEquals(2, slots.getModel().getEntryRowCount("entryentity"));
        assertEquals("时间范围2", slots.getModel().getValue("timerange", 1));
        slot(slots, 0, 9 * 60, 9 * 60 + 30);
        slot(slots, 1, 9 * 60 + 15, 10 * 60);
        slots.click("btn_ok");
        assertEquals("时间范围不能重叠。", lastTip(slots));
        // The page starts with 2 slots, so only 3 of the 4 additions succeed before the 5-slot
        // limit tip.
        for (int i = 0; i < 4; i++) {
            slots.invokeOperation("newentry");
        }
        assertEquals("最多增加5个时间范围设置。", lastTip(slots));
        assertEquals(5, slots.getModel().getEntryRowCount("entryentity"));
        ((CardEntry) slots.getControl("entryentity")).selectRows(2);
        // Deleting the third slot renumbers the rest, so index 3 is now labelled as the fourth
        // range.
        slots.invokeOperation("mob_deleteentry");
        assertEquals("时间范围4", slots.getModel().getValue("timerange", 3));
        slot(slots, 1, 14 * 60, 14 * 60 + 30);
        slots.click("btn_ok");
        assertTrue(slots.isClosed());
        // Two 30-minute slots on each of 2 days give 2 hours and 4 detail rows (2 days × 2 slots).
        assertEquals("09:00-09:30;14:00-14:30", value("timeframeshow", 0));
        assertEquals("2小时", value("entryapplytimetext", 0));
        assertEquals(4, ((DynamicObject) bill.getModel().getEntryRowEntity("entryentity", 0))
            .getDynamicObjectCollection("vadetailentry").size());
        bill.invokeOperation("newentry");
        pickType(1, "年假");
        pickDates(1, data.day(2), data.day(2), "1", "1");
        // Saving with an annual-leave card added is refused and stores nothing. mob_deleteentry
        // then removes that focused card.
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertEquals(0, DataStore.load("wtabm_vaapply").length);
        bill.invokeOperation("mob_deleteentry");

        slots = openSlots();
        // A slot from 14:00 to 15:00 plus the 09:00–09:30 slot makes 90 minutes a day, over the
        // 1-hour allowance. The slot text and the time are cleared.
        slot(slots, 1, 14 * 60, 15 * 60);
        slots.click("btn_ok");
        assertEquals("2026-03-02的哺乳假时长超过每天可休的1小时。", lastTip(bill));
        assertNull(value("timeframeshow", 0));
        assertNull(value("entryapplytimetext", 0));
    }

    @Test
    public void cardsAreAddedAndDeleted() {
        pickPerson();
        pickType(0, "年假");
        pickDates(0, data.day(0), data.day(0), "1", "1");
        bill.invokeOperation("newentry");
        pickType(1, "事假");
        pickDates(1, data.day(2), data.day(2), "1", "1");
        assertEquals(Boolean.TRUE, bill.getControlState("entryreason").get("mustInput"));
        assertEquals("1天\n8小时", total());
        Object[] header = bill.getClientActions().stream().filter(a -> "entryheader".equals(a[1])).reduce((a, b) -> b).get();
        assertEquals("休假信息2", header[3]);

        focus(0);
        bill.invokeOperation("mob_deleteentry");
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals("事假", ((DynamicObject) value("entryvacationtype", 0)).getString("name"));
        assertEquals("8小时", total());
    }

    @Test
    public void saveChecksRequiredFieldsQuotaAndTheFileVersion() {
        bill.invokeOperation("save");
        assertEquals("请填写“休假人”。", lastTip(bill));
        pickPerson();
        pickType(0, "年假");
        pickDates(0, data.day(0), data.day(4), "1", "1");
        assertEquals("“年假”额度不足：可用4天，本次申请5天。", lastTip(bill));
        assertNull(value("entryapplytimetext", 0));
        pickDates(0, data.day(2), data.day(3), "1", "1");
        assertEquals("2天", value("entryapplytimetext", 0));

        bill.invokeOperation("newentry");
        pickType(1, "事假");
        pickDates(1, data.day(1), data.day(1), "1", "1");
        bill.invokeOperation("save");
        assertEquals("休假信息2请填写“休假原因”。", lastTip(bill));
        bill.getModel().setValue("entryreason", "看病", 1);

        // A new file version is made current, so the next save first asks for confirmation.
        // Nothing is stored until the answer is Yes, and the bill is then saved with the new
        // version and both type names.
        long newVersion = VaBaseData.save("wtp_attfilebase", "boid", data.attFile, "number", "ATT001", "name", "张三",
            "attperson", data.person, "org", data.org).getLong("id");
        DynamicObject file = DataStore.loadSingle("wtp_attfile", data.attFile);
        file.set("currentversion", newVersion);
        DataStore.save(file);
        bill.invokeOperation("save");
        assertEquals("考勤档案已更新，单据将按最新的考勤档案信息处理，是否继续？", bill.getConfirm().getMessage());
        assertTrue(DataStore.load("wtabm_vaapply").length == 0);
        bill.answerConfirm(MessageBoxResult.Yes);
        DynamicObject saved = DataStore.load("wtabm_vaapply")[0];
        assertEquals(newVersion, saved.getLong("attfilebasef7.id"));
        assertEquals("A", saved.getString("billstatus"));
        assertEquals("年假,事假", saved.getString("vacationtypelist"));

        // After submit the bill is B, and adding a card is refused.
        bill.invokeOperation("submit");
        assertEquals("B", DataStore.load("wtabm_vaapply")[0].getString("billstatus"));
        bill.invokeOperation("newentry");
        assertEquals("当前单据状态不允许修改。", lastTip(bill));
    }

    @Test
    public void personInfoCheckOpensTheReminder() {
        DynamicObject baseSet = DataStore.load("wtp_varule")[0].getDynamicObjectCollection("entryentity").get(2)
            .getDynamicObject("baseset");
        baseSet.set("ischeckpersoninfo", true);
        DataStore.save(baseSet);
        DynamicObject person = DataStore.loadSingle("bos_user", data.person);
        person.set("gender", "1");
        DataStore.save(person);
        pickPerson();
        pickType(0, "哺乳假");
        pickDates(0, data.day(0), data.day(1), null, null);
        AbstractFormView reminder = child(bill);
        assertEquals("wtabm_personremindemob", reminder.getFormShowParameter().getFormId());
        assertEquals("员工信息不满足“哺乳假”的申请条件，请先维护员工信息。", reminder.getModel().getValue("textareafield"));
    }
}
