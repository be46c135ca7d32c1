// Stand-in for the form platform's control: a keyed part of a view; what it shows is kept on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;

public class Control {

    protected String key;
    protected AbstractFormView view;
    private final List<IFormPlugin> clickListeners = new ArrayList<>();

    /** Binds the control to its view; called by the view that creates it. */
    public void bind(AbstractFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(IFormPlugin listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<IFormPlugin> getClickListeners() {
        return clickListeners;
    }

    /** What the view keeps for this control (text, data, collapse, must-input ...). */
    protected Map<String, Object> state() {
        return view.getControlState(key);
    }

    /** This control's entry in the form metadata's "controls", or an empty one. */
    protected JSONObject config() {
        return view.getControlConfig(key);
    }
}
