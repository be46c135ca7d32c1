// Stand-in for the form platform's panel container.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    public void setCollapse(boolean collapse) {
        state().put("collapse", collapse);
    }
}
