// Stand-in for the attendance base service's common bill helpers.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

public class BillCommonService {

    private static final BillCommonService INSTANCE = new BillCommonService();

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    /** The app whose rights apply to the form: the one it was opened in, else the attendance app. */
    public String getAuthAppIdForFormPlugin(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        return appId == null ? "wtam" : appId;
    }

    /** Whether the form was opened from a workflow task, which gives the bill as businessKey. */
    public boolean sourceWF(IFormView view) {
        return view.getFormShowParameter().getCustomParam("businessKey") != null;
    }

    /** When the attendance file has a newer version than the bill's, the bill takes it and the user is told. */
    public void showAttFileChangeInfoAndUpdate(IFormView view, IDataModel model, UnifyBillApplyAttr applyAttr) {
        DynamicObject bill = model.getDataEntity();
        DynamicObject attFile = new HRBaseServiceHelper("wtp_attfile").loadSingle(bill.getLong("attfile.id"));
        long current = attFile == null ? 0L : attFile.getLong("currentversion.id");
        if (current != 0L && current != bill.getLong(applyAttr.getAttFileF7Key() + ".id")) {
            model.setValue(applyAttr.getAttFileF7Key(), current);
            view.showTipNotification(ResManager.loadKDString("考勤档案“{0}”已变更，单据已按最新的档案信息更新。",
                "BillCommonService_0", "wtc-wtbs-business", bill.getString("attfile.name")));
        }
    }
}
