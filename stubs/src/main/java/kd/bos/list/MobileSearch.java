// Stand-in for the form platform's mobile search box.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends Control {

    private final List<MobileSearchTextChangeListener> textListeners = new ArrayList<>();
    private final List<MobileSearchCancelListener> cancelListeners = new ArrayList<>();

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        textListeners.add(listener);
    }

    public void addMobileSearchCancelListener(MobileSearchCancelListener listener) {
        cancelListeners.add(listener);
    }

    /** The user types a search text. */
    public void search(String text) {
        MobileSearchTextChangeEvent event = new MobileSearchTextChangeEvent(this, text);
        textListeners.forEach(listener -> listener.click(event));
    }

    /** The user cancels the search. */
    public void cancel() {
        cancelListeners.forEach(MobileSearchCancelListener::cancel);
    }
}
