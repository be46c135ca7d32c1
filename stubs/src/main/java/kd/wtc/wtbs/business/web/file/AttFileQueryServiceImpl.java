// Stand-in for the attendance base service's attendance-file query: the org rights of the file F7.
package kd.wtc.wtbs.business.web.file;

import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;

public class AttFileQueryServiceImpl {

    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Limits the F7 to files of attendance orgs the current user has rights on. */
    public void setFileF7OrgPerm(ListShowParameter parameter, String entityId, String appId) {
        parameter.getListFilterParameter().getQFilters()
            .add(new QFilter("org", "in", HRCSMServiceImpl.permOrgIds(RequestContext.get().getCurrUserId())));
    }
}
