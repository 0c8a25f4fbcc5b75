package kd.opmc.epa.common.constants;

/**
 * 评估对象范围常量
 * <p>
 * Implemented by the object-scope and assessment-group plugins of a scheme.
 * </p>
 */
public interface ObjectScopeConstants {
}
