// Stand-in for the form platform's cancellable event base.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public CancelEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
