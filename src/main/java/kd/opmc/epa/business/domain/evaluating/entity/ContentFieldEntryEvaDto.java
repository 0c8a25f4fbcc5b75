/*
 * Holds the display, modify and must-input flags for one area field during evaluation, keyed by
 * the area field id. It is the element type of the field list in ContentAreaEntryEvaDto.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;

/**
 * 评估时区域字段的权限设置：可见、可改、必填
 */
public class ContentFieldEntryEvaDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 区域字段id
     */
    private Long areaFieldId;

    /**
     * The three flags are boxed Booleans, so an unset flag is null rather than false, and reading
     * it into a boolean without a null check throws NullPointerException.
     */
    private Boolean fieldDisplayItem;

    private Boolean fieldModifyItem;

    private Boolean fieldMustInputItem;

    public Long getAreaFieldId() {
        return areaFieldId;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public Boolean getFieldDisplayItem() {
        return fieldDisplayItem;
    }

    public void setFieldDisplayItem(Boolean fieldDisplayItem) {
        this.fieldDisplayItem = fieldDisplayItem;
    }

    public Boolean getFieldModifyItem() {
        return fieldModifyItem;
    }

    public void setFieldModifyItem(Boolean fieldModifyItem) {
        this.fieldModifyItem = fieldModifyItem;
    }

    public Boolean getFieldMustInputItem() {
        return fieldMustInputItem;
    }

    public void setFieldMustInputItem(Boolean fieldMustInputItem) {
        this.fieldMustInputItem = fieldMustInputItem;
    }
}
