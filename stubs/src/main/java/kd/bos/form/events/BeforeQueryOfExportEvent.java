// Stand-in for the form platform's before-export event: the fields exported.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeQueryOfExportEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String selectFields;

    public BeforeQueryOfExportEvent(Object source, String selectFields) {
        super(source);
        this.selectFields = selectFields;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
