// Stand-in for the host platform's ORM: ids come from the run's store.
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return DB.genGlobalLongId();
    }

    public long[] genLongIds(String entityNumber, int count) {
        return DB.genGlobalLongIds(count);
    }
}
