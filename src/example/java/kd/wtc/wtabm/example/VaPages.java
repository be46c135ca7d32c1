package kd.wtc.wtabm.example;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;

/** What a user does on the vacation pages: the start and the tests act through these. */
public final class VaPages {

    private VaPages() {
    }

    public static AbstractFormView openBill(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        return SessionManager.showForm(parameter);
    }

    /** Opens a mobile page of a bill, with the workflow flag that a workflow entry passes (null for none). */
    public static AbstractFormView openMobile(String formId, Object pkId, Object flagWorkFlow) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setCustomParam("flagWorkFlow", flagWorkFlow);
        return SessionManager.showForm(parameter);
    }

    /** The show parameter of the form the view opened last. */
    public static FormShowParameter lastShown(AbstractFormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        // Fails when the view has opened no form.
        return shown.get(shown.size() - 1);
    }

    /** The form the view opened last. */
    public static AbstractFormView lastOpened(AbstractFormView view) {
        // The show parameter carries only the page id, so the view is looked up in the session.
        return SessionManager.getView(lastShown(view).getPageId());
    }

    /**
     * Clicking vacationtype opens a list picker as the newest form. Selecting and returning writes
     * the type back to the page.
     */
    public static AbstractFormView chooseType(AbstractFormView page, long type) {
        ((BasedataEdit) page.getControl("vacationtype")).click();
        ListView picker = (ListView) lastOpened(page);
        picker.select(type);
        picker.returnSelected();
        return page;
    }

    public static void range(AbstractFormView page, String start, String end, int startMethod, int endMethod) {
        // Sends what the time-range control sends on a change. For example, "2026-03-02",
        // "2026-03-03", 1, 1 gives
        // {"date":["2026-03-02","2026-03-03"],"startMethod":1,"endMethod":1}.
        page.customEvent("wtctimerange", "rangeChange",
            "{\"date\":[\"" + start + "\",\"" + end + "\"],\"startMethod\":" + startMethod + ",\"endMethod\":" + endMethod + "}");
    }

    public static String lastTip(AbstractFormView page) {
        List<String> tips = page.getNotifications();
        // null when the page has shown no tip.
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    /** Adds a row through the entry page: type, whole days, OK. */
    public static void addRow(AbstractFormView bill, long type, String start, String end) {
        bill.invokeOperation("opaddnewpage");
        // The entry page is the form the add operation opened last.
        AbstractFormView page = chooseType(lastOpened(bill), type);
        // Method 1 at both ends gives the whole days this helper is for.
        range(page, start, end, 1, 1);
        page.click("btnok");
    }
}
