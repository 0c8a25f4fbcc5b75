/*
 * Fills one role card of a flow node from the JSON role map passed in the "role" custom param:
 * role name, avatar, person name, optional soe and ole values, and the evaluation description.
 * Whether the soe panel shows also depends on isHideSoePanel flags in the page caches of ancestor
 * views. A long or multi-line description gets a hover tooltip from showEvaldescTips.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 活动评估指标视图详情-流程角色
 */
public class ActEvalObjIndFlowRoleEdit extends HRDataBaseEdit {

    /**
     * 默认头像
     */
    private static final String DEFAULT_AVATAR = "/images/pc/emotion/default_person_82_82.png";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The ole area is hidden up front so it appears only when the role map has an ole value
        // below.
        this.getView().setVisible(Boolean.FALSE, "oleap");
        //传入的参数
        String roleStr = (String) this.getView().getFormShowParameter().getCustomParam("role");
        // Without the role param, the controls keep their designed content and only oleap is
        // hidden.
        if (roleStr != null) {
            Map<String, Object> roleMap = JSON.parseObject(roleStr, Map.class);
            //填充数据
            if (roleMap != null) {
                //流程角色名称
                String flowruroleName = (String) roleMap.get("flowruroleName");
                Label roleAp = (Label) this.getView().getControl("roleap");
                roleAp.setText(flowruroleName);

                //头像
                String modifierPicturefield = (String) roleMap.get("modifierPicturefield");
                // A blank picture path falls back to the bundled default avatar. Otherwise the
                // stored path is expanded to a full image URL.
                String avatar = HRStringUtils.isNotEmpty(modifierPicturefield) ? HRImageUrlUtil.getImageFullUrl(modifierPicturefield)
                        : DEFAULT_AVATAR;
                Image modiierPic = (Image) this.getView().getControl("imageap");
                modiierPic.setUrl(avatar);

                //姓名
                String modifierName = (String) roleMap.get("modifierName");
                Label nameAp = (Label) this.getView().getControl("nameap");
                nameAp.setText(modifierName);

                //soe信息
                String soe = (String) roleMap.get("soe");
                Label soeAp = (Label) this.getView().getControl("soeap");
                soeAp.setText(soe);
                //soe面板可见性
                String isHideSoePanel = this.getView().getParentView().getParentView().getPageCache().get("isHideSoePanel");
                this.getView().setVisible(Boolean.TRUE, "soepanel");
                if (HRStringUtils.equals(isHideSoePanel, "true") || soe == null) {
                    this.getView().setVisible(Boolean.FALSE, "soepanel");

                } else if (HRStringUtils.equals(this.getView().getParentView().getParentView().getParentView().getPageCache()
                        .get("isHideSoePanel"), "true")) {
                    this.getView().setVisible(Boolean.FALSE, "soepanel");
                }
                //ole有值时才显示
                if (roleMap.get("ole") != null) {
                    this.getView().setVisible(Boolean.TRUE, "oleap");

                    String ole = (String) roleMap.get("ole");
                    Label olelab = (Label) this.getView().getControl("olelab");
                    olelab.setText(ole);
                }

                //评价描述
                String evaldesc = (String) roleMap.get("evaldesc");
                Label descAp = (Label) this.getView().getControl("descap");
                // A null or empty description hides its label instead of leaving a blank row.
                if (evaldesc == null || evaldesc.equals("")) {
                    this.getView().setVisible(Boolean.FALSE, "descap");
                } else {
                    descAp.setText(evaldesc);
                    showEvaldescTips(evaldesc, descAp);
                }
            }
        }
    }

    /**
     * 评价描述悬浮浮层
     */
    private void showEvaldescTips(String evaldesc, Label descAp) {
        //最大显示长度
        int maxEvaldescLenght = 20;
        //悬浮浮层位置
        String placePosition = "left";
        // The length threshold depends on the entity of the view two levels up: 30 characters for
        // the two detail views named here, 20 otherwise.
        String entityId = this.getView().getParentView().getParentView().getEntityId();
        if (HRStringUtils.equals(entityId, "epa_actevalobj_viewdetail") || HRStringUtils.equals(entityId, "epa_evaloverall_view")) {
            maxEvaldescLenght = 30;
        }
        // For example, a 25-character single-line description gets a tooltip under any other
        // entity but not under epa_actevalobj_viewdetail. Text with an inner line break always
        // gets one, but a lone trailing newline does not, because split drops trailing empty
        // strings.
        if (evaldesc.length() >= maxEvaldescLenght || evaldesc.split("\n").length >= 2) {

            Tips tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setShowIcon(Boolean.FALSE);
            tips.setPlace(placePosition);
            tips.setType("text");
            tips.setContent(new LocaleString(evaldesc));
            descAp.addTips(tips);
        }
    }

}
