/*
 * Drives the single-row vacation entry page opened from a self-service vacation bill, using the
 * VaPages helpers and a VaBaseData fixture built on Monday 2026-03-02. Each test starts from the
 * bill opened in the @Before step and opens the entry page from it. It then picks a vacation type,
 * sends range events, and reads the computed leave time, the last tip, or whether OK closed the
 * page and returned data. Several tests change stored quota, base-set, permission or file records
 * through DataStore partway through, so later assertions depend on that order of steps.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoVo;
import kd.wtc.wtabm.example.VaBaseData;
import kd.wtc.wtabm.example.VaPages;

/** The entry page of one row: type, dates and leave time, checks, lactation slots and OK. */
public class VaInfoEditTest {

    /**
     * Rebuilt before each test by openBill, which the rights test also calls again after switching
     * the current user.
     */
    private VaBaseData data;
    /**
     * The parent bill that entry pages are opened from; the rights test reassigns it to another
     * bill form.
     */
    private AbstractFormView bill;

    /**
     * Sets org, apply type radio "0" and the attendance file before any entry page opens, so each
     * page opened from this bill has them on its parent.
     */
    @Before
    public void openBill() {
        data = VaBaseData.create(LocalDate.of(2026, 3, 2));
        bill = VaPages.openBill("wtabm_vaapplyself", null);
        bill.getModel().setValue("org", data.org);
        bill.getModel().setValue("applytyperadio", "0");
        bill.getModel().setValue("attfile", data.attFile);
    }

    /**
     * Opens the add-new entry page through the service call and returns the form the bill showed
     * last.
     */
    private AbstractFormView openEntryPage() {
        VaApplyService.showAddNewPage(bill, new HRDataBaseEdit());
        return VaPages.lastOpened(bill);
    }

    @Test
    public void typePickerOffersThePersonsTypesWithTheirQuota() {
        AbstractFormView page = openEntryPage();
        ((BasedataEdit) page.getControl("vacationtype")).click();
        ListView picker = (ListView) VaPages.lastOpened(page);
        // Three types are offered to the fixture person, with annual leave first.
        assertEquals(3, picker.getRows().size());
        assertEquals("年假", picker.getRows().get(0).getString("name"));
        picker.select(data.annualLeave);
        picker.returnSelected();

        assertEquals(data.annualLeave, page.getModel().getDataEntity().getLong("vacationtype.id"));
        // The last client action carries the shown text: the annual-leave name gets a suffix with
        // its remaining quota of 4 days, the amount later tests see as available.
        Object[] shown = page.getClientActions().get(page.getClientActions().size() - 1);
        assertEquals("年假（剩余4天）", ((Object[]) shown[2])[1]);
        assertEquals(Boolean.TRUE, page.getVisible("quotainfo"));
        // A fuzzy search on the shared character finds both leave types, and only the annual leave
        // carries the remaining-quota suffix.
        List<List<Object>> found = ((BasedataEdit) page.getControl("vacationtype")).fuzzySearch("假");
        assertEquals("年假（剩余4天）", found.get(0).get(2));
        assertEquals("事假", found.get(1).get(2));
    }

    @Test
    public void rangeChangesComputeTheLeaveTimeFromTheShifts() {
        AbstractFormView page = VaPages.chooseType(openEntryPage(), data.annualLeave);
        // A full-day range (method 1 at both ends) from Monday 03-02 to Thursday 03-05 spans four
        // working days, so 4 days; owndate takes the start date.
        VaPages.range(page, "2026-03-02", "2026-03-05", 1, 1);
        assertEquals("4天", page.getModel().getValue("applytime"));
        assertEquals("2026-03-02", new SimpleDateFormat("yyyy-MM-dd").format(page.getModel().getValue("owndate")));
        // Friday 03-06 to Monday 03-09 covers four calendar days but only two shift days, because
        // the weekend is not counted.
        VaPages.range(page, "2026-03-06", "2026-03-09", 1, 1);
        assertEquals("2天", page.getModel().getValue("applytime"));
        // Method 3 at both ends of one day gives half a day.
        VaPages.range(page, "2026-03-03", "2026-03-03", 3, 3);
        assertEquals("0.5天", page.getModel().getValue("applytime"));

        // Personal leave is counted in hours. Method 4 takes clock times, so 10:00 to 12:30 gives
        // 2.5 hours.
        VaPages.chooseType(page, data.personalLeave);
        page.getModel().setValue("reasontext", "看病");
        VaPages.range(page, "2026-03-03 10:00", "2026-03-03 12:30", 4, 4);
        assertEquals("2.5小时", page.getModel().getValue("applytime"));
    }

