/*
 * Carries one flow node's permissions on one indicator content area: whether the area shows,
 * whether it may be edited, and a list of per-field permissions of type ContentFieldEntryEvaDto.
 * The two ids tell apart the area configuration entry and the registered area page it points to.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 流程节点对一个指标内容区的权限设置：区域可见、可改，及区域字段的权限
 */
public class ContentAreaEntryEvaDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 区域配置id（评估表单区域分录的 areaconf）
     */
    private Long areaPageInsId;

    /**
     * 区域页面（区域注册id）
     */
    private Long areaPageId;

    /**
     * Both area flags are boxed Booleans, so an unset flag is null rather than false, and unboxing
     * it without a check throws.
     */
    private Boolean areaDisplayItem;

    private Boolean areaModifyItem;

    /**
     * Field permissions for this area. The list is null until it is set, and it is read and
     * written under this lowercase name.
     */
    private List<ContentFieldEntryEvaDto> contentfieldentry;

    public Long getAreaPageInsId() {
        return areaPageInsId;
    }

    public void setAreaPageInsId(Long areaPageInsId) {
        this.areaPageInsId = areaPageInsId;
    }

    public Long getAreaPageId() {
        return areaPageId;
    }

    public void setAreaPageId(Long areaPageId) {
        this.areaPageId = areaPageId;
    }

    public Boolean getAreaDisplayItem() {
        return areaDisplayItem;
    }

    public void setAreaDisplayItem(Boolean areaDisplayItem) {
        this.areaDisplayItem = areaDisplayItem;
    }

    public Boolean getAreaModifyItem() {
        return areaModifyItem;
    }

    public void setAreaModifyItem(Boolean areaModifyItem) {
        this.areaModifyItem = areaModifyItem;
    }

    public List<ContentFieldEntryEvaDto> getContentfieldentry() {
        return contentfieldentry;
    }

    public void setContentfieldentry(List<ContentFieldEntryEvaDto> contentfieldentry) {
        this.contentfieldentry = contentfieldentry;
    }
}
