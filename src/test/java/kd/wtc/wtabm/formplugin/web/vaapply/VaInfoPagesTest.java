/*
 * Opens the smaller vacation pages directly through SessionManager with custom parameters, then
 * reads their models, visibility, control states and the forms they show. The store and sessions
 * are cleared before each test, so records made with the record helper exist only inside one test.
 * Covered are the quota distribution page, the detail page of one bill row, the PC and mobile
 * reminder pages, and the mobile vacation-type pop-up.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.DataStore;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaInfo;

/** The quota distribution page, the detail page, the reminder pages and the mobile type pop-up. */
public class VaInfoPagesTest {

    /**
     * Empties stored records and open views, so no test sees another test's data.
     */
    @Before
    public void reset() {
        DataStore.clear();
        SessionManager.clear();
    }

    /**
     * Creates and saves a record of the given entity with number and name, so pages can show the
     * name through a reference.
     */
    private static DynamicObject record(String entity, String number, String name) {
        DynamicObject record = EntityMetadataCache.getDataEntityType(entity).createInstance();
        record.set("number", number);
        record.set("name", name);
        DataStore.save(record);
        return record;
    }

    /**
     * Shows a form with the given custom parameters and returns its view.
     */
    private static AbstractFormView open(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        return SessionManager.showForm(parameter);
    }

    /**
     * Builds one usable-quota item in unit "A". Own and usable values are parsed from strings, so
     * "1.5" keeps its fraction.
     */
    private static UsableQuotaInfo quota(long qtType, String own, String usable) {
        UsableQuotaInfo info = new UsableQuotaInfo();
        info.setQtTypeId(qtType);
        info.setOwnValue(new BigDecimal(own));
        info.setUsableValue(new BigDecimal(usable));
        info.setUnit("A");
        return info;
    }

