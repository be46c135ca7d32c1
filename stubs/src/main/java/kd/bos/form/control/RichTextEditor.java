// Stand-in for the form platform's rich-text control.
package kd.bos.form.control;

public class RichTextEditor extends Control {

    public void setText(String text) {
        state().put("text", text);
    }
}
