/*
 * After data binding, it fills the entryentity grid with indicator name and score range rows. The
 * rows come from JSON that the parent page left in its page cache under "scoreListTipsCache". A
 * missing, blank or empty list leaves the grid unchanged.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.EvalScoreTipsDto;

/**
 * 评分范围提示 明细数据
 */
public class GenAreaEvaScoreTipsDynamicPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setTipsContent();
    }

    /**
     * 从父页面缓存区获取提示数据 并进行展示
     */
    private void setTipsContent() {
        IFormView parentView = this.getView().getParentView();
        // The parent must have written this cache entry before opening this form.
        String jsonStr = parentView.getPageCache().get("scoreListTipsCache");
        if (!HRStringUtils.isBlank(jsonStr)) {
            List<EvalScoreTipsDto> tipsDtoList = SerializationUtils.fromJsonStringToList(jsonStr, EvalScoreTipsDto.class);
            if (tipsDtoList != null && tipsDtoList.size() > 0) {
                TableValueSetter vs = new TableValueSetter();
                vs.addField("indicatorname");
                vs.addField("scorerange");
                for (EvalScoreTipsDto scoreTipsDto : tipsDtoList) {
                    if (scoreTipsDto == null) {
                        // Null list elements are skipped, so they create no empty rows.
                        continue;
                    }
                    vs.addRow(scoreTipsDto.getIndicatorName(), scoreTipsDto.getScoreRange());
                }
                AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
                // Rows are created between beginInit and endInit as initial data, and updateView
                // then redraws the grid.
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", vs);
                model.endInit();
                this.getView().updateView("entryentity");
            }

        }
    }


}
