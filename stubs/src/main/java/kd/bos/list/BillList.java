// Stand-in for the form platform's bill list control of a list view.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;

public class BillList extends Control {

    @SuppressWarnings("unchecked")
    public void addListFieldsControlListeners(Consumer<EventObject> listener) {
        ((List<Consumer<EventObject>>) state().computeIfAbsent("fieldsControlListeners",
            k -> new ArrayList<Consumer<EventObject>>())).add(listener);
    }

    public void clearSelection() {
        ((IListView) view).clearSelection();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }
}
