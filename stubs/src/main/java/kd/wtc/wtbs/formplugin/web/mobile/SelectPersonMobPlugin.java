// Stand-in for the attendance base service's mobile person picker: one card per attendance file the user may apply for.
package kd.wtc.wtbs.formplugin.web.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SelectPersonMobPlugin extends AbstractMobFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(ENTRY);
    }

    /** Oneself ("0"): the user's own files; for others: the files of the orgs the user has rights on. */
    @Override
    public void afterCreateNewData(EventObject e) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter;
        if ("0".equals(this.getView().getFormShowParameter().getCustomParam("applytype"))) {
            filter = new QFilter("attperson", "=", userId);
        } else {
            List<Long> orgs = new ArrayList<>();
            for (DynamicObject right : new HRBaseServiceHelper("perm_userorg").loadDynamicObjectArray(
                new QFilter("user", "=", userId).toArray())) {
                orgs.add(right.getLong("org.id"));
            }
            filter = new QFilter("org", "in", orgs);
        }
        for (DynamicObject file : new HRBaseServiceHelper("wtp_attfile").loadDynamicObjectArray(
            filter.and(new QFilter("enable", "=", "1")).toArray())) {
            this.getModel().setValue("attfile", file.getLong("id"), this.getModel().createNewEntryRow(ENTRY));
        }
    }

    /** A card click answers the file with its person and org. */
    @Override
    public void click(EventObject e) {
        if (ENTRY.equals(((Control) e.getSource()).getKey())) {
            DynamicObject file = this.getModel().getEntryRowEntity(ENTRY, this.getModel().getEntryCurrentRowIndex(ENTRY))
                .getDynamicObject("attfile");
            Map<String, String> person = new HashMap<>();
            person.put("attfile", file.getString("id"));
            person.put("personid", file.getString("attperson.id"));
            person.put("name", file.getString("attperson.name"));
            person.put("org", file.getString("org.id"));
            this.getView().returnDataToParent(person);
            this.getView().close();
        }
    }
}
