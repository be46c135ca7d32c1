// Stand-in for the attendance base service's mobile page navigation: the edit, view, change and result pages of a bill.
package kd.wtc.wtbs.business.mobile;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

public class BillContainerService {

    /** What a page hands back when the bill it showed is gone. */
    public static final String DEL_PAGE = "WTC_DEL_PAGE";

    private static final BillContainerService INSTANCE = new BillContainerService();

    public static BillContainerService getInstance() {
        return INSTANCE;
    }

    private static void openBill(IFormView view, String formId, Object pkId, BillOperationStatus status, Map<String, Object> params) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setBillStatus(status);
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(parameter);
    }

    public void openDetailPageOfSave(IFormView view, String formId, long pkId, Map<String, Object> params) {
        openBill(view, formId, pkId, BillOperationStatus.VIEW, params);
    }

    public void openDetailPage(IFormView view, String formId, long pkId, Map<String, Object> params) {
        openBill(view, formId, pkId, BillOperationStatus.VIEW, params);
    }

    public void openEditPage(IFormView view, String formId, long pkId, Map<String, Object> params) {
        openBill(view, formId, pkId, BillOperationStatus.EDIT, params);
    }

    public void openChangePage(IFormView view, String formId, Map<String, Object> params) {
        openBill(view, formId, null, BillOperationStatus.ADDNEW, params);
    }

    /** The result page after a submit: the application's name and the bill to view. */
    public void openSuccessPage(IFormView view, String applyName, String formId, long pkId) {
        FormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("wtbs_mobsuccess");
        parameter.setCustomParam("applyName", applyName);
        parameter.setCustomParam("billFormId", formId);
        parameter.setCustomParam("pkId", pkId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(parameter);
    }

    /** Back to the page the bill came from, telling it the bill is gone. */
    public void returnSource(IFormView view) {
        view.returnDataToParent(DEL_PAGE);
        view.close();
    }
}
