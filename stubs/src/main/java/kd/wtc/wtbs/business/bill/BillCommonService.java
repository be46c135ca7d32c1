// Stand-in for the attendance base service's common bill helpers.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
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

    /** Copies the values of the same-named fields of a child page's data onto a bill row. */
    public static void writeInfo2Model(DynamicObject source, DynamicObject targetRow) {
        for (IDataEntityProperty property : targetRow.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!"id".equals(name) && !"seq".equals(name) && !(property instanceof DynamicCollectionProperty)
                && source.containsProperty(name)) {
                targetRow.set(name, source.get(name));
            }
        }
    }

    /** Writes the same-named fields of a source row that the bill row has not filled yet onto it, through the model. */
    public static void writeInfo2Model(DynamicObject source, DynamicObject targetRow, IDataModel model, int row) {
        for (IDataEntityProperty property : targetRow.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!"id".equals(name) && !"seq".equals(name) && !(property instanceof DynamicCollectionProperty)
                && source.containsProperty(name) && targetRow.get(name) == null) {
                model.setValue(name, source.get(name), row);
            }
        }
    }

    /** A bill on an older version of its attendance file moves to the current version; the label tells of it. */
    public void showAttFileChangeInfoAndUpdate(IFormView view, IDataModel model, UnifyBillApplyAttr applyAttr) {
        DynamicObject bill = model.getDataEntity();
        long current = bill.getLong("attfile.currentversion.id");
        if (current == 0L || current == bill.getLong(applyAttr.getAttFileF7Key() + ".id")) {
            return;
        }
        model.setValue(applyAttr.getAttFileF7Key(), current);
        Label label = view.getControl("lab_changeperson");
        label.setText(ResManager.loadKDString("考勤档案已变更为最新版本。", "BillCommonService_0", "wtc-wtbs-business"));
        view.setVisible(Boolean.TRUE, "lab_changeperson");
    }
}
