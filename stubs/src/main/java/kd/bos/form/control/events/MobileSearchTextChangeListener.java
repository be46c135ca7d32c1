// Stand-in for the form platform's mobile search text listener.
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {

    void click(MobileSearchTextChangeEvent event);
}
