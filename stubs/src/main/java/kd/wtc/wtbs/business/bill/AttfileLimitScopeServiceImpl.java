// Stand-in for the attendance base service's limit scope: a rule row limited to org numbers matches the files of those orgs.
package kd.wtc.wtbs.business.bill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.bill.AttfileLimitScope;

public class AttfileLimitScopeServiceImpl implements IAttfileLimitScopeService {

    @Override
    public Map<Long, AttfileLimitScope> queryAttfileVersionInfo(Set<Long> attFileBoIds, Object version) {
        Map<Long, AttfileLimitScope> scopes = new HashMap<>();
        for (Long boId : attFileBoIds) {
            DynamicObject attFile = new HRBaseServiceHelper("wtp_attfile").loadSingle(boId);
            if (attFile != null) {
                scopes.put(boId, new AttfileLimitScope(attFile.getString("org.number")));
            }
        }
        return scopes;
    }

    @Override
    public boolean matchLimit(AttfileLimitScope scope, String limitScope) {
        if (limitScope == null || limitScope.trim().isEmpty()) {
            return true;
        }
        return scope != null && Arrays.asList(limitScope.split(",")).contains(scope.getOrgNumber());
    }
}
