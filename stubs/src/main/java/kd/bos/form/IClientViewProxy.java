// Stand-in for the form platform's client proxy: values pushed straight to the client, kept for reading.
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {

    void setEntryProperty(String key, String property, Object value);

    void setEntryFieldValue(AbstractGrid grid, String fieldKey, int row, Object value);
}
