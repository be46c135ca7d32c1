// Stand-in for the form platform's list hyperlink click arguments.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final BillListHyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(Object source, BillListHyperLinkClickEvent hyperLinkClickEvent) {
        super(source);
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public BillListHyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }
}
