package kd.opmc.epa.business.task.extpoint;

import java.util.Map;

/**
 * 指标任务提交结果的扩展点：单个提交与批量提交后，拿到结果（total、success、fail、msgList、successObj、taskMap ...）
 */
public interface SubmitBatchIndicatorResultService {

    /**
     * 提交后的处理；返回交给调用方的结果
     */
    Map<String, Object> submitTaskResult(Map<String, Object> resultMap);
}
