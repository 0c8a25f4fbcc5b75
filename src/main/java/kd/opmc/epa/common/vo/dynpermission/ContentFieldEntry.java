/*
 * Mutable row of a process permission setting for one field of a content area. It holds the field
 * and its instance, the field name, three flags (display, modify, must input), the three setting
 * texts that go with them, and the field's order within the area. ContentAreaEntry holds these
 * rows in its field list.
 */
package kd.opmc.epa.common.vo.dynpermission;

/**
 * 流程权限设置：内容区域的字段
 */
public class ContentFieldEntry {

    // 区域字段id
    private Long areaFieldId;

    // 区域字段实例id
    private Long areaFieldInsId;

    // 字段名称
    private String areaFieldName;

    // 可展示
    private Boolean fieldDisplay;

    // 可修改
    private Boolean fieldModify;

    // 必须输入
    private Boolean fieldMustInput;

    // 展示设置
    private String fieldDisplaySetting;

    // 修改设置
    private String fieldUpdateSetting;

    // 必须输入设置
    private String fieldRequiredSetting;

    // 顺序
    private Integer seq;

    public Long getAreaFieldId() {
        return areaFieldId;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public Long getAreaFieldInsId() {
        return areaFieldInsId;
    }

    public void setAreaFieldInsId(Long areaFieldInsId) {
        this.areaFieldInsId = areaFieldInsId;
    }

    public String getAreaFieldName() {
        return areaFieldName;
    }

    public void setAreaFieldName(String areaFieldName) {
        this.areaFieldName = areaFieldName;
    }

    /**
     * Each flag is a Boolean that starts at null, so an unset row must be told apart from false
     * before unboxing.
     */
    public Boolean getFieldDisplay() {
        return fieldDisplay;
    }

    public void setFieldDisplay(Boolean fieldDisplay) {
        this.fieldDisplay = fieldDisplay;
    }

    public Boolean getFieldModify() {
        return fieldModify;
    }

    public void setFieldModify(Boolean fieldModify) {
        this.fieldModify = fieldModify;
    }

    public Boolean getFieldMustInput() {
        return fieldMustInput;
    }

    public void setFieldMustInput(Boolean fieldMustInput) {
        this.fieldMustInput = fieldMustInput;
    }

    /**
     * The three setting strings are independent of the three flags; setting one changes nothing in
     * the other.
     */
    public String getFieldDisplaySetting() {
        return fieldDisplaySetting;
    }

    public void setFieldDisplaySetting(String fieldDisplaySetting) {
        this.fieldDisplaySetting = fieldDisplaySetting;
    }

    public String getFieldUpdateSetting() {
        return fieldUpdateSetting;
    }

    public void setFieldUpdateSetting(String fieldUpdateSetting) {
        this.fieldUpdateSetting = fieldUpdateSetting;
    }

    public String getFieldRequiredSetting() {
        return fieldRequiredSetting;
    }

    public void setFieldRequiredSetting(String fieldRequiredSetting) {
        this.fieldRequiredSetting = fieldRequiredSetting;
    }

    /**
     * seq starts as null and has no range check, so callers that sort by it must handle a missing
     * value.
     */
    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
