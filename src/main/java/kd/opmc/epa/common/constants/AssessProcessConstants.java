package kd.opmc.epa.common.constants;

/**
 * 评估流程常量
 * <p>
 * Implemented by the evaluation workflow design page.
 * </p>
 */
public interface AssessProcessConstants {
}
