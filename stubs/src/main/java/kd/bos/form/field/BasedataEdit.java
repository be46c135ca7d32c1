// Stand-in for the form platform's base-data field editor: the F7 list with its listeners, and fuzzy search.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzyListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzyListeners.add(listener);
    }

    private DynamicComplexProperty property() {
        return (DynamicComplexProperty) view.getModel().getProperty(key);
    }

    private int row() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(view.getEntityId());
        String entryKey = type.getEntryKeyOf(key);
        return entryKey == null ? -1 : view.getModel().getEntryCurrentRowIndex(entryKey);
    }

    /** Opens the F7 list of the referenced entity; the choice comes back to this field unless a plug-in set a callback. */
    public void click() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(property().getComplexTypeName());
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property(), parameter, row());
        for (BeforeF7SelectListener listener : f7Listeners) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return;
        }
        parameter.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        if (parameter.getCloseCallBack() == null) {
            parameter.setCloseCallBack(new CloseCallBack(BasedataEdit.class.getName(), key + "#" + event.getRow()));
        }
        view.showForm(parameter);
    }

    /** Types text into the field: the matching records as rows of id, number and name, after the listeners. */
    public List<List<Object>> fuzzySearch(String text) {
        List<List<Object>> rows = new ArrayList<>();
        for (DynamicObject record : DataStore.load(property().getComplexTypeName())) {
            String number = record.getString("number");
            String name = record.getString("name");
            if ((number != null && number.contains(text)) || (name != null && name.contains(text))) {
                List<Object> row = new ArrayList<>();
                row.add(record.getPkValue());
                row.add(number);
                row.add(name);
                rows.add(row);
            }
        }
        BasedataFuzzySearchEvent event = new BasedataFuzzySearchEvent(this, text, rows);
        for (BasedataFuzzySearchListener listener : fuzzyListeners) {
            listener.handleData(event);
        }
        return rows;
    }
}
