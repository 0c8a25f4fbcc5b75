/*
 * Sets default layout on a generated form field from the proptype of its areafield. A MuliLangText
 * field takes a full line. A TextAreaProp, MuliLangGlTextProp or LargeTextProp field gets a 90px
 * height, field style 2 and a full line.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.FieldAp;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.DrawAreaStyleService;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

public class DrawAreaStyleServiceImpl implements DrawAreaStyleService {

    @Override
    public boolean setStyle(FieldAp fieldAp, DynamicObject fieldInfo) {
        // fieldInfo must carry an areafield row. A proptype that maps to none of the listed types
        // leaves fieldAp unchanged.
        DynamicObject areafield = fieldInfo.getDynamicObject("areafield");
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldPropEnum(areafield.getString("proptype"));
        // 外观
        if (FieldTypeEnum.MuliLangText.equals(fieldTypeEnum)) {
            fieldAp.setFullLine(true);
        }
        if (FieldTypeEnum.TextAreaProp.equals(fieldTypeEnum) || FieldTypeEnum.MuliLangGlTextProp.equals(fieldTypeEnum) || FieldTypeEnum.LargeTextProp.equals(fieldTypeEnum)) {
            fieldAp.setHeight(new LocaleString("90px"));
            fieldAp.setFieldStyle(2);
            fieldAp.setFullLine(true);
        }
        // Returns true for every type, even when no property was set.
        return true;
    }
}