    @Test
    public void chooseTimeAnswersWithTheDaysShift() {
        AbstractFormView page = VaPages.chooseType(openEntryPage(), data.personalLeave);
        // Tuesday 03-03 is a working day, so the start answer carries its 09:00-18:00 shift.
        // Saturday 03-07 is a rest day and is answered with the whole day, 00:00 to 23:59.
        page.customEvent("wtctimerange", "setChooseTime", "{\"date\":\"2026-03-03 00:00\",\"type\":\"start\"}");
        page.customEvent("wtctimerange", "setChooseTime", "{\"date\":\"2026-03-07\",\"type\":\"end\"}");
        @SuppressWarnings("unchecked")
        List<Object> sent = (List<Object>) page.getControlState("wtctimerange").get("data");
        // Each setChooseTime appends its response to the control state data, so the last two
        // entries are the start and end answers in that order.
        Map<?, ?> workDay = (Map<?, ?>) sent.get(sent.size() - 2);
        Map<?, ?> restDay = (Map<?, ?>) sent.get(sent.size() - 1);
        assertEquals("[2026-03-03 09:00:00, 2026-03-03 18:00:00]", workDay.get("args").toString());
        assertEquals("[2026-03-07 00:00:00, 2026-03-07 23:59:00]", restDay.get("args").toString());
        assertEquals("chooseTimeResponse", restDay.get("event"));
    }

    @Test
    public void checksRefuseTheRowAndNothingGoesBack() {
        AbstractFormView page = VaPages.chooseType(openEntryPage(), data.annualLeave);
        // A start later than the end is refused.
        VaPages.range(page, "2026-03-05", "2026-03-03", 1, 1);
        assertEquals("开始时间不能晚于结束时间。", VaPages.lastTip(page));
        // Once the start method is full day (1), an end method of 2 is refused.
        VaPages.range(page, "2026-03-03", "2026-03-04", 1, 2);
        assertEquals("开始方式为全天时，结束方式也须为全天。", VaPages.lastTip(page));
        // Five working days, 03-02 to 03-06, are more than the 4 days left on the annual quota.
        VaPages.range(page, "2026-03-02", "2026-03-06", 1, 1);
        assertEquals("“年假”额度不足：可用4天，本次申请5天。", VaPages.lastTip(page));

        VaPages.chooseType(page, data.personalLeave);
        // Half an hour is under the one-hour minimum for personal leave.
        VaPages.range(page, "2026-03-03 10:00", "2026-03-03 10:30", 4, 4);
        assertEquals("申请时长不能少于1小时。", VaPages.lastTip(page));

        // A stored bill in status B for the same file holds a method-3 half day on day(2), the
        // base date plus two, which is 03-04.
        DynamicObject other = VaBaseData.save("wtabm_vaapply", "billno", "VA-OLD", "billstatus", "B", "attfile", data.attFile);
        DynamicObject row = other.getDynamicObjectCollection("entryentity").addNew();
        row.set("entrystartdate", data.day(2));
        row.set("entryenddate", data.day(2));
        row.set("entrystartmethod", "3");
        row.set("entryendmethod", "3");
        DataStore.save(other);
        page.getModel().setValue("reasontext", "家事");
        // 13:00 to 14:00 reaches into that half day, so the range is refused. OK repeats the same
        // check and neither returns data nor closes the page.
        VaPages.range(page, "2026-03-04 13:00", "2026-03-04 14:00", 4, 4);
        assertEquals("休假时间与单据VA-OLD的休假时间重叠。", VaPages.lastTip(page));
        page.click("btnok");
        assertEquals("休假时间与单据VA-OLD的休假时间重叠。", VaPages.lastTip(page));
        assertNull(page.getReturnData());
        assertFalse(page.isClosed());
        // the afternoon of the 09:00-18:00 shift starts at 13:30
        VaPages.range(page, "2026-03-04 10:00", "2026-03-04 12:30", 4, 4);
        // With no clash left, OK closes the page.
        page.click("btnok");
        assertTrue(page.isClosed());
    }

