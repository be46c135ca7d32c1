// Stand-in for the attendance base service's bill view helpers: the data mutex of a bill.
package kd.wtc.wtbs.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.DataStore;

public class WTCBillViewUtils {

    private WTCBillViewUtils() {
    }

    /** Takes the mutex of the data; when another holds it, false and the holder named in errMsg. */
    public static boolean requireMutex(String dataId, String entityKey, String operationKey, StringBuilder errMsg) {
        DataMutex mutex = DataMutex.create();
        if (mutex.require(dataId, entityKey, operationKey)) {
            return true;
        }
        DynamicObject holder = DataStore.loadSingle("bos_user", mutex.getHolder(dataId, entityKey, operationKey));
        errMsg.append(ResManager.loadKDString("该单据正被“{0}”锁定，请稍后再试。", "WTCBillViewUtils_0", "wtc-wtbs-formplugin",
            holder == null ? "" : holder.getString("name")));
        return false;
    }
}
