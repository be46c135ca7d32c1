// Stand-in for the form platform's field editor: must-input is kept on the view.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        state().put("mustInput", mustInput);
    }
}
