package kd.opmc.epa.common.constants;

/**
 * 考核流程常量
 * <p>
 * Implemented by the performance workflow pages.
 * </p>
 */
public interface PerfWorkFlowConstants {
}
