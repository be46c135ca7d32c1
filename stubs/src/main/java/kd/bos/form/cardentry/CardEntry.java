// Stand-in for the form platform's card entry (mobile): focus row, rows, and per-row child visibility.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(getEntryKey()));
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(getEntryKey()).toArray(new DynamicObject[0]));
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        @SuppressWarnings("unchecked")
        Map<String, Boolean> rowState = (Map<String, Boolean>) state().computeIfAbsent("childVisible#" + row,
            k -> new HashMap<String, Boolean>());
        for (String childKey : keys) {
            rowState.put(childKey, visible);
        }
    }

    /** The focus row of the card entry. */
    public static class EntryState {

        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }

    /** The rows of the card entry. */
    public static class EntryData {

        private final DynamicObject[] dataEntitys;

        EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }
}
