// Stand-in for the host platform's helper of data mutexes (locks taken while a bill is edited).
package kd.bos.form.operate;

import java.io.IOException;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    public static String getMutexGroupId(String entityNumber, String operateKey) {
        return entityNumber + "#" + operateKey;
    }

    /** Takes the lock of the data for the current user; when another user holds it, msg tells who. */
    public static boolean require(MutexLockInfo info, StringBuilder msg) {
        return require(null, info, msg);
    }

    /** Takes the lock of the data for the view's user; when another user holds it, msg tells who. */
    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder msg) {
        try (DataMutex mutex = DataMutex.create()) {
            if (mutex.require(info)) {
                return true;
            }
            Map<String, String> holder = mutex.getLockInfo(info.getDataObjId(), null, info.getEntityNumber());
            msg.append("数据已被用户").append(holder == null ? "" : holder.get("userid")).append("锁定。");
            return false;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Releases the lock of the data; whether one was held. */
    public static boolean release(String entityNumber, String operationKey, String dataObjId) {
        try (DataMutex mutex = DataMutex.create()) {
            return mutex.release(dataObjId, entityNumber, operationKey);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
