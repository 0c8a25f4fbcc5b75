/*
 * Abstract base for dialogs where a user adjusts a score and a level. When the form opens, it
 * caches the activity's score configuration, applies numeric precision to the score field, then
 * fills or hides the level combo. After that it loads the initial score and level. Editing the
 * score checks it against bounds and recomputes the level, or clears the score when it is out of
 * range. Before any operation, a permission check runs first and then the subclass's validate();
 * either one can cancel the operation. Closing defers to ListUtils.beforeClosed with this plugin
 * as the confirm callback.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 评分、等级调整页面的公共逻辑
 */
public abstract class ConfirmUpdateTplBasePlugin extends AbstractBasePlugIn
		implements IConfirmCallBack {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 初始化评分，等级的说明信息，等级，段位等
		this.initScoreAndLevelStyle();
		// Runs after the style setup, so the combo items and precision are already in place when
		// the defaults are written.
		this.initScoreAndLevel();
	}

	/**
	 * 初始化评分，等级的说明信息，等级，段位等。
	 */
	protected void initScoreAndLevelStyle() {
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		ScoreAndLevelUtils.cacheScoreConfig(this.getView(), activityId);

		// This is read from the page cache after the cacheScoreConfig call for the same activity.
		final String numAccuracy = this.getPageCache().get("numAccuracy");
		if (HRStringUtils.isNotEmpty(numAccuracy)) {
			final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// getPcScItemMap reads the form show parameter, so "numaccuracy" must be set on it
			// before the metadata is rebuilt.
			formShowParameter.setCustomParam("numaccuracy", numAccuracy);
			this.getView().updateControlMetadata("scorefield",
					DrawAreaUtils.getPcScItemMap(formShowParameter));
		}

		// 初始化下拉框,等级和段位
		Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelNameMap = ScoreAndLevelUtils
				.getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "levelname");

		String perfLevelId = (String) this.getView().getFormShowParameter()
				.getCustomParam("cfloplevel.id");
		// The level-scheme id arrives as a String. A missing id or "0" means there is no level, so
		// the level field is hidden and mustInputValidate does not require it.
		if (perfLevelId == null || HRStringUtils.equals(perfLevelId, "0")) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"levelfield"});
		} else {
			// If the scheme has no entries, the combo keeps its existing items and is not made
			// mandatory.
			Map<String, String> levelMap = perfLevelIdLevelSeqLevelNameMap.get(Long.valueOf(perfLevelId));
			if (!HRMapUtils.isEmpty(levelMap)) {
				final List<ComboItem> combos = new ArrayList<>(10);
				for (Map.Entry<String, String> seqLevelNameEntry : levelMap.entrySet()) {
					final ComboItem item = new ComboItem();
					// The seq is both the item id and its value, so levelfield stores the seq, and
					// the name is shown only as the caption.
					item.setId(seqLevelNameEntry.getKey());
					item.setCaption(new LocaleString(seqLevelNameEntry.getValue()));
					item.setValue(seqLevelNameEntry.getKey());
					combos.add(item);
				}
				final ComboEdit comboEdit = this.getControl("levelfield");
				comboEdit.setComboItems(combos);
				comboEdit.setMustInput(true);
			}
		}
	}
	
	/**
	 * 初始化启动确认界面默认值.
	 */
	protected void initScoreAndLevel() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		/*实际评分*/
		BigDecimal sscore = (BigDecimal) formShowParameter.getCustomParam("sscore");
		// Setting the score here fires propertyChanged, so the level may be recalculated from it.
		// The explicit levelSeq set next then overwrites that level.
		getModel().setValue("scorefield",sscore);
		/*实际评级*/
		String levelSeq = (String) formShowParameter.getCustomParam("levelSeq");
		getModel().setValue("levelfield",levelSeq);
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final String propertyName = e.getProperty().getName();
		if ("scorefield".equals(propertyName)) {
			// 手动调整评分,自动获取匹配的等级
			this.scoreFieldChangeHandle(e);
			// Marks the form as modified even when only the level was set programmatically, so
			// closing can detect the edit.
			this.getModel().setDataChanged(true);
		}
	}

	/**
	 * 根据评分切换对应的等级
	 *
	 * @param e
	 */
	private void scoreFieldChangeHandle(final PropertyChangedArgs e) {
		final BigDecimal newScore = (BigDecimal) e.getChangeSet()[0].getNewValue();
		// A cleared score has a null new value and returns here without range checks, and that
		// includes the clear done in the out-of-range branch.
		if (newScore == null) {
			return;
		}
		String maxscore = this.getPageCache().get("maxscore");
		String minscore = this.getPageCache().get("minscore");
		// Without cached bounds the range is [0, 9999]; a score of 120 then passes and goes on to
		// level calculation.
		BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? new BigDecimal(9999)
				: new BigDecimal(maxscore);
		BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? BigDecimal.ZERO
				: new BigDecimal(minscore);
				
		//取MP评分表回写对应值
		String cfSopSource = (String) this.getView().getFormShowParameter().getCustomParam("cfsopsource");
        // For the MP score source, fixed constant bounds replace the cached or default values.
        if (HRStringUtils.equals(cfSopSource, AssessScoreAbbrEnum.MPSOP.getCode())) {
        	 maxscoreBig = PerformSummaryConstants.MAX_SCORE_BIG;
        	 minscoreBig = PerformSummaryConstants.MIN_SCORE_BIG;
        }

		// The bounds are inclusive: with min 0 and max 100, a score of 100 is accepted, while
		// 100.5 is cleared and the tip shows "[0~100]".
		if (newScore.compareTo(minscoreBig) >= 0 && newScore.compareTo(maxscoreBig) <= 0) {
			String actPerfLevelId =
					(String) this.getView().getFormShowParameter().getCustomParam("cfloplevel.id");
			String actScoreSystemId = (String) this.getView().getFormShowParameter()
					.getCustomParam("cfsopscoresystem.id");
			// The level is recomputed only when both the level-scheme id and the score-system id
			// are present and not "0"; otherwise it is left unchanged.
			if (actPerfLevelId != null && !HRStringUtils.equals(actPerfLevelId, "0")
					&& actScoreSystemId != null
					&& !HRStringUtils.equals(actScoreSystemId, "0")) {
				String levelSeq = ScoreAndLevelUtils.calculateLevel(Long.valueOf(actScoreSystemId),
						Long.valueOf(actPerfLevelId), newScore);
				this.getModel().setValue("levelfield", levelSeq);
			}
		} else {
			this.getModel().setValue("scorefield", null);
			// stripTrailingZeros plus toPlainString prints 100.00 as "100" and avoids forms like
			// "1E+2" in the range hint.
			this.getView().showFieldTip(new FieldTip(FieldTip.FieldTipType.Error, "scorefield",
					String.format("%s[%s~%s]",
							ResManager.loadKDString("已超出评分限制最低/最高分范围",
									"ConfirmUpdateTplBasePlugin_0", "opmc-epa-formplugin"),
							minscoreBig.stripTrailingZeros().toPlainString(),
							maxscoreBig.stripTrailingZeros().toPlainString())));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// 权限校验
		String resultMsg = ListUtils.permCheck();
		if (!HRStringUtils.isEmpty(resultMsg)) {
			this.getView().showErrorNotification(resultMsg);
			args.setCancel(true);
			return;
		}

		String validateMsg = this.validate();
		if (!HRStringUtils.isEmpty(validateMsg)) {
			this.getView().showTipNotification(validateMsg);
			args.setCancel(true);
		}
	}

	/**
	 * Only the level is checked, and only when a level scheme exists. The builder joins several
	 * field names with "、" into {0}, and levelKey is the caption inserted there.
	 */
	protected void mustInputValidate(final BeforeDoOperationEventArgs args, String levelKey) {
		final StringBuilder errorMsg = new StringBuilder();

		String level = (String) this.getModel().getValue("levelfield");
		String perfLevelId =
				(String) this.getView().getFormShowParameter().getCustomParam("cfloplevel.id");
		if (perfLevelId != null && !HRStringUtils.equals(perfLevelId, "0")
				&& HRStringUtils.isEmpty(level)) {
			if (errorMsg.length() != 0) {
				errorMsg.append("、");
			}
			errorMsg.append(levelKey);
		}
		if (errorMsg.length() > 0) {
			args.setCancel(true);
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString("请填写{0}。", "ConfirmUpdateTplBasePlugin_1",
									"opmc-epa-formplugin", errorMsg.toString()));
		}
	}

	/**
	 * 校验，由子类实现
	 *
	 * @return 校验结果，如果返回为空，则说明校验没问题，如果没问题，继续执行下一步操作，否则，给出提示，中断操作执行
	 */
	protected abstract String validate();

	@Override
	public void beforeClosed(final BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Passing true and this plugin means the confirmation result comes back through
		// confirmCallBack.
		ListUtils.beforeClosed(e, this.getView(), this, true);
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// The modified flag is cleared before closing, so the close that follows does not see
			// unsaved changes again.
			this.getModel().setDataChanged(false);
			this.getView().close();
		}
	}

}
