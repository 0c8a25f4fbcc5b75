// Stand-in for the HR base app's history-model request: which rows of which entity to version, and how.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionParamBo {
    private String entityNumber;
    private DynamicObject[] hisDyns;
    private String operateType;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }
}
