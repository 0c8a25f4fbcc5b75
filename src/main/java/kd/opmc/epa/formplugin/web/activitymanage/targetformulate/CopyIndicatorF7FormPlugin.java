/*
 * Fills the summary shown before indicators are copied to evaluation objects: the number of
 * selected objects, and how many of them the application service reports as already having an
 * indicator area. The selectIds custom parameter is a JSON array, and when it is absent the labels
 * are left untouched.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

/**
 * Description: 考核指标复制格式扩展插件
 *
 *
 */
public class CopyIndicatorF7FormPlugin extends AbstractFormPlugin {

	private static final ActivityEvaluationObjectApplicationService APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService
			.getInstance();

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String selectIdsObj = (String) formShowParameter.getCustomParam("selectIds");
		if (selectIdsObj != null) {
			List<Long> selectIdList = JSON.parseObject(selectIdsObj, List.class);
			Label selected = this.getControl("selected");
			selected.setText(String.valueOf(selectIdList.size()));
			Set<Long> haveIds = APPLICATION_SERVICE.checkHaveIndicatorArea(selectIdList);
			Label have = this.getControl("have");
			have.setText(String.valueOf(haveIds.size()));
			// When no selected object already has an indicator area, the showtips hint is hidden.
			if (haveIds.size() == 0) {
				this.getView().setVisible(Boolean.FALSE, "showtips");
			}
		}

	}

}
