/*
 * Mutable row of a process permission setting for one content area instance. It holds the
 * registered area and its instance, whether the area may be shown or modified at the node, the
 * matching setting texts, the area's order, and the rows of its fields.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程权限设置：内容区域（区域及其字段的展示、修改设置）
 */
public class ContentAreaEntry {

    // 区域注册id
    private Long areapageId;

    // 区域实例id
    private Long areapageInsId;

    // 区域实例名称
    private String areapageInsname;

    // 可展示
    private Boolean areaDisplay;

    // 可修改
    private Boolean areaModify;

    // 展示设置
    private String areaDisplaySetting;

    // 修改设置
    private String areaUpdateSetting;

    // 顺序
    private Integer seq;

    // 区域字段
    private List<ContentFieldEntry> fieldEntries = new ArrayList<>();

    /**
     * Returns the registration id, which is the area id; getAreapageInsId is a separate value that
     * identifies one instance of that area.
     */
    public Long getAreapageId() {
        return areapageId;
    }

    public void setAreapageId(Long areapageId) {
        this.areapageId = areapageId;
    }

    public Long getAreapageInsId() {
        return areapageInsId;
    }

    public void setAreapageInsId(Long areapageInsId) {
        this.areapageInsId = areapageInsId;
    }

    public String getAreapageInsname() {
        return areapageInsname;
    }

    public void setAreapageInsname(String areapageInsname) {
        this.areapageInsname = areapageInsname;
    }

    /**
     * The flags are Boolean objects that start as null, so an unset row is neither true nor false,
     * and unboxing it in a condition throws NullPointerException.
     */
    public Boolean getAreaDisplay() {
        return areaDisplay;
    }

    public void setAreaDisplay(Boolean areaDisplay) {
        this.areaDisplay = areaDisplay;
    }

    public Boolean getAreaModify() {
        return areaModify;
    }

    public void setAreaModify(Boolean areaModify) {
        this.areaModify = areaModify;
    }

    public String getAreaDisplaySetting() {
        return areaDisplaySetting;
    }

    public void setAreaDisplaySetting(String areaDisplaySetting) {
        this.areaDisplaySetting = areaDisplaySetting;
    }

    public String getAreaUpdateSetting() {
        return areaUpdateSetting;
    }

    public void setAreaUpdateSetting(String areaUpdateSetting) {
        this.areaUpdateSetting = areaUpdateSetting;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    /**
     * Returns the list itself, not a copy, so callers add field rows to it directly. It starts
     * empty and is null only if setFieldEntries is given null.
     */
    public List<ContentFieldEntry> getFieldEntries() {
        return fieldEntries;
    }

    public void setFieldEntries(List<ContentFieldEntry> fieldEntries) {
        this.fieldEntries = fieldEntries;
    }
}
