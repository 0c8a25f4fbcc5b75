package kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.control.FieldAp;

/**
 * @Description: (非必须)自定义设置模型生成的字段属性，以实现个性化样式
 * 若未实现，取默认样式
 */
public interface DrawAreaStyleService {

    /**
     * @param fieldAp fieldAp
     * @param fieldInfo 当前字段在模型中的信息
     * @return 是否设置成功
     */
    boolean setStyle(FieldAp fieldAp, DynamicObject fieldInfo);
}
