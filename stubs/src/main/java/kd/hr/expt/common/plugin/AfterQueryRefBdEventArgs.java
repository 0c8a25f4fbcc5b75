// Stand-in for the HR import/export app's event after the export read referenced base data.
package kd.hr.expt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryRefBdEventArgs {
    private DynamicObject[] datas;

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
