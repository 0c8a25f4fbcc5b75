/*
 * Default handler for the indicator-task submit-result extension point: passes the submission
 * result through unchanged.
 */
package kd.opmc.epa.business.task.extpoint.impl;

import java.util.Map;

import kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService;

/**
 * 指标任务提交结果的默认处理：结果原样返回
 */
public class SubmitBatchIndicatorResultServiceImpl implements SubmitBatchIndicatorResultService {

    @Override
    public Map<String, Object> submitTaskResult(Map<String, Object> resultMap) {
        // Returns the caller's own map instance, so the caller sees any entries it set earlier.
        return resultMap;
    }
}
