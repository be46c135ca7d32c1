// Stand-in for the form platform's custom control: the data sent to it are kept in order.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    @SuppressWarnings("unchecked")
    public void setData(Object data) {
        ((List<Object>) state().computeIfAbsent("data", k -> new ArrayList<Object>())).add(data);
    }
}
