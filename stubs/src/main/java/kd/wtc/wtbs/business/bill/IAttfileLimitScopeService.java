// Stand-in for the attendance base service's limit scope of attendance files.
package kd.wtc.wtbs.business.bill;

import java.util.Map;
import java.util.Set;

import kd.wtc.wtbs.common.bill.AttfileLimitScope;

public interface IAttfileLimitScopeService {

    Map<Long, AttfileLimitScope> queryAttfileVersionInfo(Set<Long> attFileBoIds, Object version);

    boolean matchLimit(AttfileLimitScope scope, String limitScope);
}
