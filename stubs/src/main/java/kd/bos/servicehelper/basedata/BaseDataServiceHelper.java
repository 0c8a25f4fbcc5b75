// Stand-in for the host platform's base data service: the organisation filter of base data.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Rows created by one of the organisations (rows without a creating organisation pass too). */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeDisabled) {
        return new QFilter("createorg", "in", orgIds).or(new QFilter("createorg", "is null", null));
    }
}
