// Stand-in for the form platform's import context: the view the import runs on and the import options.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class ImportContext {

    private final IFormView view;
    private final Map<String, Object> options = new HashMap<>();

    public ImportContext(IFormView view) {
        this.view = view;
    }

    public void addOption(String key, Object value) {
        options.put(key, value);
    }

    IFormView view() {
        return view;
    }
}
