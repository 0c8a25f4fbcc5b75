/*
 * Carries the four template arrays of an assessment form's areas (normal indicator, attachment,
 * plus/minus and custom) as one immutable bundle, so a single value can pass them between callers.
 */
package kd.opmc.epa.common.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评估表单各类区域的模板集合
 */
public class AreaCollBO {

    // 常规指标区模板
    private final DynamicObject[] normalCollection;

    // 附件区模板
    private final DynamicObject[] attachCollection;

    // 加减分项区模板
    private final DynamicObject[] plusCollection;

    // 自定义区模板
    private final DynamicObject[] customCollection;

    /**
     * Keeps each array reference as given, with no copy and no null check, so changing an array
     * afterwards also changes what the getters return.
     */
    public AreaCollBO(DynamicObject[] normalCollection, DynamicObject[] attachCollection,
                      DynamicObject[] plusCollection, DynamicObject[] customCollection) {
        this.normalCollection = normalCollection;
        this.attachCollection = attachCollection;
        this.plusCollection = plusCollection;
        this.customCollection = customCollection;
    }

    public DynamicObject[] getNormalCollection() {
        return normalCollection;
    }

    public DynamicObject[] getAttachCollection() {
        return attachCollection;
    }

    public DynamicObject[] getPlusCollection() {
        return plusCollection;
    }

    public DynamicObject[] getCustomCollection() {
        return customCollection;
    }
}
