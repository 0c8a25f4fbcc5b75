package kd.opmc.epa.common.constants;

/**
 * 评估表单区域配置常量
 * <p>
 * Implemented by the area cards and area configuration forms of the assessment form.
 * </p>
 */
public interface AreaConfigConstants {
}
