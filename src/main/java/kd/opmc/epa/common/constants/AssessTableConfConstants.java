package kd.opmc.epa.common.constants;

/**
 * 评估表单区域配置字段常量
 * <p>
 * The area fields (areafield.number of a config's entry rows) that are filled only at evaluation time: the indicator
 * forms and area grids of an activity do not draw them and never make them required.
 * </p>
 */
public interface AssessTableConfConstants {

    /**
     * 常规指标区：评估时才填写的字段
     */
    String[] GEN_IGNORE_FIELD = {"realfinishdate", "finishdesc", "qualityres", "evaldesc"};

    /**
     * 加减分项区：评估时才填写的字段
     */
    String[] ADD_SUB_IGNORE_FIELD = {"finishdesc", "evaldesc"};

    /**
     * 附件区：评估时才填写的字段
     */
    String[] ATTACH_IGNORE_FIELD = {"customfield"};
}
