// Stand-in for the form platform's grid base: the grid of an entry.
package kd.bos.form.control;

public class AbstractGrid extends Control {

    public String getEntryKey() {
        String entry = config().getString("entry");
        return entry == null ? key : entry;
    }
}
