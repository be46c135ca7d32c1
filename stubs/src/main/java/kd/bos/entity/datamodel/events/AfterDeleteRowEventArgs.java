// Stand-in for the form platform's after-delete-row event.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterDeleteRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String entryKey;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(Object source, String entryKey, int[] rowIndexs) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
