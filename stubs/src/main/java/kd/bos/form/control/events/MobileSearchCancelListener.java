// Stand-in for the form platform's mobile search cancel listener.
package kd.bos.form.control.events;

public interface MobileSearchCancelListener {

    void cancel();
}
