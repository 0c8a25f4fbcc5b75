// Stand-in for the HR import/export app's event after the export read its data: per query, entity -> pk -> row.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryDataEventArgs {
    private final List<Map<String, Map<Object, DynamicObject>>> queryDataList;

    /** Stand-in constructor. */
    public AfterQueryDataEventArgs(List<Map<String, Map<Object, DynamicObject>>> queryDataList) {
        this.queryDataList = queryDataList;
    }

    public List<Map<String, Map<Object, DynamicObject>>> getQueryDataList() {
        return queryDataList;
    }
}
