// Stand-in for the form platform's before-close event.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
