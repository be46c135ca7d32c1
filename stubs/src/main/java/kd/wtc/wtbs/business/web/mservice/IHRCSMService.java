// Stand-in for the HR permission service's interface: data rules of a user.
package kd.wtc.wtbs.business.web.mservice;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface IHRCSMService {

    QFilter getDataRuleForBdProp(Long userId, String appId, String entityId, String propKey, String permItemId,
                                 Map<String, Object> params);
}
