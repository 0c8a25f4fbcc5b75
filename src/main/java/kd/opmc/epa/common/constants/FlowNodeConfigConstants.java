package kd.opmc.epa.common.constants;

/**
 * 流程节点配置常量
 * <p>
 * Implemented by the evaluation workflow design page and its node and role configuration pages.
 * </p>
 */
public interface FlowNodeConfigConstants {
}
