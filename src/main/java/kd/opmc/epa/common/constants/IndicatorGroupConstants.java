package kd.opmc.epa.common.constants;

/**
 * 指标分组常量
 */
public interface IndicatorGroupConstants {

    /**
     * 无执行过程管理权限的提示
     */
    String PERMITEM_MESSAGE = "无“考核活动”的“执行过程管理”权限，请联系管理员。";
}
