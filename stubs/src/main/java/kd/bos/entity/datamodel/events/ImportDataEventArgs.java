// Stand-in for the form platform's import event on one converted bill: the model as source, cancel with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CancelEventArgs;

public class ImportDataEventArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final List<String> cancelMessages = new ArrayList<>();
    private final List<Integer> cancelRows = new ArrayList<>();

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    public void addCancelMessage(int row, int column, String message) {
        cancelMessages.add(message);
        cancelRows.add(row);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    /** The row of the bill each cancel message is for, counted from its first row. */
    public List<Integer> getCancelRows() {
        return cancelRows;
    }
}
