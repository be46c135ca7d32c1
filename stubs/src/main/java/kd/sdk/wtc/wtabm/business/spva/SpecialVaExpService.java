// Stand-in for the SDK's extension point of special vacation: whether a lactation method generates its detail rows.
package kd.sdk.wtc.wtabm.business.spva;

import kd.bos.dataentity.entity.DynamicObject;

public interface SpecialVaExpService {

    Boolean isAutoCreateSubEntry(DynamicObject lactationMethod);
}
