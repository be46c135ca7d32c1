// Stand-in for the form platform's label.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        state().put("text", text);
    }
}
