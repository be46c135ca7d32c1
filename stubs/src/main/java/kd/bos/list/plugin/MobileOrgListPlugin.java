// Stand-in for the form platform's mobile org list: one card per org the user has rights on; a card click picks it.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MobileOrgListPlugin extends AbstractMobFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("entryentity");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        for (DynamicObject right : new HRBaseServiceHelper("perm_userorg").loadDynamicObjectArray(
            new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray())) {
            getModel().setValue("org", right.getLong("org.id"), getModel().createNewEntryRow("entryentity"));
        }
    }

    @Override
    public void click(EventObject e) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        int row = getModel().getEntryCurrentRowIndex("entryentity");
        rows.add(new ListSelectedRow(getModel().getEntryRowEntity("entryentity", row).getLong("org.id")));
        getView().returnDataToParent(rows);
        getView().close();
    }
}
