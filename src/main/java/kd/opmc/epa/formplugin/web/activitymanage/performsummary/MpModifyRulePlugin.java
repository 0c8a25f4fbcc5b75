/*
 * Lets a user change the scoring rule of one evaluation object and then rerun its performance
 * summary. The object and activity ids come from the form's custom parameters. On bind, the
 * summary settings are cached in the page cache as JSON for later reads. The form shows person
 * details and fills the calc-item entry. It then rebuilds the rule entry from the chosen mode and
 * writes the formula text, always in that order, because each step reads the entry the step before
 * it filled. The sumcalc operation saves the rule, flags calc items used or unused, and
 * recalculates in one transaction.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumRuleCalBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * 手工修改考核规则的表单插件
 * 
 */
public class MpModifyRulePlugin extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

	/**
	 * Logs any exception raised inside the summary-calculation transaction before it is rethrown.
	 */
	private static final Log LOG = LogFactory.getLog(MpModifyRulePlugin.class);
	/** 考评对象 */
	private static final ActivityEvaluationObjectEntityService EPA_ACTEVALOBJ = ActivityEvaluationObjectEntityService
			.getInstance();
	/** 考核计算项 */
	private static final MpCalcItemEntityService MP_CALC_ITEM_ENTITY_SERVICE = MpCalcItemEntityService.getInstance();

	/** 绩效档案 */
	private static final PerffileEntityService PERFFILE_SERVICE = PerffileEntityService.getInstance();

	/** 流程服务 */
	private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService
			.getInstance();

    /** 考核规则*/
	private static final MpRuleEntityService MP_RULE_ENTITY_SERVICE = MpRuleEntityService.getInstance();

	/** 汇总计算服务 */
	private static final PerfSumCalDomainService PERF_SUM_CAL_DOMAIN_SERVICE = PerfSumCalDomainService.getInstance();

	/**
	 * Mode field: "2" shows per-item percentage rows in the rule entry; any other value builds an
	 * averaging formula.
	 */
	private static final String RADIOGROUP = "radiogroupfield";
	/**
	 * Together with ADD and PER, this is joined into the formula text shown in the mpresult field.
	 */
	private static final String MULTI = "*";
	private static final String ADD = "+";
	private static final String PER = "%";
	/** 汇总计算操作 */
	private static final String SUMCALC = "sumcalc";
	/** 权重比例字段 */
	private static final String PERCRNT = "percent";
	/** 新增考核计算项操作 */
	private static final String ADDCALCITEM = "addcalcitem";
	/**
	 * Operation key handled after delete, which rebuilds the rule entry and formula from the
	 * remaining calc-item rows.
	 */
	private static final String DELCALCITEM = "delcalcitem";
	/** 关联考核计算项 */
	private static final String MPCALCITEMS = "mpcalcitems";
	/** 汇总结果服务 */
	private static final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = PerfSumResultDomainService
			.getInstance();

	/**
	 * Calc-item entry: one row per calc item taking part in the summary, carrying score, level and
	 * perf file.
	 */
	private static final String CALENTRY = "calentryentity";
	/**
	 * Rule entry: one row per calc item, holding its name, percentage and time tag, filled only in
	 * mode "2".
	 */
	private static final String RULEENTRY = "ruleentryentity";
	private static final String SOPFIELD = "sopfield";
	private static final String MPCALCITEM = "mpcalcitem";
	/**
	 * Reads the id of the calc item referenced by a row and is used to match rows against loaded
	 * items.
	 */
	private static final String MPCALCITEM_ID = "mpcalcitem.id";

	/**
	 * Order matters: the summary settings must be cached before assembleCalItem reads precision
	 * and level names, and the calc entry must be filled before modifyMpRule and calcMpResulit
	 * read it.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 活动id
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

		// 考评对象id
		Long actObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actObjId");

		PerfSumResultSetBo perfSumResultSetBo = PERF_SUM_RESULT_DOMAIN_SERVICE
				.getPerfSumDataDealSetByActivityId(activityId, false);

		// Level names keyed by "levelId_levelSeq" are attached so calc-item rows can show a
		// readable level.
		Map<String, String> levelSeq2NameMapByEvaObjId =
				PERF_SUM_RESULT_DOMAIN_SERVICE.getLevelSeq2NameMapByEvaObjId(actObjId);
		perfSumResultSetBo.setLevelNameMap(levelSeq2NameMapByEvaObjId);
		// Kept in the page cache so that later requests, such as adding calc items after an F7
		// pick, reuse the same precision, rounding type and level names without reloading them.
		this.getView().getPageCache().put("perfSumResultSet", SerializationUtils.toJsonString(perfSumResultSetBo));

		// 显示人员基本信息
		DynamicObject actObj = this.initPersonInfo(actObjId);

		// 按照当前汇总数据查询考核方式
		String mpMode = this.queryMpruleByActObj(actObj);

		// 初始化考核方式
		this.getModel().setValue(RADIOGROUP, mpMode);
		this.getView().updateView(RADIOGROUP);

		// 设置考核计算项分录
		this.assembleCalItem(actObjId);

		// 按照不同的考核方式，初始化考核规则
		this.modifyMpRule(mpMode);
		// 设置考核公式的值
		this.calcMpResulit();

		// 创建客户端代理视图对象
		ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		// Sends the configured number precision to the score column editor on the client, so
		// entered scores use the same scale as the rows were rounded to.
		clientViewProxy.invokeControlMethod(CALENTRY, "setColEditorProp",
				new Object[] { SOPFIELD, "sc", perfSumResultSetBo.getNumAccuracy() });

	}

	/**
	 * 获得本地缓存中保存的汇总处理结果数据
	 * 
	 * @param view
	 * @return 汇总处理结果数据
	 */
	private PerfSumResultSetBo getPerfSumResultSet(IFormView view) {
		// With nothing cached, an empty settings object is returned instead of null.
		String perfSumResultSet = view.getPageCache().get("perfSumResultSet");
		if (HRStringUtils.isEmpty(perfSumResultSet)) {
			return new PerfSumResultSetBo();
		}
		return SerializationUtils.fromJsonString(perfSumResultSet, PerfSumResultSetBo.class);
	}

	// 按考评对象的考核规则查询考核方式
	private String queryMpruleByActObj(DynamicObject actObj) {
		// Defaults to mode "1" when neither the object nor its activity has a rule.
		String mpMode = "1";

		// The object's own real rule takes priority; otherwise the activity's rule is used, so the
		// activity is expected to be present.
		DynamicObject mprule = actObj.getDynamicObject("mprealrule") != null ? actObj.getDynamicObject("mprealrule")
				: actObj.getDynamicObject("activity").getDynamicObject("mprule");

		if (mprule != null) {
			// Reloads the full rule record, because the reference on the object may not carry the
			// mode field.
			DynamicObject newMpRule = MP_RULE_ENTITY_SERVICE.loadDynamicObject(new QFilter("id", "=", mprule.getLong("id")));

			mpMode = newMpRule.getString("mpmode");
		}
		return mpMode;
	}

	/**
	 * 考核公式
	 */
	private void calcMpResulit() {
		// 获取考核计算项
		DynamicObjectCollection calColls = this.getModel().getDataEntity(true).getDynamicObjectCollection(CALENTRY);
		// Formula text is built from the entries; for example, rule rows tagged T1 at 60 and T2 at
		// 40 give "T1*60.00%+T2*40.00%".
		StringBuilder ruleBuilder = new StringBuilder();
		if (calColls != null && calColls.size() > 0) {

			// 获取考核规则分录
			DynamicObjectCollection ruleColls = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection(RULEENTRY);

			// 自定义比例
			if (!HRObjectUtils.isEmpty(ruleColls) && ruleColls.size() > 0) {
				// Every row but the last gets a trailing "+", so the text has no dangling
				// operator.
				for (int i = 0; i < ruleColls.size(); i++) {
					if (i == ruleColls.size() - 1) {
						ruleBuilder.append(ruleColls.get(i).getString("ruletimetag")).append(MULTI)
								.append(ruleColls.get(i).getBigDecimal(PERCRNT).setScale(2, BigDecimal.ROUND_HALF_UP))
								.append(PER);
					} else {
						ruleBuilder.append(ruleColls.get(i).getString("ruletimetag")).append(MULTI)
								.append(ruleColls.get(i).getBigDecimal(PERCRNT).setScale(2, BigDecimal.ROUND_HALF_UP))
								.append(PER).append(ADD);
					}
				}
			} else {// 平均加权

				// Averaging form: item time tags are joined with "+", the last "+" is removed, and
				// the count is divided; with an empty rule entry and items tagged A and B this
				// yields "(A+B)/2".
				ruleBuilder.append("(");
				for (int i = 0; i < calColls.size(); i++) {
					String rulename = calColls.get(i).getString("mpcalcitem.timetag");
					if (i == ruleColls.size() - 1) {
						ruleBuilder.append(rulename);
					}
					ruleBuilder.append(rulename).append(ADD);
				}
				ruleBuilder.deleteCharAt(ruleBuilder.length() - 1);
				ruleBuilder.append(")").append("/").append(calColls.size());
			}
		} else {
			// With no calc items the formula is cleared to an empty string.
			ruleBuilder.append("");
		}

		// 考核公式赋值
		this.getModel().initValue("mpresult", ruleBuilder.toString());
		// Pushes the changed value to the client, since it was written with initValue.
		this.getView().updateView("mpresult");
	}

	/**
	 * 考核规则
	 * 
	 * @param selectVal 考核方式
	 */
	private void modifyMpRule(String selectVal) {
		// Bulk rewrite runs inside beginInit/endInit; both branches close it before the view is
		// refreshed.
		AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
		dataModel.beginInit();
		// Column order rulename, percent, ruletimetag must match the order of every addRow array.
		TableValueSetter setter = new TableValueSetter(new String[0]);
		setter.addField("rulename", new Object[0]);
		setter.addField(PERCRNT, new Object[0]);
		setter.addField("ruletimetag", new Object[0]);

		DynamicObjectCollection calColls = this.getModel().getDataEntity(true).getDynamicObjectCollection(CALENTRY);
		// 获取考核计算项
		if (!(HRObjectUtils.isEmpty(calColls) || calColls.size() <= 0) && "2".equals(selectVal)) {
			for (DynamicObject calitem : calColls) {

				String timeTag = calitem.getString("mpcalcitem.timetag");
				// 规则名 规则权重 时间标识
				String rulename = timeTag + "." + calitem.getString("mpcalcitem.number");

				// The object and its rule are reloaded for each calc item, so cost grows with the
				// number of rows.
				Long actObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actObjId");

				// 获取考评对象
				DynamicObject actObj = EPA_ACTEVALOBJ
						.loadDynamicObject(new QFilter("id", "=", actObjId));

				// 获取考核规则
				DynamicObject mprule = actObj.getDynamicObject("mprealrule") != null
						? actObj.getDynamicObject("mprealrule")
						: actObj.getDynamicObject("activity").getDynamicObject("mprule");

				// Weight stays 0.00 when there is no rule or no rule entry shares the time tag; if
				// several entries match, the last one wins.
				BigDecimal weight = new BigDecimal("0.00");
				if (mprule != null) {
					DynamicObject mpRule = MP_RULE_ENTITY_SERVICE.loadDynamicObject(new QFilter("id", "=", mprule.getLong("id")));
					// 获取考核规则分录
					DynamicObjectCollection ruleEntrys = mpRule.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry : ruleEntrys) {
						if (timeTag.equals(entry.getString("timetag"))) {
							weight = entry.getBigDecimal("weight").setScale(2, BigDecimal.ROUND_HALF_UP);
						}
					}
					setter.addRow(new Object[] { rulename, weight, timeTag });
				} else {
					setter.addRow(new Object[] { rulename, weight, timeTag });
				}
			}
			// 设置可见
			this.getView().setVisible(Boolean.TRUE, new String[] { RULEENTRY });
			// 删除分录
			dataModel.deleteEntryData(RULEENTRY);
			// 批量赋值
			dataModel.batchCreateNewEntryRow(RULEENTRY, setter);
			dataModel.endInit();
		} else {
			// 删除分录
			dataModel.deleteEntryData(RULEENTRY);
			dataModel.endInit();
			// 设置不可见
			this.getView().setVisible(Boolean.FALSE, new String[] { RULEENTRY });
		}
		this.getView().updateView(RULEENTRY);

	}

	/**
	 * 设置考核计算项分录
	 * 
	 * @param actObjId
	 */
	private void assembleCalItem(Long actObjId) {
		// 清空考核计算项分录
		this.getModel().deleteEntryData(CALENTRY);

		// Only items of this object flagged as used are shown, so unused items stay out until
		// picked again via F7.
		DynamicObject[] calcitems = MP_CALC_ITEM_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[] {
				new QFilter("evaobj", "=", actObjId), new QFilter("isused", "=", "1") });

		if (!(HRObjectUtils.isEmpty(calcitems) || calcitems.length <= 0)) {

			PerfSumResultSetBo perfSumResultSetBo = this.getPerfSumResultSet(this.getView());
			// Precision is read from the cached settings written in afterBindData.
			int numAccuracy = Integer.parseInt(perfSumResultSetBo.getNumAccuracy());
			String scaleType = perfSumResultSetBo.getScaleType();

			// 设置绩效考核数据
			for (int i = 0; i < calcitems.length; i++) {
				// 得分
				BigDecimal sopBig = calcitems[i].getBigDecimal("sop");
				// Scale type "10" truncates, "20" rounds away from zero, anything else rounds half
				// up; at precision 2, 87.451 becomes 87.45, 87.46 and 87.45 respectively.
				sopBig = sopBig.setScale(numAccuracy, StringUtils.equals(scaleType, "10") ? BigDecimal.ROUND_DOWN
						: StringUtils.equals(scaleType, "20") ? BigDecimal.ROUND_UP : BigDecimal.ROUND_HALF_UP);
				int row = this.getModel().createNewEntryRow(CALENTRY);
				this.getModel().initValue(MPCALCITEM, calcitems[i].getLong("id"), row);
				this.getModel().initValue("perffilefield", calcitems[i].getLong("evaobj.perffile.id"), row);
				this.getModel().initValue(SOPFIELD, sopBig, row);
				String lopStr = calcitems[i].getString("lop");
				long perfleveId = calcitems[i].getLong("perfleve.id");
				// Level lookup key is the level id plus "_" plus lop, e.g. id 5 and lop "A" give
				// "5_A"; a missing key leaves the cell empty.
				this.getModel().initValue("lopfield",
						perfSumResultSetBo.getLevelNameMap().get(perfleveId + "_" + lopStr), row);
			}
			this.getView().updateView(CALENTRY);
		}
	}

	/**
	 * 初始化单据上的基础人员信息
	 * 
	 * @param actObjId 考核对象
	 */
	private DynamicObject initPersonInfo(Long actObjId) {
		// Fills the header from the evaluation object and returns it, possibly empty, for
		// queryMpruleByActObj to use.
		DynamicObject actObj = EPA_ACTEVALOBJ
				.loadDynamicObject(new QFilter("id", "=", actObjId));
		// 考评对象非空
		if (!HRObjectUtils.isEmpty(actObj)) {
			// 【人员选择】字段赋值为【考评对象】的绩效档案
			this.getModel().initValue("perffile", actObj.getLong("perffile.id"));

			// 【员工头像】取自【考评对象】携带字段员工.头像
			Image image = (Image) this.getControl("headsculpture");
			// String.valueOf turns a null avatar path into the text "null" before the URL is
			// built.
			image.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(actObj.getString("person.headsculpture"))));

			// 【人员条线】
			Label assgroupLab = (Label) this.getControl("assgroup");
			assgroupLab.setText(actObj.getString("assgroup.name"));
			// 【人员类别】显示为对应任职记录的人员类别
			Label postypeLab = (Label) this.getControl("postype");
			postypeLab.setText(actObj.getString("empposrel.postype.name"));

			DynamicObject employeeDy = actObj.getDynamicObject("employee");
			// Labour-relation status is set only when an employee is linked.
			if (!HRObjectUtils.isEmpty(employeeDy)) {
				// 【用工关系状态】取自员工的用工关系状态
				Label laborLab = (Label) this.getControl("laborrelstatus");
				laborLab.setText(employeeDy.getString("laborrelstatus.name"));
			}
		}
		this.getView().updateView("infoflexpanel");
		return actObj;
	}

	/**
	 * Switching mode rebuilds rule rows and formula; editing a percentage only refreshes the
	 * formula, and only in mode "2".
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String name = args.getProperty().getName();
		Object value = this.getModel().getValue(RADIOGROUP);
		if (RADIOGROUP.equals(name)) {
			this.modifyMpRule((String) value);
			// 设置公式
			this.calcMpResulit();
		}
		// 自定义比例
		else if (PERCRNT.equals(name) && "2".equals(value)) {
			this.calcMpResulit();
		}
	}

	/**
	 * Dispatches completed operations by key; other keys are ignored.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
		case SUMCALC:// 汇总计算
			this.sumCalcRsult();
			break;
		// Clicking the multi-select field opens its F7 list, whose result is handled in
		// afterF7Select.
		case ADDCALCITEM:// 新增考核计算项
			BasedataEdit additem = (BasedataEdit) this.getControl(MPCALCITEMS);
			additem.click();
			break;
		// Rule rows and formula are rebuilt from whatever calc-item rows remain after the delete.
		case DELCALCITEM:
			this.delCalEntry();
			Object mpMode = this.getModel().getValue(RADIOGROUP);
			// 删除考核计算项，同时联动考核规则也要同步处理
			this.modifyMpRule((String) mpMode);
			this.calcMpResulit();
			break;
		}

	}

	/**
	 * 汇总计算
	 */
	private void sumCalcRsult() {
		{
			DynamicObjectCollection calColls = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection(CALENTRY);

			// At least one calc-item row is required; otherwise an error is shown and nothing is
			// saved.
			if (calColls != null && calColls.size() > 0) {

				String radio = (String) this.getModel().getValue(RADIOGROUP);
				Long actObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actObjId");

				DynamicObject actObj = EPA_ACTEVALOBJ
						.loadDynamicObject(new QFilter("id", "=", actObjId));

				Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
				// Aborts when the object has left the waiting-for-summary state for the given node
				// index, checked before any write.
				boolean notInToBeMP = PERF_SUM_RESULT_DOMAIN_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, actObj);
				if (notInToBeMP) {
					String name = actObj.getString("perffile.name");
					String billno = actObj.getString("perffile.billno");
					this.getView().showErrorNotification(ResManager.loadKDString(
							"{0}{1}：评估对象已不在结果汇总-待汇总状态，操作失败", "MpModifyRulePlugin_2", "opmc-epa-formplugin", new Object[] { name, billno }));
					return;
				}

				MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
				List<MpRuleSetEntryVO> mpRuleSetEntrys = new ArrayList<>(10);
				PerfSumRuleCalBo perfSumRuleCalBo = new PerfSumRuleCalBo();

				List<DynamicObject> updatecalObjs = new ArrayList<>(10);
				List<DynamicObject> delcalObjs = new ArrayList<>(10);

				// Ids of the rows on screen decide which of the object's calc items become used.
				List<Long> calItemIds = calColls.stream().map(cal -> cal.getLong(MPCALCITEM_ID))
						.collect(Collectors.toList());
				// 遍历所有的考核计算项
				DynamicObject[] allCalObjs = MP_CALC_ITEM_ENTITY_SERVICE.loadDynamicObjectArray(
						new QFilter[] { new QFilter("evaobj", "=", actObjId) });

				// Every calc item of the object is visited: items on screen are marked used and
				// get a rule entry, the rest are marked unused.
				for (DynamicObject calitemobj : allCalObjs) {
					DynamicObject updateCalObj = MP_CALC_ITEM_ENTITY_SERVICE.queryOne("id,isused",
							new QFilter("id", "=", calitemobj.getLong("id")));
					// 使用（选中的考核计算项）
					if (calItemIds.contains(calitemobj.getLong("id"))) {

						DynamicObject calobj = calColls
								.stream().filter(cal -> cal.getLong(MPCALCITEM_ID) == calitemobj.getLong("id"))
								.findFirst().orElse(null);
						updateCalObj.set("isused", Boolean.TRUE);
						updatecalObjs.add(updateCalObj);
						MpRuleSetEntryVO mpRuleSetEntryVO = new MpRuleSetEntryVO();
						mpRuleSetEntryVO.setTimetag(calobj.getString("mpcalcitem.timetag"));

						// Mode "1" gives each item a weight of 0.00 under the average-weight mode.
						if ("1".equals(radio)) {
							BigDecimal weight = new BigDecimal("0.00").setScale(2, BigDecimal.ROUND_HALF_UP);
							mpRuleSetEntryVO.setWeight(weight);
							perfSumRuleCalBo.setMpModeEnum(MpModeEnum.AVG_WEIGHT);
							perfSumRuleCalBo.addMpCalcItemInfo(calobj.getLong(MPCALCITEM_ID),
									calobj.getString("mpcalcitem.timetag"), weight);

						} else {
							DynamicObjectCollection ruleColls = this.getModel().getDataEntity(true)
									.getDynamicObjectCollection(RULEENTRY);

							if (!HRObjectUtils.isEmpty(ruleColls) && ruleColls.size() > 0) {

								// Percentages are rounded to two places and summed; the total must
								// compare equal to 100, which ignores scale, so 60 plus 39.995
								// gives 60.00 plus 40.00 and passes, while 60 plus 39.99 stops
								// with a tip and saves nothing.
								BigDecimal totalPer = BigDecimal.valueOf(0.0);
								BigDecimal sumPer = BigDecimal.valueOf(100.0);
								for (DynamicObject rule : ruleColls) {
									totalPer = totalPer
											.add(rule.getBigDecimal(PERCRNT).setScale(2, BigDecimal.ROUND_HALF_UP));
								}
								if (sumPer.compareTo(totalPer) != 0) {
									this.getView().showTipNotification(
											ResManager.loadKDString("参与汇总的考核结果的权重和须=100%",
													"MpModifyRulePlugin_0", "opmc-epa-formplugin",
													new Object[0]));
									return;
								}
								// A rule row is matched by rebuilding the "timetag.number" name
								// used in modifyMpRule; an item with no matching row gets no
								// weight.
								for (DynamicObject rule : ruleColls) {
									String rulename = calobj.getString("mpcalcitem.timetag") + "."
											+ calobj.getString("mpcalcitem.number");
									if (rulename.equals(rule.getString("rulename"))) {

										mpRuleSetEntryVO.setWeight(rule.getBigDecimal(PERCRNT).setScale(2, BigDecimal.ROUND_HALF_UP));
										perfSumRuleCalBo.setMpModeEnum(MpModeEnum.CUSTOM_PROPORTION);
										perfSumRuleCalBo.addMpCalcItemInfo(calobj.getLong(MPCALCITEM_ID),
												calobj.getString("mpcalcitem.timetag"),
												rule.getBigDecimal(PERCRNT).setScale(2, BigDecimal.ROUND_HALF_UP));
									}
								}
							}
						}

						// The loaded item, not the screen row, is attached to the entry saved with
						// the rule.
						mpRuleSetEntryVO.setCalcitem(calitemobj);
						mpRuleSetEntrys.add(mpRuleSetEntryVO);
					}
					// 未被选中的考核计算项
					else {
						updateCalObj.set("isused", Boolean.FALSE);
						delcalObjs.add(updateCalObj);
					}
				}
				mpRuleSetVO.setEntryentities(mpRuleSetEntrys);
				mpRuleSetVO.setMpmode(Integer.parseInt((String) this.getModel().getValue(RADIOGROUP)));
				mpRuleSetVO.setMpformula((String) this.getModel().getValue("mpresult"));
				mpRuleSetVO.setErdealrule(1);

				// Calc-item flags, the saved rule, the object update and the recalculation share
				// one transaction, so a failure in any of them rolls back all of them.
				try (TXHandle txHandle = TX.required()) {
					try {
						// 更新考核计算项
						DynamicObject[] updateCalItems = updatecalObjs.stream().toArray(DynamicObject[]::new);
						MP_CALC_ITEM_ENTITY_SERVICE.update(updateCalItems);
						// 删除考核计算项
						DynamicObject[] delCalItems = delcalObjs.stream().toArray(DynamicObject[]::new);
						MP_CALC_ITEM_ENTITY_SERVICE.update(delCalItems);

						// 保存考核规则和计算项信息，修改考评对象中的考核规则
						DynamicObject mpSaveVO = MP_RULE_ENTITY_SERVICE.saveByVo(mpRuleSetVO,
								actObj.getLong("mprule.id"));

						// 更新考评对象中的考核规则
						DynamicObject updateActObj = EPA_ACTEVALOBJ
								.queryOne("id,ismprmodify,mprsource,mprule,mprealrule",
										new QFilter("id", "=", actObjId));
						// Marks the rule as manually modified with source "1", so later reads of
						// mprealrule pick up the edited rule.
						updateActObj.set("ismprmodify", Boolean.TRUE);
						updateActObj.set("mprsource", "1");
						updateActObj.set("mprule", mpSaveVO);
						updateActObj.set("mprealrule", mpSaveVO);
						EPA_ACTEVALOBJ.updateOne(updateActObj);

						// 重新计算汇总数据
						perfSumRuleCalBo.setEvalObjId(actObjId);
						perfSumRuleCalBo.setActicityId(actObj.getLong("activity.id"));
						// A non-empty return string is a failure message: it is shown and the
						// transaction is rolled back.
						String perfSumRes = PERF_SUM_CAL_DOMAIN_SERVICE.ruleCalPerfSumData(perfSumRuleCalBo);

						// 返回修改后的汇总结果
						if (HRStringUtils.isNotEmpty(perfSumRes)) {
							this.getView().showErrorNotification(perfSumRes);
							txHandle.markRollback();
							return;
						}
						// Clearing the changed flag before close keeps the form from prompting
						// about unsaved data.
						this.getModel().setDataChanged(Boolean.FALSE);
						getView().close();
						getView().getParentView().invokeOperation("refresh");
						getView().getParentView()
								.showSuccessNotification(ResManager.loadKDString(
										"修改成功，汇总结果已重新计算",
										"MpModifyRulePlugin_1", "opmc-epa-formplugin",
										new Object[0]));
						// Sends the queued refresh and success message to the parent view, which
						// stays open after this form closes.
						getView().sendFormAction(getView().getParentView());
					} catch (Exception ex) {
						// 发生异常时标记事务回滚并重新抛出
						LOG.error(ex);
						txHandle.markRollback();
						throw ex;
					}
				}
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString(
						"参与汇总的数据不能为空。",
						"MpModifyRulePlugin_3", "opmc-epa-business",
						new Object[0]));

			}

		}
	}

	/**
	 * Limits the F7 list to this object's calc items that are not already rows, and passes
	 * activity and object ids to the list form.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = ((Control) evt.getSource()).getKey();
		switch (fieldKey) {
		case MPCALCITEMS:
			Long actObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actObjId");
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			showParameter.setCustomParam("activity",
					this.getView().getFormShowParameter().getCustomParam("activity"));
			showParameter.setCustomParam("evaobj", actObjId);
			DynamicObjectCollection calColls = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection(CALENTRY);
			// 当前已经选中的计算项ID
			List<Long> calItemIds = calColls.stream().map(cal -> cal.getLong(MPCALCITEM_ID))
					.collect(Collectors.toList());
			// 选型过滤条件：针对考评对象的所有可用的考核计算项，除去已经选中的
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("evaobj", "=", actObjId));
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", calItemIds));
			break;
		default:
			break;
		}

	}

	/**
	 * Picked items are read from the multi-select field, added as rows, and then rule rows and
	 * formula are rebuilt.
	 */
	public void afterF7Select(AfterF7SelectEvent evt) {
		String fieldKey = ((Control) evt.getSource()).getKey();
		switch (fieldKey) {
		case MPCALCITEMS:
			DynamicObjectCollection calcItemColls = (DynamicObjectCollection) this.getModel()
					.getValue(MPCALCITEMS);
			this.addCalEntry(calcItemColls);
			Object mpMode = this.getModel().getValue(RADIOGROUP);
			// 添加考核计算项，同时联动考核规则也要同步处理
			this.modifyMpRule((String) mpMode);
			this.calcMpResulit();
			break;
		default:
			break;
		}

	}

	/**
	 * 添加考核计算项分录
	 * 
	 * @param calcItemColls
	 */
	private void addCalEntry(DynamicObjectCollection calcItemColls) {

		DynamicObjectCollection calColls = this.getModel().getDataEntity(true).getDynamicObjectCollection(CALENTRY);

		for (DynamicObject calcItem : calcItemColls) {
			// Each picked row refers to its calc item through fbasedataid_id, and the full item is
			// loaded to read score, level and perf file.
			DynamicObject calcObj = MP_CALC_ITEM_ENTITY_SERVICE.loadDynamicObject(new QFilter("id", "=", calcItem.getLong("fbasedataid_id")));
			// 是否已经选择过该 考核计算项
			Boolean isExistCal = Boolean.FALSE;
			// An item already present as a row is skipped, so picking it twice adds one row.
			for (DynamicObject cal : calColls) {
				if (cal.getLong(MPCALCITEM_ID) == calcObj.getLong("id")) {
					isExistCal = Boolean.TRUE;
				}
			}

			if (!isExistCal) {// 未选择，直接添加
				PerfSumResultSetBo perfSumResultSetBo = this.getPerfSumResultSet(this.getView());
				int numAccuracy = Integer.parseInt(perfSumResultSetBo.getNumAccuracy());
				String scaleType = perfSumResultSetBo.getScaleType();

				BigDecimal sopBig = calcObj.getBigDecimal("sop");
				// Same rounding rule as assembleCalItem, so added rows match the rows loaded on
				// bind.
				sopBig = sopBig.setScale(numAccuracy, StringUtils.equals(scaleType, "10") ? BigDecimal.ROUND_DOWN
						: StringUtils.equals(scaleType, "20") ? BigDecimal.ROUND_UP : BigDecimal.ROUND_HALF_UP);
				String lopStr = calcObj.getString("lop");
				int row = this.getModel().createNewEntryRow(CALENTRY);
				this.getModel().setValue(MPCALCITEM, calcObj.getLong("id"), row);
				this.getModel().initValue("perffilefield", calcObj.getLong("evaobj.perffile.id"), row);
				this.getModel().initValue(SOPFIELD, sopBig, row);
				long perfleveId = calcObj.getLong("perfleve.id");
				this.getModel().initValue("lopfield",
						perfSumResultSetBo.getLevelNameMap().get(perfleveId + "_" + lopStr), row);
			}
		}
		// The picker field is cleared, so the next F7 pick starts empty and only new picks are
		// read.
		this.getModel().setValue(MPCALCITEMS, null);
		this.getView().updateView(CALENTRY);

	}

	/**
	 * 删除考核计算项分录
	 */
	private void delCalEntry() {
		// Runs after the delete operation; here it only shows the success message and resets the
		// grid's entry state.
		DynamicObjectCollection calColls = this.getModel().getDataEntity(true).getDynamicObjectCollection(CALENTRY);

		if (calColls != null) {
			String deleteMsg = ResManager.loadKDString("删除成功", "MpModifyRulePlugin_4",
					"opmc-epa-formplugin", new Object[0]);
			this.getView().showSuccessNotification(deleteMsg);
			EntryGrid calentryentity = this.getControl(CALENTRY);
			calentryentity.clearEntryState();
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both F7 listeners go on the multi-select calc-item field; beforeF7Select and
		// afterF7Select act only on events from that key.
		BasedataEdit mpCalsitems = this.getView().getControl(MPCALCITEMS);
		mpCalsitems.addBeforeF7SelectListener(this);
		mpCalsitems.addAfterF7SelectListener(this);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The changed flag is always cleared, so closing never asks to save edits.
		this.getView().getModel().setDataChanged(false);

	}

}
