// Stand-in for the host platform's data locks: one lock per entity and data id, held by the user who took it.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexLockInfo;

public class DataMutex implements Closeable {
    private static final Map<String, String> LOCKS = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Stand-in member: drops every lock (a new run). */
    public static void reset() {
        synchronized (LOCKS) {
            LOCKS.clear();
        }
    }

    /** Stand-in member: the data is locked by that user (e.g. another user editing it). */
    public static void lock(String entityNumber, String dataObjId, String userId) {
        synchronized (LOCKS) {
            LOCKS.put(entityNumber + "|" + dataObjId, userId);
        }
    }

    /** Takes the lock unless another user holds it. */
    public boolean require(MutexLockInfo info) {
        synchronized (LOCKS) {
            String user = RequestContext.get().getUserId();
            String holder = LOCKS.putIfAbsent(info.getEntityNumber() + "|" + info.getDataObjId(), user);
            return holder == null || holder.equals(user);
        }
    }

    /** The holder of the lock as {"userid": ...}, or null when the data is not locked. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityNumber) {
        synchronized (LOCKS) {
            String holder = LOCKS.get(entityNumber + "|" + dataObjId);
            if (holder == null) {
                return null;
            }
            Map<String, String> info = new HashMap<>();
            info.put("userid", holder);
            return info;
        }
    }

    /** require for each lock described by a map (dataObjId, entityKey, ...): dataObjId -> taken or not. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> infos) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> info : infos) {
            MutexLockInfo lock = new MutexLockInfo();
            lock.setDataObjId(String.valueOf(info.get("dataObjId")));
            lock.setEntityNumber((String) info.get("entityKey"));
            result.put(lock.getDataObjId(), require(lock));
        }
        return result;
    }

    /** release for each lock described by a map. */
    public void batchRelease(List<Map<String, Object>> infos) {
        for (Map<String, Object> info : infos) {
            release(String.valueOf(info.get("dataObjId")), (String) info.get("entityKey"), (String) info.get("operationKey"));
        }
    }

    public boolean release(String dataObjId, String entityNumber, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.remove(entityNumber + "|" + dataObjId) != null;
        }
    }

    @Override
    public void close() throws IOException {
    }
}
