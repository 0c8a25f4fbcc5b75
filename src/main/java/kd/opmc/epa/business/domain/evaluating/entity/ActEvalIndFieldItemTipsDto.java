/*
 * Holds one name/value row of an indicator column tip. Both strings are set through the
 * constructor or the setters and may stay null, since nothing here checks them.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;

/**
 * 指标列提示中的一行：名称与值
 */
public class ActEvalIndFieldItemTipsDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String value;

    public ActEvalIndFieldItemTipsDto() {
    }

    public ActEvalIndFieldItemTipsDto(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
