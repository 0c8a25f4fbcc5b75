/*
 * Fills a small tip panel from three strings that its parent view keeps in its page cache: the
 * area title, the description and the score system. Each string drives one label, which is shown
 * with that text when non-blank and hidden otherwise, so the parent must fill the cache before
 * this view binds.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 评估结果区域描述tips
 *
 */
public class EvalResultAreaTipsEdit extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setTipsContent();
    }

    private void setTipsContent() {
        IFormView parentView = this.getView().getParentView();
        String description = parentView.getPageCache().get("AreaDescCacheKey");
        String scoreSystem = parentView.getPageCache().get("ScoreSystemCacheKey");
        String areaTitle = parentView.getPageCache().get("AreaTitleCacheKey");

        // Visibility is set in both branches, so a label hidden earlier shows again when its cache
        // entry is non-blank on a later bind.
        if (HRStringUtils.isBlank(areaTitle)) {
            this.getView().setVisible(false, new String[]{"labelap1"});
        } else {
            this.getView().setVisible(true, new String[]{"labelap1"});
            // 标题
            Label control = this.getControl("labelap1");
            control.setText(areaTitle);
        }

        // 如果描述为空不展示
        if (HRStringUtils.isBlank(description)) {
            this.getView().setVisible(false, new String[]{"desclable"});
        } else {
            this.getView().setVisible(true, new String[]{"desclable"});
            // 描述
            Label control = this.getControl("desclable");
            control.setText(description);
        }

        if (HRStringUtils.isBlank(scoreSystem)) {
            this.getView().setVisible(false, new String[]{"scorelabel"});
        } else {
            this.getView().setVisible(true, new String[]{"scorelabel"});
            // 评分制
            Label control = this.getControl("scorelabel");
            control.setText(scoreSystem);
        }
    }

}
