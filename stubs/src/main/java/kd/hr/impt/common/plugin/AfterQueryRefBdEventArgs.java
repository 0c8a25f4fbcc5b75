// Stand-in for the HR import/export app's event after the import looked up referenced base data by the file's text.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryRefBdEventArgs {
    private final String baseDataName;
    private DynamicObject[] datas;

    /** Stand-in constructor: the base data entity and the rows found. */
    public AfterQueryRefBdEventArgs(String baseDataName, DynamicObject[] datas) {
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