    @Test
    public void quotaPageShowsOneRowPerItem() {
        long annual = record("wtp_qttype", "Q1", "年假额度").getLong("id");
        long tuneOff = record("wtp_qttype", "Q2", "调休额度").getLong("id");
        Map<String, Object> params = new HashMap<>();
        // The list reaches the page as one JSON string under QUOTA_INFO, and its rows keep the
        // given order.
        params.put(VaQuotaInfoEdit.QUOTA_INFO, JSON.toJSONString(Arrays.asList(quota(annual, "5", "3"), quota(tuneOff, "2", "1.5"))));

        DynamicObjectCollection rows = open("wtabm_vaquotainfo", params).getModel().getEntryEntity("entryentity");

        assertEquals(2, rows.size());
        assertEquals("调休额度", rows.get(1).getDynamicObject("qttype").getString("name"));
        assertEquals(0, new BigDecimal("1.5").compareTo(rows.get(1).getBigDecimal("usablevalue")));
        assertEquals("A", rows.get(0).getString("unit"));
        // Without that parameter the page shows no rows.
        assertTrue(open("wtabm_vaquotainfo", new HashMap<>()).getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    public void detailPageListsTheDetailRowsOfTheParentRow() {
        long restDay = record("wtbd_datetype", "2", "休息日").getLong("id");
        // The detail page reads the parent row named by ROWINDEX, here the second row. That row
        // gets two details of 1 and 2 hours on 03-01 and 03-02.
        BillShowParameter billParameter = new BillShowParameter();
        billParameter.setFormId("wtabm_vaapply");
        AbstractFormView bill = SessionManager.showForm(billParameter);
        bill.getModel().createNewEntryRow("entryentity");
        bill.getModel().createNewEntryRow("entryentity");
        DynamicObjectCollection details = bill.getModel().getEntryRowEntity("entryentity", 1)
            .getDynamicObjectCollection("vadetailentry");
        for (int hours = 1; hours <= 2; hours++) {
            DynamicObject detail = details.addNew();
            detail.set("vaentrydate", "2026-03-0" + hours);
            detail.set("vaentrydatetype", restDay);
            detail.set("vaentryapplytimehour", hours);
            detail.set("vaentryunit", "B");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("ROWINDEX", 1);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtabm_vainfodetail");
        parameter.setCustomParams(params);
        // The page is shown from the bill view and then found by its page id.
        bill.showForm(parameter);

        DynamicObjectCollection rows = SessionManager.getView(parameter.getPageId()).getModel().getEntryEntity("entryentity");

        assertEquals(2, rows.size());
        assertEquals("休息日", rows.get(0).getDynamicObject("datetype").getString("name"));
        // The second detail maps its hours to detailapplytime and its date string to vadetaildate.
        assertEquals(0, new BigDecimal(2).compareTo(rows.get(1).getBigDecimal("detailapplytime")));
        assertEquals("2026-03-02", new SimpleDateFormat("yyyy-MM-dd").format(rows.get(1).getDate("vadetaildate")));
    }

    @Test
    public void reminderPageShowsTheTipsAndOpensTheEmployeeFile() {
        Map<String, Object> params = new HashMap<>();
        params.put("TIPS", "请先维护生育信息。");
        params.put("ENTITYID", "wtabm_vaapplyself");
        AbstractFormView page = open("wtabm_personreminde", params);
        // TIPS fills the text area.
        assertEquals("请先维护生育信息。", page.getModel().getValue("textareafield"));
        assertEquals(Boolean.TRUE, page.getVisible("btnok"));

        // OK on the PC page opens the employee file form in a new main tab, with hssc as the
        // rights app.
        page.click("btnok");

        FormShowParameter opened = page.getShownForms().get(0);
        assertEquals("hspm_myermanfile", opened.getFormId());
        assertEquals(ShowType.MainNewTabPage, opened.getOpenStyle().getShowType());
        assertEquals("hssc", opened.getCustomParam("checkRightAppId"));

        params.put("ENTITYID", "wtabm_vaapply");
        // The mobile variant hides the OK button and the second text area, and its OK opens the
        // mobile home as a floating page.
        AbstractFormView mobile = open("wtabm_personremindemob", params);
        assertEquals(Boolean.FALSE, mobile.getVisible("btnok"));
        assertEquals(Boolean.FALSE, mobile.getVisible("textareafield1"));
        mobile.click("btnok");
        assertEquals("hspm_moberhome", mobile.getShownForms().get(0).getFormId());
        assertEquals(ShowType.Floating, mobile.getShownForms().get(0).getOpenStyle().getShowType());
    }

    @Test
    public void typePopUpFillsRowsFromItsList() {
        // Each item is a map of strings. The first one deducts quota and has a remaining time; the
        // second has neither.
        List<Map<String, String>> items = new ArrayList<>();
        Map<String, String> annual = new HashMap<>();
        annual.put("id", "1");
        annual.put("name", "年假");
        annual.put("isdeduction", "true");
        annual.put("remaintime", "3.5");
        annual.put("remainunit", "A");
        annual.put("minApplyTime", "0.50");
        annual.put("unit", "A");
        Map<String, String> personal = new HashMap<>();
        personal.put("id", "2");
        personal.put("name", "事假");
        personal.put("minApplyTime", "0.00");
        personal.put("unit", "B");
        items.add(annual);
        items.add(personal);
        Map<String, Object> params = new HashMap<>();
        params.put("headtext", "请选择休假类型");
        params.put("selcusstyle", items);

        AbstractFormView popUp = open("wtabm_voapplytype", params);

        DynamicObjectCollection rows = popUp.getModel().getEntryEntity("entryentity");
        assertEquals("请选择休假类型", popUp.getControlState("labtype").get("text"));
        assertTrue(rows.get(0).getBoolean("isdeduction"));
        assertEquals("3.5", rows.get(0).getString("remaintime"));
        // Unit "A" is shown as days and "B" as hours. A minimum of 0.00 is shown as a dash, and a
        // missing isdeduction reads as false.
        assertEquals("天", rows.get(0).getString("unit"));
        assertEquals("按天请假，0.50天起申请。", rows.get(0).getString("voapplymode"));
        assertFalse(rows.get(1).getBoolean("isdeduction"));
        assertEquals("按小时请假，-小时起申请。", rows.get(1).getString("voapplymode"));
    }
}
