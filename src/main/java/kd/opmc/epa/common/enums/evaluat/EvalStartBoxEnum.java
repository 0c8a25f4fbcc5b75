/*
 * Kinds of result box shown after starting evaluation; the constants carry no data.
 */
package kd.opmc.epa.common.enums.evaluat;

/**
 * 启动评估结果提示框：全部成功、小提示框、中提示框
 */
public enum EvalStartBoxEnum {
    ALL_SUCCESS_BOX,
    SMALL_BOX,
    MIDDLE_BOX
}
