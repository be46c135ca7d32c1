// Stand-in for the attendance base service's plug-in base of batch change bills: the change bill made from its parent, and a reset from a source.
package kd.wtc.wtbs.formplugin.web.batchbill;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

public class BatchBillTplChangeEdit extends HRCoreBaseBillEdit {

    private static final String ENTRY = "entryentity";

    /** A new change bill of the parent in custom param "parentid": its header and rows, linked to the parent's, change type "1". */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object parentId = getView().getFormShowParameter().getCustomParam("parentid");
        DynamicObject parent = parentId == null ? null : HRBaseServiceHelper.create(getView().getEntityId()).loadSingle(parentId);
        if (parent == null) {
            return;
        }
        IDataModel model = getModel();
        model.beginInit();
        resetFieldValue(parent, new HashSet<>(Arrays.asList("billno", "billstatus")), false, false, false, false, -1, -1);
        model.setValue("parent", parent.getPkValue());
        model.setValue("ischangebill", Boolean.TRUE);
        model.setValue("changetype", "1");
        for (DynamicObject parentRow : parent.getDynamicObjectCollection(ENTRY)) {
            int row = model.createNewEntryRow(ENTRY);
            resetFieldValue(parentRow, Collections.emptySet(), true, true, false, false, row, -1);
            DynamicObject target = model.getEntryRowEntity(ENTRY, row);
            target.set("entryparent", parentRow.getPkValue());
            DynamicObjectCollection parentSubs = parentRow.getDynamicObjectCollection("subentryentity");
            for (int sub = 0; sub < parentSubs.size(); sub++) {
                target.getDynamicObjectCollection("subentryentity").get(sub).set("entryparentid", parentSubs.get(sub).getPkValue());
            }
        }
        model.endInit();
        setChangeBillOtherData();
    }

    /** Called once the change bill's data is copied from its parent. */
    protected void setChangeBillOtherData() {
    }

    /**
     * Sets the header (entry false) or the entryentity row rowIndex from the source, but for seq, id (unless copyId)
     * and notSetKeys; withSub also the rows under it (subRowIndex -1: all of them); updateView shows the entry again.
     */
    protected void resetFieldValue(DynamicObject source, Set<String> notSetKeys, boolean entry, boolean withSub,
                                   boolean copyId, boolean updateView, int rowIndex, int subRowIndex) {
        DynamicObject target = entry ? getModel().getEntryRowEntity(ENTRY, rowIndex) : getModel().getDataEntity(true);
        copyValues(source, target, notSetKeys, copyId);
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            if (withSub && property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection from = source.getDynamicObjectCollection(property.getName());
                DynamicObjectCollection to = target.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < from.size(); i++) {
                    if (subRowIndex < 0 || subRowIndex == i) {
                        copyValues(from.get(i), i < to.size() ? to.get(i) : to.addNew(), notSetKeys, copyId);
                    }
                }
                while (subRowIndex < 0 && to.size() > from.size()) {
                    to.remove(to.size() - 1);
                }
            }
        }
        if (updateView) {
            getView().updateView(ENTRY);
        }
    }

    private static void copyValues(DynamicObject source, DynamicObject target, Set<String> notSetKeys, boolean copyId) {
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!(property instanceof DynamicCollectionProperty) && source.containsProperty(name) && !notSetKeys.contains(name)
                && !"seq".equals(name) && (copyId || !"id".equals(name))) {
                target.set(name, source.get(name));
            }
        }
    }
}
