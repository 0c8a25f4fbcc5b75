// Stand-in for the host platform's id service: ids come from the run's store.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    /** A new id as text. */
    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genGlobalLongIds(count);
    }
}
