/*
 * Fills a person card on a form view from an evaluation object. For single-object indicator
 * assignment it sets the avatar, the text labels, and the superior and administrative-charge
 * panels. For batch assignment it fills only the labels, using the "_com" or "_cus" control
 * suffix. The superior and charge panels are hidden before their data is looked up and shown again
 * only when data is found, so a failed lookup leaves them hidden.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;

/**
 * @description: 个人信息Card工具类
 */
public class PersonInfoUtils {

    /**
     * Control keys on the form; the label keys also give the matching "flex" container keys
     * through setText.
     */
    private static final String SUPERIOR_PANEL = "superiorpanelap";
    private static final String SUPERIOR_NAME_LAB = "superiornamelab";
    private static final String SUPERIOR_IMAGE = "superiorimage";

    private static final String CHARGE_PANEL = "chargepanelap";
    private static final String CHARGE_NAME_LAB = "chargenamelab";
    private static final String CHARGE_IMAGE = "chargeimage";

    private static final String HEAD_SCULPTURE_CARD = "headsculpturecard";
    private static final String LABEL_NAME = "label_name";
    private static final String LABEL_NUMBER = "label_number";
    private static final String LABEL_POSITION = "label_position";
    private static final String LABEL_AFFILIATEORG = "label_affiliateorg";
    private static final String LABEL_PERFORG = "label_perforg";
    private static final String LABEL_PMDPERSON = "label_pmdperson";
    private static final String COMSUFFIX= "_com";
    private static final String CUSSUFFIX= "_cus";


    public static void setPersonCardInfoOfIndicatorAssign(IFormView view, DynamicObject evalObj) {

        // The image control is used without a null check, so the form must contain this control.
        Image image = view.getControl(HEAD_SCULPTURE_CARD);
        //设置头像
        image.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));

        //设置卡片信息
        setPersonCardInfo(view, evalObj, "");

        //设置上级及负责人信息
        setSuperiorInfo(view, evalObj.getLong("perffile.depemp.id"));
        // The charge panel is looked up from the administrative org of the employee's position
        // relation.
        setChargeInfo(view, evalObj.getLong("empposrel.adminorg.id"));

    }

    private static void setChargeInfo(IFormView view, long adminorg) {
        List<Map<String, Object>> mainChargeInfoByOrg = ActivityEvaluationObjectApplicationService.getInstance().getMainChargeInfoByOrg(adminorg);
        //设置负责人panel不可见
        view.setVisible(Boolean.FALSE, CHARGE_PANEL);
        if(!ObjectUtils.isEmpty(mainChargeInfoByOrg)){
            // Only the first returned charge entry is shown.
            Map<String, Object> chargeInfo = mainChargeInfoByOrg.get(0);

            Label nameLab = view.getControl(CHARGE_NAME_LAB);
            if(!ObjectUtils.isEmpty(nameLab)){
                // String.valueOf turns a missing name into the text "null".
                nameLab.setText(String.valueOf(chargeInfo.get("name")));
            }
            if(!ObjectUtils.isEmpty(chargeInfo.get("headsculpture"))){
                Image image = view.getControl(CHARGE_IMAGE);
                image.setUrl(getImageUrl(String.valueOf(chargeInfo.get("headsculpture"))));
            }
            view.setVisible(Boolean.TRUE, CHARGE_PANEL);
        }
    }

    /**
     * The built-in default avatar path is returned unchanged; any other path goes through
     * HRImageUrlUtil.getImageFullUrl.
     */
    private static String getImageUrl(String url){
        return HRStringUtils.equals("/images/pc/emotion/default_person_82_82.png", url) ? url : HRImageUrlUtil.getImageFullUrl(url);
    }

    private static void setText(IFormView view,String labelName, String text) {
        Label label = view.getControl(labelName);
        if (ObjectUtils.isEmpty(label)) {
            return;
        }

        // The container key comes from the label key, for example "label_name_com" becomes
        // "flex_name_com"; every occurrence of "label" is replaced.
        String flexName = labelName.replaceAll("label", "flex");
        // Only null hides the container; an empty string still shows it with empty text.
        if(text == null){
            view.setVisible(Boolean.FALSE, flexName);
        } else {
            view.setVisible(Boolean.TRUE, flexName);
            label.setText(text);
        }
    }

    /**
     * 设置直接上级信息
     */
    public static void setSuperiorInfo(IFormView view, Long depEmpId) {
        // The service takes a list, so the single id is wrapped and then read back by the same
        // key.
        List<Long> depEmpIds = new ArrayList<>();
        depEmpIds.add(depEmpId);
        Map<Long, List<Map<String, Object>>> resultMap = IHRPIWorkRoleService.getInstance().getDirectSuperiorByDepempId(depEmpIds);
        //设置上级panel不可见
        view.setVisible(Boolean.FALSE, SUPERIOR_PANEL);
        if(!ObjectUtils.isEmpty(resultMap)){
            List<Map<String, Object>> list = resultMap.get(depEmpId);
            if (!ObjectUtils.isEmpty(list)) {
                // Only the first direct superior is shown.
                Map<String, Object> superiorMap = list.get(0);
                Label nameLab = view.getControl(SUPERIOR_NAME_LAB);
                if(!ObjectUtils.isEmpty(nameLab)){
                    nameLab.setText(String.valueOf(superiorMap.get("superior.name")));
                }
                if(!ObjectUtils.isEmpty(superiorMap.get("superior.headsculpture"))){
                    Image image = view.getControl(SUPERIOR_IMAGE);
                    image.setUrl(getImageUrl(String.valueOf(superiorMap.get("superior.headsculpture"))));
                }
                view.setVisible(Boolean.TRUE, SUPERIOR_PANEL);
            }

        }
    }

    public static void setCommonPersonCardInfoOfBatchAssign(IFormView view, DynamicObject evalObj) {
        // The shared selection panel is made visible before its "_com" labels are filled.
        view.setVisible(Boolean.TRUE, "commonselectobjap");
        setPersonCardInfo(view, evalObj, COMSUFFIX);
    }

    /**
     * The suffix picks which set of labels is written: "" for the single card, "_com" for the
     * common batch card and "_cus" for the custom batch card.
     */
    private static void setPersonCardInfo(IFormView view, DynamicObject evalObj, String suffix) {
        //设置卡片信息
        setText(view, LABEL_NAME + suffix, evalObj.getString("person.name"));
        setText(view, LABEL_NUMBER + suffix, evalObj.getString("person.number"));
        setText(view, LABEL_POSITION + suffix, evalObj.getString("empposrel.position.name"));
        setText(view, LABEL_AFFILIATEORG + suffix, evalObj.getString("affiliateadminorg.name"));
        setText(view, LABEL_PERFORG + suffix, evalObj.getString("perforg.name"));
        setText(view, LABEL_PMDPERSON + suffix, evalObj.getString("perffile.pmdperson.name"));
    }

    public static void setCustomPersonCardInfoOfBatchAssign(IFormView view, DynamicObject evalObj) {
        // Unlike the common variant, this changes no panel visibility.
        setPersonCardInfo(view, evalObj, CUSSUFFIX);
    }
}
