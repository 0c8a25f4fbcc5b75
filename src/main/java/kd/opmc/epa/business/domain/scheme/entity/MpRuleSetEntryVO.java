/*
 * Holds one period of a result summary rule. Its time tag and weight feed MpRuleSetVO's generated
 * formula. The calculation item is kept out of JSON through the annotated accessors and out of
 * Java serialization through transient.
 */
package kd.opmc.epa.business.domain.scheme.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 结果汇总规则中的一个周期
 */
public class MpRuleSetEntryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 时间标签，如 Q1、H2、Y
     */
    private String timetag;

    /**
     * 权重（%）
     */
    private BigDecimal weight;

    /**
     * 计算项（只在服务端使用，不进入JSON缓存）
     */
    private transient DynamicObject calcitem;

    public String getTimetag() {
        return timetag;
    }

    public void setTimetag(String timetag) {
        this.timetag = timetag;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    /**
     * Both accessors are excluded, so an entry rebuilt from JSON, or one deserialized, has a null
     * calculation item until the server sets it again.
     */
    @JSONField(serialize = false, deserialize = false)
    public DynamicObject getCalcitem() {
        return calcitem;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setCalcitem(DynamicObject calcitem) {
        this.calcitem = calcitem;
    }
}