    @Test
    public void quotaCountsTheBillsOtherRowsAndItsOverdraft() {
        // The bill already holds an annual-leave row for 03-02 to 03-03, two days, which the new
        // page counts against the same quota.
        VaPages.addRow(bill, data.annualLeave, "2026-03-02", "2026-03-03");
        bill.invokeOperation("opaddnewpage");
        AbstractFormView page = VaPages.chooseType(VaPages.lastOpened(bill), data.annualLeave);
        // Three new days plus the two on the bill make 5 against 4 available.
        VaPages.range(page, "2026-03-04", "2026-03-06", 1, 1);
        assertEquals("“年假”额度不足：可用4天，本次申请5天。", VaPages.lastTip(page));
        page.click("btnok");
        assertFalse(page.isClosed());

        // An overdraft allowance of one day on the quota detail raises the limit to 4 + 1 = 5.
        DynamicObject quota = DataStore.load("wtp_quotadetail")[0];
        quota.set("canbeodvalue", BigDecimal.ONE);
        DataStore.save(quota);
        // 03-04 to 03-09 is four working days, which makes 6 with the other row and is still above
        // 5.
        VaPages.range(page, "2026-03-04", "2026-03-09", 1, 1);
        assertEquals("“年假”额度不足：可用4天，本次申请6天。", VaPages.lastTip(page));
        // Back at 5 days, the page only warns of one day of overdraft, and OK accepts the row.
        VaPages.range(page, "2026-03-04", "2026-03-06", 1, 1);
        assertEquals("“年假”额度不足，本次申请将透支1天。", VaPages.lastTip(page));
        page.click("btnok");
        assertTrue(page.isClosed());
        assertEquals(2, bill.getModel().getEntryRowCount("entryentity"));
        // Editing row 0 leaves its own two days out: its new three days, 03-09 to 03-11, plus the
        // other row's three make 6.
        bill.getModel().setEntryCurrentRowIndex("entryentity", 0);
        bill.invokeOperation("editrow");
        page = VaPages.lastOpened(bill);
        VaPages.range(page, "2026-03-09", "2026-03-11", 1, 1);
        assertEquals("“年假”额度不足：可用4天，本次申请6天。", VaPages.lastTip(page));

        // The first detail now ends on day(6), and a new 5-day detail runs from day(7) to day(13).
        // The edited days 03-09 to 03-11 then draw on the new detail, so OK and save both pass.
        quota.set("useenddate", data.day(6));
        DataStore.save(quota);
        VaBaseData.save("wtp_quotadetail", "attfile", data.attFile, "qttype", quota.getLong("qttype.id"), "ownvalue",
            new BigDecimal(5), "unit", "A", "usestartdate", data.day(7), "useenddate", data.day(13));
        VaPages.range(page, "2026-03-09", "2026-03-11", 1, 1);
        page.click("btnok");
        assertTrue(page.isClosed());
        assertTrue(bill.invokeOperation("save").isSuccess());
    }

