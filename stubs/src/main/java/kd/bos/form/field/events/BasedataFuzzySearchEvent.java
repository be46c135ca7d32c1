// Stand-in for the form platform's fuzzy-search event: the rows found for the typed text.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final List<List<Object>> queryData;

    public BasedataFuzzySearchEvent(Object source, String text, List<List<Object>> queryData) {
        super(source);
        this.text = text;
        this.queryData = queryData;
    }

    public String getText() {
        return text;
    }

    public List<List<Object>> getQueryData() {
        return queryData;
    }
}
