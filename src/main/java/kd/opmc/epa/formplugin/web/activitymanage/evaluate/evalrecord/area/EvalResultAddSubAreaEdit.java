/*
 * Shows the plus/minus area's evaluation result grid once the base class has preset column
 * resizing. It loads the plus/minus config by confid, shows the area name and range tips, and
 * formats the total score label, three columns' editor precision and each row's actual score text
 * with the numaccuracy and scaletype parameters. Configurable columns are first hidden and then
 * shown only when the config's entry rows name them. The base class opens the per-indicator detail
 * form, whose id comes from getEvalDialogViewNumber.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * 加分区评估结果插件
 *
 */
public class EvalResultAddSubAreaEdit extends EvalResultAreaBaseEdit {

    /**
     * Grid columns whose editor property sc is set to numaccuracy: the SOI code column,
     * subscoremin and addscoremax.
     */
    private static final String[] NUMBER_FIELDS = new String[]{AssessScoreAbbrEnum.SOI.getCode(), "subscoremin",
            "addscoremax"};
    /**
     * Columns shown only when the config's field entry lists them; here that is indctrname alone.
     */
    private static final Set<String> CONFIG_FIELDS = Arrays.stream(new String[]{"indctrname"})
            .collect(Collectors.toSet());

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 查询加分区对象
        Long confid = (Long) formShowParameter.getCustomParam("confid");
        // The steps below read conf without a null check, so they need this lookup to find a
        // record.
        DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confid);

        // 区域名称
        Label areaNameLab = this.getControl("lblareaname");
        areaNameLab.setText(conf.getString("areacustname"));

        // Replaces the SOZ control's metadata with the map that DrawAreaUtils builds from this
        // view's show parameters.
        this.getView().updateControlMetadata(AssessScoreAbbrEnum.SOZ.getCode(), DrawAreaUtils.getPcScItemMap(formShowParameter));

        // 区域评估结果数值精度、计算方式
        Integer numAccuracy = Integer.parseInt(
                (String) formShowParameter.getCustomParam("numaccuracy"));
        // ScalaTypeEnum.get maps scaletype to the rounding type used by the setScale calls below.
        String scaleType = (String) formShowParameter.getCustomParam("scaletype");

        // 区域信息提示
        this.setAreaTips(conf);

        Label sozLab = (Label) this.getControl("sozlab");
        // Example: a SOZ of 12.3 with numaccuracy "2" shows as 12.30. toPlainString keeps exponent
        // notation out of the label.
        sozLab.setText(this.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOZ.getCode())
                .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString());

        ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Sends setColEditorProp to the client grid once per column, setting sc to numAccuracy on
        // each.
        for (String numberField : NUMBER_FIELDS) {
            clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp",
                    new Object[]{numberField, "sc", numAccuracy});
        }

        // 加分区分录隐藏配置字段
        this.getView().setVisible(Boolean.FALSE, CONFIG_FIELDS.toArray(new String[0]));
        DynamicObjectCollection fieldEntity = conf.getDynamicObjectCollection("entryentity");
        for (DynamicObject fieldInfo : fieldEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            if (CONFIG_FIELDS.contains(fieldKey)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{fieldKey});
                // The column header becomes that row's fieldcustname value.
                clientViewProxy.invokeControlMethod("entryentity", "setColProp",
                        new Object[]{fieldKey, "header", fieldInfo.get("fieldcustname")});
            }
        }

        // 实际得分重新格式化
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Writes each row's ies, rounded the same way as the total, into iestext by row index.
        // Example: an ies of 7 with numaccuracy "1" becomes "7.0".
        for (int i = 0; i < entryEntity.size(); i++) {
            this.getModel()
                    .setValue("iestext",
                            entryEntity.get(i).getBigDecimal("ies")
                                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString(),
                            i);
        }
    }

    @Override
    protected String getEvalDialogViewNumber() {
        // Only a Boolean TRUE selects the confirm template; a missing value or the String "true"
        // opens the record dialog instead.
        Object isFromConfirm = this.getView().getFormShowParameter().getCustomParam("isFromConfirm");
        if (Boolean.TRUE.equals(isFromConfirm)) {
            return "epa_confirm_addsubareatpl";
        } else {
            return "epa_addsubarearecord_dv";
        }
    }

    /**
     * 设置区域信息tips提示
     */
    private void setAreaTips(DynamicObject conf) {
        // 区域名称
        String areaName = conf.getString("areacustname");
        // 区域描述
        String description = conf.getString("description");
        // 区域评分上限
        BigDecimal plusLimit = conf.getBigDecimal("pluslimit");
        // 区域评分下限
        BigDecimal minusLimit = conf.getBigDecimal("minuslimit");
        // The range reads minuslimit first, then pluslimit. With a description present, a CR-LF is
        // passed as the third argument so the description starts on a new line.
        String content = "";
        if (!HRStringUtils.isEmpty(description)) {
            content = ResManager.loadKDString("区域评分上下限：【{0}-{1}】{2}描述：{3}",
                    "EvalResultAddSubAreaEdit_1", "opmc-epa-formplugin",
                    new Object[]{minusLimit, plusLimit, "\r\n", description});
        } else {
            content = ResManager.loadKDString("区域评分上下限：【{0}-{1}】", "EvalResultAddSubAreaEdit_0",
                    "opmc-epa-formplugin", new Object[]{minusLimit, plusLimit});
        }
        EvalResultViewUtils.showAreaInfoTips(this.getView(), areaName, content);
    }

    /**
     * 设置加分区指标评分上下限
     */
    private void setSoiFieldTips() {
        // Builds one line per grid row: the indicator name followed by its subscoremin-addscoremax
        // range. stripTrailingZeros turns 10.00 into 10, so limits of 0.00 and 10.00 read [0-10].
        DynamicObjectCollection indEntity = this.getModel().getEntryEntity("entryentity");
        StringBuilder content = new StringBuilder();
        for (DynamicObject indicatorDy : indEntity) {
            content.append(indicatorDy.getString("indctrname")).append("：[").append(indicatorDy
                    .getBigDecimal("subscoremin").stripTrailingZeros().toPlainString()).append('-').append(
                    indicatorDy.getBigDecimal("addscoremax").stripTrailingZeros().toPlainString()).append(']')
                    .append("\r\n");
        }

        EntryGrid entryGrid = this.getControl("entryentity");

        // The text is attached to the soi column as a hover tip placed on the right, titled with
        // the localized label EvalResultAreaBaseEdit_2.
        Tips tips = new Tips();
        tips.setTitle(
                new LocaleString(ResManager.loadKDString("分数限制", "EvalResultAddSubAreaEdit_2",
                        "opmc-epa-formplugin")));
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setContent(new LocaleString(content.toString()));
        tips.setIconClassName("kdfont kdfont-gengduo2"); //设置tips图标
        tips.setPlace("right");

        entryGrid.setColumnProperty("soi", "tips", tips);

    }

}
