/*
 * Edits the result of one add/subtract scoring area. It loads that area's plus-minus configuration
 * and applies the shared entry-grid handling with its own rounded number columns and its own
 * configurable columns.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;

public class ConfirmAddSubAreaEdit extends ConfirmAreaBaseEdit {
    private static final String[] NUMBER_FIELDS = new String[] {AssessScoreAbbrEnum.IES.getCode(),
            "subscoremin", "addscoremax"};

    private static final Set<String> CONFIG_FIELDS = Arrays.stream(new String[] {"indctrname"})
            .collect(Collectors.toSet());

    @Override
    protected DynamicObject getAreaConfig(Long confId) {
        return ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);
    }

    @Override
    protected void customHandle(DynamicObject conf) {
        super.customHandle(conf);
        // Runs after the base hook, so grid rounding and column visibility are set last. The
        // indctrname column stays hidden unless the area configuration lists it.
        super.entryEntityCommonHandle(conf, NUMBER_FIELDS, CONFIG_FIELDS);
    }

    @Override
    protected String getEvalDialogViewNumber() {
        return "epa_confirm_addsubareatpl";
    }

}
