// Stand-in for the form platform's after-export-query event: the rows exported and their order.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryOfExportEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private DynamicObject[] queryValues;
    private boolean customOrder;

    public AfterQueryOfExportEvent(Object source, DynamicObject[] queryValues) {
        super(source);
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }

    public void setQueryValues(DynamicObject[] queryValues) {
        this.queryValues = queryValues;
    }

    public void setCustomOrder(boolean customOrder) {
        this.customOrder = customOrder;
    }
}
