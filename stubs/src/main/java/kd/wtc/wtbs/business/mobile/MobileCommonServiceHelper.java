// Stand-in for the attendance base service's mobile helpers: the current user, the user's attendance files, the open, the file check, workflow editing.
package kd.wtc.wtbs.business.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.bill.BillCommonService;

public class MobileCommonServiceHelper {

    private static final MobileCommonServiceHelper INSTANCE = new MobileCommonServiceHelper();

    public static MobileCommonServiceHelper getInstance() {
        return INSTANCE;
    }

    /** A bill page opened from a workflow task shows the task's bill (businessKey). */
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter parameter = args.getFormShowParameter();
        Object businessKey = parameter.getCustomParam("businessKey");
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() == null && businessKey != null) {
            ((BillShowParameter) parameter).setPkId(Long.valueOf(businessKey.toString()));
        }
    }

    public Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's enabled attendance files: id, number and name. */
    public List<Map<String, String>> getAttFile(Long userId) {
        List<Map<String, String>> files = new ArrayList<>();
        QFilter filter = new QFilter("attperson", "=", userId).and(new QFilter("enable", "=", "1"));
        for (DynamicObject file : new HRBaseServiceHelper("wtp_attfile").loadDynamicObjectArray(filter.toArray())) {
            Map<String, String> item = new HashMap<>();
            item.put("id", file.getString("id"));
            item.put("number", file.getString("number"));
            item.put("name", file.getString("name"));
            files.add(item);
        }
        return files;
    }

    /** Whether a bill can be made on the page's attendance file; when not, the reason is shown. */
    public boolean judgeAttFile(IFormView view, String billName) {
        DynamicObject attFile = new HRBaseServiceHelper("wtp_attfile").loadSingle(view.getModel().getDataEntity().getLong("attfile.id"));
        String message = BillCommonService.getInstance().judgeAttFile(attFile, billName);
        if (!message.isEmpty()) {
            view.showTipNotification(message);
        }
        return message.isEmpty();
    }

    /** The workflow node may change the bill only while it waits with its submitter: saved or to resubmit. */
    public boolean isEditable(IDataModel model) {
        String status = model.getDataEntity().getString("billstatus");
        return "A".equals(status) || "G".equals(status);
    }
}
