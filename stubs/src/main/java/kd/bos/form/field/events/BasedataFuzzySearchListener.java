// Stand-in for the form platform's fuzzy-search listener.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void handleData(BasedataFuzzySearchEvent event);
}
