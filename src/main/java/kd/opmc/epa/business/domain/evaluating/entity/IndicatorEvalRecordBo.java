/*
 * Holds two maps from indicator id to an earlier task's eval record, one for finished records and
 * one for scored ones. Both maps are final and created empty, and the getters return the live
 * maps, so callers fill them in place.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 前序任务的指标评估记录：指标id -> 评估记录
 */
public class IndicatorEvalRecordBo {

    /**
     * 已完成的评估记录
     */
    private final Map<Long, DynamicObject> finishEvalRecordMap = new HashMap<>(16);

    /**
     * 有得分的评估记录
     */
    private final Map<Long, DynamicObject> scoreEvalRecordMap = new HashMap<>(16);

    public Map<Long, DynamicObject> getFinishEvalRecordMap() {
        return finishEvalRecordMap;
    }

    public Map<Long, DynamicObject> getScoreEvalRecordMap() {
        return scoreEvalRecordMap;
    }
}
