/*
 * Tips popup that reads its content from the parent page cache under the adjustScoreTips key.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

/**
 * 指标调整分弹框
 */
public class ActEvalAdjustScoreTipsPlugin extends ActEvalTipsPlugin {

	@Override
	public String getCacheKey() {
		return "adjustScoreTips";
	}

}
