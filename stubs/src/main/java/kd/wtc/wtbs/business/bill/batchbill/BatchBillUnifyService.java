// Stand-in for the attendance base service's batch bill service: the per-row result form of a failed batch check, the change history.
package kd.wtc.wtbs.business.bill.batchbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BatchBillUnifyService {

    private static final BatchBillUnifyService INSTANCE = new BatchBillUnifyService();

    public static BatchBillUnifyService getInstance() {
        return INSTANCE;
    }

    /** The result form of the failed rows (one error a row) among the bill's rows; null for a bill of one row or no error. */
    public FormShowParameter getBatchBillCheckResultForm(Object source, OperationResult result, IPageCache pageCache,
                                                         int entryRowCount) {
        ArrayList<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        if (entryRowCount < 2 || messages.isEmpty()) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtbs_batchbillcheckresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("共{0}条，成功{1}条，失败{2}条", "BatchBillUnifyService_0",
            "wtc-wtbs-business", entryRowCount, entryRowCount - messages.size(), messages.size()));
        parameter.setCustomParam("messages", messages);
        return parameter;
    }

    /**
     * The change chain of the bill as a list of formId: the original and its changes up to the bill (by "parent"
     * while "ischangebill"), the bill and the changes made of it; in container flexformhis (floating on mobile).
     */
    public void loadHisBill(IFormView view, DynamicObject bill, String formId, boolean isMob) {
        HRBaseServiceHelper helper = HRBaseServiceHelper.create(formId);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject up = helper.loadSingle(bill.getLong("parent")); up != null;
             up = up.getBoolean("ischangebill") ? helper.loadSingle(up.getLong("parent")) : null) {
            ids.add(up.getPkValue());
        }
        for (DynamicObject down = bill; down != null && down.getLong("id") != 0L;
             down = helper.loadDynamicObject(new QFilter("parent", "=", down.getLong("id")))) {
            ids.add(down.getPkValue());
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        parameter.setCustomParam("billno", bill.getString("billno"));
        parameter.getOpenStyle().setShowType(isMob ? ShowType.Floating : ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexformhis");
        view.showForm(parameter);
    }
}
