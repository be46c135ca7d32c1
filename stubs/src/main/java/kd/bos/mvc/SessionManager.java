// Stand-in for the form platform's session: the open views by page id, and the opening of a form.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class SessionManager {

    private static final Map<String, AbstractFormView> PAGES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_PAGE = new AtomicLong();

    private SessionManager() {
    }

    /** Opens a form as the host does for a user; returns its view, or null when the open was cancelled. */
    public static AbstractFormView showForm(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a form (a child one when the parent is given); forms with no metadata here are not opened. */
    public static AbstractFormView open(FormShowParameter parameter, AbstractFormView parent) {
        boolean list = parameter instanceof ListShowParameter;
        String configId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        if (configId == null || !EntityMetadataCache.exists(configId)) {
            return null;
        }
        parameter.setPageId("page" + NEXT_PAGE.incrementAndGet());
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        AbstractFormView view = list ? new ListView((ListShowParameter) parameter) : new FormView(parameter);
        PAGES.put(parameter.getPageId(), view);
        if (!view.open()) {
            PAGES.remove(parameter.getPageId());
            return null;
        }
        return view;
    }

    public static AbstractFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    public static void remove(String pageId) {
        PAGES.remove(pageId);
    }

    /** Closes nothing and forgets every view, for a run or test that starts afresh. */
    public static void clear() {
        PAGES.clear();
    }
}
