package kd.opmc.epa.common.constants;

/**
 * 区域字段常量
 * <p>
 * Implemented by the classes that draw or show the fields of assessment-form areas.
 * </p>
 */
public interface AreaFieldConstants {
}
