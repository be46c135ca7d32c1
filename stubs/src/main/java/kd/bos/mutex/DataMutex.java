// Stand-in for the form platform's data mutex: one holder per data id, entity and operation, for the process.
package kd.bos.mutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex {

    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataId, String entityKey, String operationKey) {
        return entityKey + "#" + dataId + "#" + operationKey;
    }

    /** Takes the lock for the current user; false when another holder has it. */
    public boolean require(String dataId, String entityKey, String operationKey) {
        long user = RequestContext.get().getCurrUserId();
        return LOCKS.putIfAbsent(key(dataId, entityKey, operationKey), user) == null;
    }

    public boolean release(String dataId, String entityKey, String operationKey) {
        return LOCKS.remove(key(dataId, entityKey, operationKey)) != null;
    }

    /** The user holding the lock, or null when it is free. */
    public Long getHolder(String dataId, String entityKey, String operationKey) {
        return LOCKS.get(key(dataId, entityKey, operationKey));
    }
}
