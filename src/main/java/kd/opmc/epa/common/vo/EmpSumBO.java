/*
 * Groups an assessment form's employee information configuration, its employee area registration
 * and its sum configuration into one immutable holder that callers pass around.
 */
package kd.opmc.epa.common.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评估表单的员工信息区、合计区
 */
public class EmpSumBO {

    // 员工信息配置（epa_empinfoconf）
    private final DynamicObject empConfDynamicObject;

    // 员工信息区的区域注册项（epa_areareg）
    private final DynamicObject empDynamicObject;

    // 合计配置（epa_sumconf）
    private final DynamicObject sumConfDynamicObject;

    /**
     * All three records are kept by reference as given, and none is checked for null.
     */
    public EmpSumBO(DynamicObject empConfDynamicObject, DynamicObject empDynamicObject,
                    DynamicObject sumConfDynamicObject) {
        this.empConfDynamicObject = empConfDynamicObject;
        this.empDynamicObject = empDynamicObject;
        this.sumConfDynamicObject = sumConfDynamicObject;
    }

    public DynamicObject getEmpConfDynamicObject() {
        return empConfDynamicObject;
    }

    public DynamicObject getEmpDynamicObject() {
        return empDynamicObject;
    }

    public DynamicObject getSumConfDynamicObject() {
        return sumConfDynamicObject;
    }
}
