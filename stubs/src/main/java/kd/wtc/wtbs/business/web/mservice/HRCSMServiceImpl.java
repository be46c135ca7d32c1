// Stand-in for the HR permission service: a user's data rule on attendance files, from the user's org rights (perm_userorg).
package kd.wtc.wtbs.business.web.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSMServiceImpl implements IHRCSMService {

    private static final HRCSMServiceImpl INSTANCE = new HRCSMServiceImpl();

    public static IHRCSMService getInstance() {
        return INSTANCE;
    }

    /** The orgs the user has rights on. */
    public static List<Long> permOrgIds(long userId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject perm : new HRBaseServiceHelper("perm_userorg").loadDynamicObjectArray(
            new QFilter("user", "=", userId).toArray())) {
            orgIds.add(perm.getLong("org.id"));
        }
        return orgIds;
    }

    /** Files of the property whose affiliated admin org is one the user has rights on. */
    @Override
    public QFilter getDataRuleForBdProp(Long userId, String appId, String entityId, String propKey, String permItemId,
                                        Map<String, Object> params) {
        return new QFilter("affiliateadminorg", "in", permOrgIds(userId));
    }
}
