// Stand-in for the attendance base service's common bill helpers.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.form.IFormView;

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
}

