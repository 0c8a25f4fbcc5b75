/*
 * Tips popup that shares the base rendering and reads its parent cache entry under its own key.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

/**
 * 指标评分规则页面，指标字段信息悬浮框
 */
public class ActEvalAreaIndFieldTips extends ActEvalTipsPlugin {

	private static final String ACT_EVAL_IND_FIELD_TIPS = "actEvalIndFieldTips";

	@Override
	public String getCacheKey() {
		return ACT_EVAL_IND_FIELD_TIPS;
	}

}