    @Test
    public void rowsOfAFileWithoutRightsOrDisabledAreRefused() {
        // As the clerk, with the clerk's organization rights removed, both the bill save and the
        // entry page refuse the fixture person's file.
        RequestContext.get().setCurrUserId(data.clerk);
        bill = VaPages.openBill("wtabm_vaapply", null);
        bill.getModel().setValue("org", data.org);
        bill.getModel().setValue("attfile", data.attFile);
        VaPages.addRow(bill, data.annualLeave, "2026-03-03", "2026-03-03");
        DataStore.delete("perm_userorg", new QFilter("user", "=", data.clerk));
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertEquals("无考勤档案“张三”的数据权限。", VaPages.lastTip(bill));
        AbstractFormView page = VaPages.chooseType(openEntryPage(), data.annualLeave);
        VaPages.range(page, "2026-03-02", "2026-03-02", 1, 1);
        assertEquals("无考勤档案“张三”的数据权限。", VaPages.lastTip(page));
        page.click("btnok");
        assertFalse(page.isClosed());

        // Back as the person with a fresh bill, a file set to enable "0" is refused as no longer
        // valid.
        RequestContext.get().setCurrUserId(data.person);
        openBill();
        DynamicObject file = DataStore.loadSingle("wtp_attfile", data.attFile);
        file.set("enable", "0");
        DataStore.save(file);
        page = VaPages.chooseType(openEntryPage(), data.annualLeave);
        VaPages.range(page, "2026-03-02", "2026-03-02", 1, 1);
        assertEquals("考勤档案“张三”已失效。", VaPages.lastTip(page));
        page.click("btnok");
        assertFalse(page.isClosed());
    }

    @Test
    public void lactationSlotsGiveOneDetailRowADay() {
        DynamicObject baseSet = DataStore.load("wtp_vabaseset", new QFilter("number", "=", "BS03"))[0];
        baseSet.set("maxapplytime", new BigDecimal(10));
        DataStore.save(baseSet);
        bill.invokeOperation("opaddnewpage");
        // Choosing the lactation type sets the special type to "1" and shows the lactation panel.
        AbstractFormView page = VaPages.chooseType(VaPages.lastOpened(bill), data.lactationLeave);
        assertEquals("1", page.getModel().getValue("spvacationtype"));
        assertEquals(Boolean.TRUE, page.getVisible("flexpanelap11"));
        page.getModel().setValue("lactatstart", data.day(0));
        page.getModel().setValue("lactatend", data.day(1));
        // Time range values are seconds of the day, so 9 * 3600 to 10 * 3600 means 09:00 to 10:00.
        page.getModel().setValue("valactattype", 3L);
        page.getModel().setValue("timerangefieldstart1", 9 * 3600);
        page.getModel().setValue("timerangefieldend1", 10 * 3600);
        // Generating over day(0) to day(1) gives one detail row per day of one hour each, 2 hours
        // in all.
        page.invokeOperation("lactatcreate");

        List<DynamicObject> rows = page.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(0, BigDecimal.ONE.compareTo(rows.get(1).getBigDecimal("perapplytime")));
        assertEquals(9 * 3600, rows.get(1).getInt("timerangefieldstart6"));
        assertEquals("2小时", page.getModel().getValue("applytime"));
        // Moving the second row's end to 09:30 removes half an hour, leaving 1.5 hours.
        page.getModel().setValue("timerangefieldend6", 9 * 3600 + 1800, 1);
        assertEquals("1.5小时", page.getModel().getValue("applytime"));

        // A second slot, 10:00 to 11:00, makes two hours a day, more than the one hour allowed, so
        // OK returns nothing.
        page.invokeOperation("newtimefield");
        page.getModel().setValue("timerangefieldstart2", 10 * 3600);
        page.getModel().setValue("timerangefieldend2", 11 * 3600);
        page.invokeOperation("lactatcreate");
        page.getModel().setValue("lactatreasontext", "哺乳");
        page.click("btnok");
        assertEquals("2026-03-02的哺乳假时长超过每天可休的1小时。", VaPages.lastTip(page));
        assertNull(page.getReturnData());

        // Removing the added slot and generating again brings each day back within the limit, so
        // the bill saves.
        page.invokeOperation("deltimefield");
        page.invokeOperation("lactatcreate");
        page.click("btnok");
        assertTrue(bill.invokeOperation("save").isSuccess());
        // Editing the saved row shows the lactation range instead of the general time range, with
        // the dates, the slot and both detail rows restored.
        AbstractFormView reopened = VaPages.openBill("wtabm_vaapplyself", bill.getModel().getDataEntity().getPkValue());
        reopened.getModel().setEntryCurrentRowIndex("entryentity", 0);
        reopened.invokeOperation("editrow");
        AbstractFormView edit = VaPages.lastOpened(reopened);
        assertEquals(Boolean.FALSE, edit.getVisible("wtctimerange"));
        assertEquals(Boolean.TRUE, edit.getVisible("lactatdaterange"));
        assertEquals(data.day(1), edit.getModel().getValue("lactatend"));
        assertEquals(9 * 3600, edit.getModel().getDataEntity().getInt("timerangefieldstart1"));
        assertEquals(2, edit.getModel().getEntryRowCount("entryentity"));
        assertEquals("胎数：1；出生日期：2025-12-02；哺乳期至：2026-12-01；每天可休1小时。", edit.getControlState("lactationdesc").get("text"));
        // Switching valactattype from 3 to 2 moves the first row's slot start to 17:00.
        edit.getModel().setValue("valactattype", 2L);
        assertEquals(17 * 3600, edit.getModel().getEntryRowEntity("entryentity", 0).getInt("timerangefieldstart6"));
    }

