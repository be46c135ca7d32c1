// Stand-in for the attendance base service's data-object helpers.
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public class WTCDynamicObjectUtils {

    private WTCDynamicObjectUtils() {
    }

    /** The id a base-data path ("field.id") reads, 0 when the field is empty. */
    public static Long getBaseDataId(DynamicObject object, String path) {
        return object.getLong(path);
    }
}
