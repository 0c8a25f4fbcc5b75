package kd.opmc.epa.common.constants;

/**
 * 指标成绩引入常量
 * <p>
 * Implemented by the indicator score import validator.
 * </p>
 */
public interface IndScoreImportConstants {
}
