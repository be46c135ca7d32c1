// Stand-in for the attendance base service's mobile type-select pop-up: one card per item of "selcusstyle"; a card click returns its item.
package kd.wtc.wtbs.formplugin.web.mobile;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class TypeSelCusStylePlugin extends AbstractMobFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(ENTRY);
    }

    private List<Map<String, String>> items() {
        return this.getView().getFormShowParameter().getCustomParam("selcusstyle");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (items() == null) {
            return;
        }
        for (Map<String, String> item : items()) {
            int row = this.getModel().createNewEntryRow(ENTRY);
            this.getModel().setValue("typeid", item.get("id"), row);
            this.getModel().setValue("typename", item.get("name"), row);
        }
    }

    @Override
    public void click(EventObject e) {
        if (ENTRY.equals(((Control) e.getSource()).getKey())) {
            this.getView().returnDataToParent(items().get(this.getModel().getEntryCurrentRowIndex(ENTRY)));
            this.getView().close();
        }
    }
}
