/*
 * Base for area result grids. After binding, it sets the entryentity grid's column resize mode to
 * preset. On the evalview operation, it opens a modal detail form for the single selected row.
 * Subclasses supply that form's id through getEvalDialogViewNumber and may override the caption.
 * The opened form receives the row's primary key as indicatorId, plus rule, config and scoring
 * parameters copied from this view's show parameters; the detail dialog plugins in this package
 * read indicatorId and confid back.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;

/**
 * 评估结果展示区域插件基类
 *
 */
public abstract class EvalResultAreaBaseEdit extends HRDataBaseEdit {

	protected final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService.getInstance();

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> map = new HashMap<>(16);
		map.put("columnResizeMode", "preset");
		this.getView().updateControlMetadata("entryentity", map);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();
		if (HRStringUtils.equals(operateKey, "evalview")) {
			// 查看评估按钮
			EntryGrid entryGrid = this.getControl("entryentity");
			// With no rows or several rows selected, nothing opens and no message is shown.
			if (entryGrid.getSelectRows().length != 1) {
				return;
			}

			DynamicObject indicatorDy = this.getModel().getEntryEntity("entryentity")
					.get(entryGrid.getSelectRows()[0]);
			// The selected row's primary key is cast to Long and sent as indicatorId.
			Long indicatorId = (Long) indicatorDy.getPkValue();

			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId(this.getEvalDialogViewNumber());
			showParameter.setCustomParam("indicatorId", indicatorId);
			// Copies the parameters before showForm so the opened form can read them while
			// binding.
			this.setAssessFormParamInfo(showParameter);
			showParameter.setCaption(this.formatEvalDialogCaption(indicatorDy));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setHasRight(true);

			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 评估结果展示单据标识，由子类提供
	 *
	 * @return 单据标识
	 */
	protected abstract String getEvalDialogViewNumber();

	/**
	 * 格式化评估详情标题
	 *
	 * @param indicatorDy 指标对象
	 * @return 标题
	 */
	protected String formatEvalDialogCaption(DynamicObject indicatorDy) {
		// Fills the localized template EvalResultAreaBaseEdit_0 with the row's indctrname.
		return ResManager.loadKDString("评估详情-{0}", "EvalResultAreaBaseEdit_0", "opmc-epa-formplugin",
				new Object[]{indicatorDy.getString("indctrname")});
	}

	/**
	 * 设置评估表单参数信息
	 *
	 * @param showParameter 表单参数
	 */
	private void setAssessFormParamInfo(BaseShowParameter showParameter) {
		FormShowParameter currParam = this.getView().getFormShowParameter();
		// Copies nine named parameters one by one; any parameter the opened form reads must be
		// added to this list.
		showParameter.setCustomParam("ruleid", currParam.getCustomParam("ruleid"));
		showParameter.setCustomParam("confid", currParam.getCustomParam("confid"));
		showParameter.setCustomParam("scorecalcway", currParam.getCustomParam("scorecalcway"));
		showParameter.setCustomParam("evalway", currParam.getCustomParam("evalway"));
		showParameter.setCustomParam("numaccuracy", currParam.getCustomParam("numaccuracy"));
		showParameter.setCustomParam("scoresystem", currParam.getCustomParam("scoresystem"));
		showParameter.setCustomParam("scaletype", currParam.getCustomParam("scaletype"));
		showParameter.setCustomParam("issupcalcsum", currParam.getCustomParam("issupcalcsum"));
		showParameter.setCustomParam("consistentwitharea", currParam.getCustomParam("consistentwitharea"));
	}

}
