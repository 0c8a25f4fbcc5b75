/*
 * Pairs an area's custom name with the keys of the fields that must be filled in that area, so a
 * failed check can name the area in its message. Both values are null until they are set.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 评估区域的必填字段
 */
public class EvalFileMustInputBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 区域名称（校验失败时的提示）
     */
    private String areaCustomerName;

    /**
     * 必填字段标识
     */
    private List<String> mustInputFieldList;

    public String getAreaCustomerName() {
        return areaCustomerName;
    }

    public void setAreaCustomerName(String areaCustomerName) {
        this.areaCustomerName = areaCustomerName;
    }

    public List<String> getMustInputFieldList() {
        return mustInputFieldList;
    }

    public void setMustInputFieldList(List<String> mustInputFieldList) {
        this.mustInputFieldList = mustInputFieldList;
    }
}