    @Test
    public void lactationRowsClashOnlyInTheirDailySlots() {
        bill.invokeOperation("opaddnewpage");
        AbstractFormView page = VaPages.chooseType(VaPages.lastOpened(bill), data.personalLeave);
        page.getModel().setValue("reasontext", "办事");
        // A personal leave of 03-04 14:00 to 16:00 is saved on the first bill.
        VaPages.range(page, "2026-03-04 14:00", "2026-03-04 16:00", 4, 4);
        page.click("btnok");
        assertTrue(bill.invokeOperation("save").isSuccess());

        // A second bill for the same file submits type-1 lactation leave over day(0) to day(4).
        AbstractFormView lactation = VaPages.openBill("wtabm_vaapplyself", null);
        lactation.getModel().setValue("org", data.org);
        lactation.getModel().setValue("attfile", data.attFile);
        lactation.invokeOperation("opaddnewpage");
        page = VaPages.chooseType(VaPages.lastOpened(lactation), data.lactationLeave);
        page.getModel().setValue("lactatstart", data.day(0));
        page.getModel().setValue("lactatend", data.day(4));
        page.getModel().setValue("valactattype", 1L);
        page.click("btnok");
        assertTrue(page.isClosed());
        assertTrue(lactation.invokeOperation("submit").isSuccess());

        // The first bill still saves because its afternoon hours miss the lactation slots. A new
        // 09:30 to 11:00 range on 03-05 meets them and is refused, naming the lactation bill.
        assertTrue(bill.invokeOperation("save").isSuccess());
        bill.invokeOperation("opaddnewpage");
        page = VaPages.chooseType(VaPages.lastOpened(bill), data.personalLeave);
        VaPages.range(page, "2026-03-05 09:30", "2026-03-05 11:00", 4, 4);
        assertEquals("休假时间与单据VA000002的休假时间重叠。", VaPages.lastTip(page));
    }

    @Test
    public void okReturnsTheRowToTheBill() {
        // OK returns a Base64-serialized VaInfoVo. It holds unit "A", the two days as 2 days and
        // 16 hours, and the row itself as a nested Base64 string.
        AbstractFormView page = VaPages.chooseType(openEntryPage(), data.annualLeave);
        VaPages.range(page, "2026-03-02", "2026-03-03", 1, 1);
        page.click("btnok");

        assertTrue(page.isClosed());
        VaInfoVo vaInfoVo = SerializationUtils.deSerializeFromBase64((String) page.getReturnData());
        assertEquals("A", vaInfoVo.getUnit());
        assertEquals(0, new BigDecimal(2).compareTo(vaInfoVo.getEntryVaTimeDay()));
        assertEquals(0, new BigDecimal(16).compareTo(vaInfoVo.getEntryVaTimeHour()));
        DynamicObject row = SerializationUtils.deSerializeFromBase64(vaInfoVo.getDynamicObjectBase64());
        assertEquals(data.annualLeave, row.getLong("vacationtype.id"));
    }
}
