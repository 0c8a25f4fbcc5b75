/*
 * Fills the year-end summary area and the score and level labels of an evaluation-object
 * confirmation form. mpAreaHandle decides whether the summary area shows, loads the summary rule,
 * caches score precision and rounding through ScoreAndLevelUtils.cacheScoreConfig, then writes the
 * result label and rebuilds the summary entry grid. setSopAndOle first caches the suggested, final
 * and evaluation scores and level names in the page cache. It then chooses which cached pair each
 * top and bottom label shows, based on the assessment node, whether the activity runs a yearly
 * summary, and whether the record is in the current period. Every score formatting step reads
 * "numAccuracy" and "scaleType" from the page cache, so cacheScoreConfig must run before it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class MpInfoHelper {
	
	/**
	 * Id of the summary area instance; when it is in the form's set of areas not to show, the
	 * whole summary container is hidden.
	 */
	private static final long MP_AREA_INS_ID = 1960097310314606592L;

	/**
	 * Holds only static helpers, so no instances are created.
	 */
	private MpInfoHelper(){}

	protected static final MpCalcItemEntityService MP_CALC_ITEM_ENTITY_SERVICE = MpCalcItemEntityService.getInstance();

	private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

	protected static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
	
	private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();
	/**
	 * 加载汇总信息
	 * @param view
	 */
	public static void mpAreaHandle(IFormView view) {
		Set<Long> notShowAreaSet = ListUtils.getNotShowAreaSet(view);
		// The hide check runs before any query, so a hidden area triggers no lookups.
		if (notShowAreaSet.contains(MP_AREA_INS_ID)) {
			view.setVisible(false,"mpcontainer");
			return;
		}
		String mpSopEndWay = view.getModel().getDataEntity().getString("mpsopendway");
		String mpSopGenWay = view.getModel().getDataEntity().getString("mpsopgenway");
		// Summary rows are built only when the end way is the end-summary code and the generation
		// way is the rule-calculation code; any other combination hides the container.
		if(HRStringUtils.equals(MpSopEndWayEnum.END_SUMMARY.getCode(),mpSopEndWay) 
				&& HRStringUtils.equals(MpSopGenWayEnum.RULE_CALC.getCode(),mpSopGenWay)) {
			DynamicObject actEvalObj = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
					.queryByPkValue(view.getModel().getDataEntity().getLong("id"));
			// A rule set on the evaluation object itself takes precedence over the rule of its
			// activity; with neither, the container is hidden below.
			DynamicObject mpRule = actEvalObj.getDynamicObject("mprealrule") != null ? actEvalObj.getDynamicObject("mprealrule") : actEvalObj.getDynamicObject("activity").getDynamicObject("mprule");
			if (mpRule != null) {
				DynamicObject mpRuleDyn = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryMpRuleByPkValue(mpRule.getPkValue());
				// When the full rule cannot be loaded, nothing is filled and the container's
				// visibility is left unchanged.
				if (mpRuleDyn != null){
					//设置提示
					setAreaTips(view,mpRuleDyn);
					//缓存绩效结果计算规则参数
					long activityId = view.getModel().getDataEntity().getDynamicObject("activity").getLong("id");
					// Must run before setMpResult and initMpEntryEntity, because both pass the
					// cached "numAccuracy" to Integer.parseInt, which throws on a missing key.
					ScoreAndLevelUtils.cacheScoreConfig(view,activityId);
					//设置年终汇总结果
					setMpResult(view,activityId);
					//初始化汇总实体
					initMpEntryEntity(view, mpRuleDyn);
				}
			}else{
				view.setVisible(false,"mpcontainer");
			}
		}else{
			view.setVisible(false,"mpcontainer");
		}
	}
	private static void setAreaTips(IFormView view, DynamicObject mpRuleDyn) {
		// Adds a hover tip with the rule formula to the right of the area title; when the formula
		// is empty, the title keeps its metadata.
		String content = mpRuleDyn.getString("mpformula");
		if(!HRStringUtils.isEmpty(content)) {
			Map<String, Object> props = new HashMap<>(16);
	        Tips tips = new Tips();
	        tips.setTitle(new LocaleString(ResManager.loadKDString("汇总规则","MpInfoHelper_0","opmc-epa-formplugin")));
	        tips.setTriggerType("hover");
	        tips.setType("text");
	        tips.setContent(new LocaleString(content));
	        tips.setIconClassName("kdfont kdfont-gengduo2");
	        tips.setPlace("right");
	        props.put("tips", tips);
	        view.updateControlMetadata("mpareaname",props);
		}
		
	}

	/**
	 * 设置汇总结果
	 * @param view
	 */
	private static void setMpResult(IFormView view,long activityId) {
		// Precision and rounding type come from the page cache filled by cacheScoreConfig.
		Integer numAccuracy = Integer.parseInt(view.getPageCache().get("numAccuracy"));
		String scaleType = view.getPageCache().get("scaleType");
		
		StringBuilder mpResult = new StringBuilder();
		
		BigDecimal mpSop = view.getModel().getDataEntity().getBigDecimal("mpsop");
		if(mpSop != null) {
			// toPlainString avoids exponent notation. For example, mpsop 87.456 at accuracy 2
			// gives "87.46" when the cached type maps to half-up rounding.
			mpResult.append(mpSop.setScale(numAccuracy,ScalaTypeEnum.get(scaleType).getType()).toPlainString());
		}
		String mpLop = view.getModel().getDataEntity().getString("mplop");
		// mplop holds a level sequence value, which is turned into a name through the
		// seq-to-levelname map of the summary node's level set.
		DynamicObject mpPerfLevel = ScoreAndLevelUtils.getPerfLevelByNodeIdAndActivityId(NodeTabMapEnum.PERF_SUM.getNodeId(), activityId);
		if(mpPerfLevel != null) {
			Map<String, String> levelMap = ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(mpPerfLevel, "seq", "levelname");
			if(levelMap != null) {
				// An unknown sequence yields null, so only the score is shown. Both parts together
				// give text such as "87.46 / A", and an empty label when neither is present.
				mpLop = levelMap.get(mpLop);
				if(!HRStringUtils.isEmpty(mpLop)) {
					mpResult.append(" / ").append(mpLop);
				}
			}
		}
		setLabelText("mpresult", mpResult.toString(), view);
	}
	

	/**
	 * 初始化汇总实体
	 * @param view
	 */
	private static void initMpEntryEntity(IFormView view, DynamicObject mpRuleDyn) {
		//查询汇总结果表
		DynamicObject[] mpRecords = MP_CALC_ITEM_ENTITY_SERVICE.queryMpResultByObjId(view.getModel().getDataEntity().getLong("id"));
		// With no result records the grid is left as it is and the weight column is not touched.
		if(mpRecords != null && mpRecords.length > 0) {
			Integer numAccuracy = Integer.parseInt(view.getPageCache().get("numAccuracy"));
			String scaleType = view.getPageCache().get("scaleType");
			//查询汇总规则权重
			DynamicObjectCollection mpRuleEntrys = mpRuleDyn.getDynamicObjectCollection("entryentity");
			// Collectors.toMap throws on a duplicate time tag or a null weight, so the rule
			// entries must have unique time tags and non-null weights.
			Map<String, BigDecimal> timeTagWeightMap = mpRuleEntrys.stream().collect(Collectors.toMap(dy -> dy.getString("timetag"), 
					dy -> dy.getBigDecimal("weight")));
			AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
			// The grid is cleared inside the init bracket, so calling this again replaces the rows
			// instead of appending to them.
			model.beginInit();
			model.deleteEntryData("mpentryentity");
			// The order of the addField calls fixes the column order; each addRow array must list
			// its values in that same order.
			TableValueSetter vs = new TableValueSetter(new String[0]);
			vs.addField("period", new Object[0]);//周期
			vs.addField("iscurrent",new Object[0]);
			vs.addField("adminorgname",new Object[0]);
			vs.addField("positiontext",new Object[0]);
			vs.addField("score", new Object[0]);
			vs.addField("weight", new Object[0]);
			//获取等级序号与等级名称
			Map<Long,Map<String,String>> mpRecordLevelMap = getMpRecordLevelMap(mpRecords);
			for(DynamicObject recordDy : mpRecords) {
				//是否本期
				boolean isCurrent = false;
				// A record is the current one when its period matches the form's assessment
				// period.
				if(HRStringUtils.equals(recordDy.getString("period"), view.getModel().getDataEntity().getString("assessperiod"))) {
					isCurrent = true;
				}
				//获取分数和等级
				StringBuilder score = new StringBuilder();
				BigDecimal sop = recordDy.getBigDecimal("sop");
				if(sop != null) {
					score.append(sop.setScale(numAccuracy,ScalaTypeEnum.get(scaleType).getType()).toPlainString());
				}
				String lop = recordDy.getString("lop");
				// Records without a level id have no map here, so their score shows without a
				// level. Otherwise the cell reads like "80.00|B".
				Map<String, String> levelMap = mpRecordLevelMap.get(recordDy.getLong("perfleve.id"));
				if(levelMap != null) {
					lop = levelMap.get(lop);
					if(!StringUtils.isEmpty(lop)) {
						score.append("|").append(lop);
					}
				}
				
				//获取权重
				String weightStr = "-";
				// A weight comes from the rule entry with the same time tag, e.g. 30 at accuracy 2
				// gives "30.00%"; with no matching tag the cell shows "-".
				BigDecimal weight = timeTagWeightMap.get(recordDy.getString("timetag"));
				if(weight != null) {
					weightStr = weight.setScale(numAccuracy,ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "%";
				}
				vs.addRow(new Object[] { 
						recordDy.get("period"),
						isCurrent,
						recordDy.get("perffile.affiliateadminorg.name"),
						recordDy.get("perffile.position.name"),
						score.toString(),
						weightStr
				});
			}
			// The rows are created in one batch before endInit; updateView then sends them to the
			// client.
			model.batchCreateNewEntryRow("mpentryentity", vs);
			model.endInit();
			view.updateView("mpentryentity");
			// Clearing the changed flag keeps the rebuilt grid from marking the form as modified.
			view.getModel().setDataChanged(Boolean.valueOf(false));
			String mpMode = mpRuleDyn.getString("mpmode");
			// The weight column is shown only in the custom-proportion summary mode.
			if(!HRStringUtils.equals(MpModeEnum.CUSTOM_PROPORTION.getCode(), mpMode)) {
				view.setVisible(false,"weight");
			}
		}
	}
	
	/**
	 * 按绩效等级id获取等级序号与等级名称的映射
	 * 
	 * @param mpRecords
	 */
	private static Map<Long, Map<String, String>> getMpRecordLevelMap(DynamicObject[] mpRecords) {
		// Collects the nonzero level ids of the records, duplicates included, and resolves each
		// one to its seq-to-name map in a single call; null or empty input gives an empty map.
		Map<Long, Map<String, String>> result = new HashMap<>(16);
		if (mpRecords != null && mpRecords.length > 0) {
			List<Long> perfLevelIds = new ArrayList<Long>(10);
			for (DynamicObject mpRecord : mpRecords) {
				if (mpRecord.getLong("perfleve.id") != 0L) {
					perfLevelIds.add(mpRecord.getLong("perfleve.id"));
				}
			}
			result.putAll(ScoreAndLevelUtils.getPerfLevelEntryMapByPerfLevelIds(perfLevelIds, "seq", "levelname"));
		}
		return result;
	}


	/**
	 * 设置Sop和Lop
	 * @param view
	 * @param assessFormDy 
	 */
	public static void setSopAndOle(IFormView view, DynamicObject assessFormDy) {
		// 缓存所有的分数等级
		cacheAllScoreAndLevel(view);
		// cacheAllScoreAndLevel must run first, because every value read below comes from the page
		// cache keys it writes.
		String isContainEval = view.getPageCache().get("isContainEval"); 
		
		// By default the bottom labels show the suggested pair and the top labels the final pair;
		// the summary-top labels always show the final pair.
		String bottomSop = view.getPageCache().get("cfSop");
		String bottomLop = view.getPageCache().get("cfLopName");
		String topSop = view.getPageCache().get("fSop");
		String topLop = view.getPageCache().get("fLopName");
		String topMpSop = view.getPageCache().get("fSop");
		String topMpLop = view.getPageCache().get("fLopName");
		
		DynamicObject activityDyn = view.getModel().getDataEntity().getDynamicObject("activity");
		boolean isYearMp = isYearMp(activityDyn);
		boolean isCurPeriod = view.getModel().getDataEntity().getBoolean("iscurperiod");
		String mpGenWay = view.getModel().getDataEntity().getString("activity.mpgenway");
		
		long assessNodeId = view.getModel().getDataEntity().getLong("assessnode.id");
		// Node ids are compared by order. Before the to-be-confirmed node the bottom labels fall
		// back to the final values.
		if(assessNodeId < AssessNodeStatusEnum.TO_BE_CONFIRMED.getNodeId()) {
			bottomSop = view.getPageCache().get("fSop");
			bottomLop = view.getPageCache().get("fLopName");
		}
			
		//年终汇总的本期数据且包含评估时，使用活动维度的分数
		if(isYearMp && isCurPeriod && HRStringUtils.equals(isContainEval, "true")) {
			//没有被更新时显示活动维度
			if(!isUpdateResult(view.getModel().getDataEntity().getLong("id"))) {
				// When no score record exists for this object at the confirming node, the bottom
				// labels show the evaluation-dimension values cached as "sop" and "lopName".
				bottomSop = view.getPageCache().get("sop");
				bottomLop = view.getPageCache().get("lopName");
			}
			if("1".equals(mpGenWay)) {
				// When the activity's generation way code is "1", the top labels also take the
				// evaluation values.
				topSop = view.getPageCache().get("sop");
				topLop = view.getPageCache().get("lopName");
			}
		}
		setLabelText("bottomsoplabel", bottomSop, view);
		setLabelText("bottomloplabel", bottomLop, view);
		setLabelText("topsoplabel", topSop, view);
		setLabelText("toploplabel", topLop, view);
		
		setLabelText("topmpsoplabel", topMpSop, view);
		setLabelText("topmploplabel", topMpLop, view);
		
		// The summary top area needs a yearly summary; for a yearly summary outside the current
		// period, the regular top area is hidden instead.
		if(!isYearMp) {
			view.setVisible(false, "topmpsumareaap");
		} 
		if(isYearMp && !isCurPeriod) {
			view.setVisible(false, "topsumareaap");
		}
		
		if(HRStringUtils.equals(isContainEval, "true")) {
			if (assessFormDy != null) {
				// The summary configuration of the assessment form sets the area's visibility,
				// title, field labels and description tip.
				DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessFormDy.getLong("sumconf"));
				boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
				if (!isShowInFlow) {
					// isShowInFlow is false here, so all three areas are hidden and the method
					// returns before the "-" checks at the end.
					view.setVisible(isShowInFlow, "sumareaflex", "topsumareaap","topmpsumareaap");
					return;
				}
				String areacustname = sumConf.getString("areacustname");
				Label sumareanamelab = view.getControl("sumareanamelab");
				sumareanamelab.setText(areacustname);
				DynamicObjectCollection fieldInfos = sumConf.getDynamicObjectCollection("entryentity");
				for (DynamicObject fieldInfo : fieldInfos) {
					DynamicObject filed = fieldInfo.getDynamicObject("areafield");
					String filedKey = filed.getString("number");
					String fieldCustName = fieldInfo.getString("fieldcustname");
					// A custom field name wins over the field's own name; "ose" renames the score
					// label and "ole" the level label.
					String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
					if (HRStringUtils.equals("ose", filedKey)) {
						Label labelap = view.getControl("labelap");
						labelap.setText(fieldName);
					} else if (HRStringUtils.equals("ole", filedKey)) {
						Label labelap1 = view.getControl("labelap1");
						labelap1.setText(fieldName);
						boolean isshow = fieldInfo.getBoolean("isshow");
						// The level parts are hidden only when the field is set not to show, the
						// parent page id lacks "confirmlist", and the record's person is the
						// current user.
						if (!isshow && !view.getParentView().getPageId().contains("confirmlist")
								&& ListUtils.isCurrentUser(view.getModel().getDataEntity().getLong("person.id"))) {
							view.setVisible(
									Boolean.FALSE, "bottomlopflex", "oseline","toploplabel","mposeline","topmploplabel");
						}
					}
				}

				String desc = sumConf.getString("description");
				// A non-empty description becomes a hover tip on the area title, with the custom
				// area name as the tip's title.
				if (HRStringUtils.isNotEmpty(desc)) {
					String content = ResManager.loadKDString("描述：{0}", "MpInfoHelper_1", "opmc-epa-formplugin",
							new Object[] { desc });
					Map<String, Object> props = new HashMap<>(16);
					Tips tips = new Tips();
					tips.setTitle(new LocaleString(areacustname));
					tips.setTriggerType("hover");
					tips.setType("text");
					tips.setContent(new LocaleString(content));
					tips.setIconClassName("kdfont kdfont-gengduo2");
					tips.setPlace("right");
					props.put("tips", tips);
					view.updateControlMetadata("sumareanamelab", props);
				}
			}
			Set<String> showAreaNotShowFieldSet = ListUtils.getShowAreaNotShowFieldSet(view , Long.valueOf(5L));
			// When "ole" is listed as a field not to show for area 5, every level part of the area
			// is hidden.
			if(showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ole")) {
				view.setVisible(
						Boolean.FALSE, "bottomlopflex", "oseline","toploplabel","mposeline","topmploplabel");
			}
		}
		//结果有一个为-要隐藏等级
		if( HRStringUtils.equals("-", bottomLop)) {
			view.setVisible(false,"bottomlopflex");
		}
		if( HRStringUtils.equals("-", topLop)) {
			view.setVisible(false,"oseline","toploplabel");
		}
		
		if( HRStringUtils.equals("-", topMpLop)) {
			view.setVisible(false,"mposeline","topmploplabel");
		}
	}

	/**
	 * 缓存所有分数等级
	 */
	private static void cacheAllScoreAndLevel(IFormView view) {
		// Loads all level maps of the activity once and caches the score config. It then writes
		// cfSop/cfLopName and fSop/fLopName, plus sop/lopName when evaluation is included.
		long activityId = view.getModel().getDataEntity().getDynamicObject("activity").getLong("id");
		Map<Long,Map<String, String>> perfLevelIdLevelSeqLevelNameMap = ScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId,"seq","levelname");
		ScoreAndLevelUtils.cacheScoreConfig(view,activityId);
		//分数等级精度
		int numAccuracy = Integer.parseInt(view.getPageCache().get("numAccuracy"));
		int roundingMode = ScalaTypeEnum.get(view.getPageCache().get("scaleType")).getType();
		String isContainEval = view.getPageCache().get("isContainEval"); 
		{
			//-建议绩效等级
			long actObjCFPerfLevelId = view.getModel().getDataEntity().getLong("cfloplevel.id");//建议绩效等级
			Map<String, String> cfLevelSeqNameMap = new HashMap<>(16);
			// A zero level id, or an id not in the activity's map, leaves an empty map, so the
			// level name below becomes "-".
			if(actObjCFPerfLevelId != 0L && perfLevelIdLevelSeqLevelNameMap.containsKey(actObjCFPerfLevelId)){
				cfLevelSeqNameMap = perfLevelIdLevelSeqLevelNameMap.get(actObjCFPerfLevelId);
			}
			
			//-建议绩效分数
			BigDecimal cfSop = view.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.CFSOP.getCode()).setScale(numAccuracy, roundingMode);
			
			//-建议绩效等级对应的等级名称
			String cfLop = view.getModel().getDataEntity().getString(AssessScoreAbbrEnum.CFLOP.getCode());
			// For example, cfloplevel id 0 gives cfLopName "-" whatever cflop holds.
			String cfLopName = cfLevelSeqNameMap.get(cfLop)==null?"-":cfLevelSeqNameMap.get(cfLop);
			
			view.getPageCache().put("cfSop", cfSop.toPlainString());
			view.getPageCache().put("cfLopName", cfLopName);
		}
		{
			//-最终绩效等级
			long actObjPerfLevelId = view.getModel().getDataEntity().getLong("floplevel.id");//最终绩效等级
			Map<String, String> levelSeqNameMap = new HashMap<>(16);
			if(actObjPerfLevelId != 0L && perfLevelIdLevelSeqLevelNameMap.containsKey(actObjPerfLevelId)){
				levelSeqNameMap = perfLevelIdLevelSeqLevelNameMap.get(actObjPerfLevelId);
			}
			
			//-最终绩效分数
			BigDecimal fSop = view.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.FSOP.getCode()).setScale(numAccuracy, roundingMode);
			
			//-最终绩效等级对应的等级
			String fLop = view.getModel().getDataEntity().getString(AssessScoreAbbrEnum.FLOP.getCode());
			String fLopName = levelSeqNameMap.get(fLop)==null?"-":levelSeqNameMap.get(fLop);
			
			view.getPageCache().put("fSop", fSop.toPlainString());
			view.getPageCache().put("fLopName", fLopName);
		}
		
		if(HRStringUtils.equals(isContainEval, "true")) {
			// -评估过程绩效等级
			DynamicObject assessFormPerfLevelDyn = ScoreAndLevelUtils.getPerfLevelByNodeIdAndActivityId(NodeTabMapEnum.EVAL_PROCESS.getNodeId(),activityId);
			// Evaluation scores use the level set bound to the evaluation-process node, not the
			// per-id map used above.
			Map<String, String> sopLevelSeqNameMap = ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(assessFormPerfLevelDyn, "seq", "levelname");

			{
				// -分数
				BigDecimal sop = view.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOP.getCode()).setScale(numAccuracy,roundingMode);
				// -分数对应的等级
				String lop = view.getModel().getDataEntity().getString(AssessScoreAbbrEnum.LOP.getCode());
				String lopName = sopLevelSeqNameMap.get(lop)==null?"-":sopLevelSeqNameMap.get(lop);

				view.getPageCache().put("sop", sop.toPlainString());
				view.getPageCache().put("lopName", lopName);
				// The flag is written only as "false", when the node has a level set; this method
				// never writes "true".
				if(assessFormPerfLevelDyn != null) {
					view.getPageCache().put("evalSumperflevelIsNull", "false");
				}
			}
		}

	}
	/**
	 * 是否走年终汇总
	 * @param activityDyn
	 * @return
	 */
	public static boolean isYearMp(DynamicObject activityDyn) {
		boolean isYearMp = false;
		// 是否产生年终绩效
		boolean isGeNextMpSop = activityDyn.getBoolean("isgenextmpsop");
		//年终绩效周期
		String mpSopCategory = activityDyn.getString("mpsopcategory");
		//是否走年终汇总
		boolean isNeedMpGenWay = activityDyn.getBoolean("isneedmpgenway");
		// True only when the activity generates a year-end score, needs the summary generation
		// way, and its summary category equals the year cycle reference.
		if(isGeNextMpSop && isNeedMpGenWay && HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef())) {
			isYearMp = true;
		}
		return isYearMp;
	}

	private static void setLabelText(String label, String text, IFormView view) {
		// A control missing from the form is skipped instead of failing.
		Label activityNameLab = view.getControl(label);
		if (activityNameLab != null) {
			activityNameLab.setText(text);
		}
	}
	
	@SuppressWarnings("unused")
	private static String getPerfLevelIsNullStr(IFormView view,String perfLevelKey,Long nodeId) {
		// Answers from the page cache when the key is set; otherwise it queries the node's level
		// set once and stores "true" when none exists, else "false".
		String perfLevelIsNullStr = view.getPageCache().get(perfLevelKey);
		if(HRStringUtils.isEmpty(perfLevelIsNullStr)) {
			long activityId = view.getModel().getDataEntity().getDynamicObject("activity").getLong("id");
			DynamicObject perfLevelDyn = ScoreAndLevelUtils.getPerfLevelByNodeIdAndActivityId(nodeId, activityId);
			if(perfLevelDyn==null) {
				perfLevelIsNullStr = "true";
			} else {
				perfLevelIsNullStr = "false";
			}	
			view.getPageCache().put(perfLevelKey, perfLevelIsNullStr);
		}
		return perfLevelIsNullStr;
	}

	public static void topMpSumAreaApHandle(IFormView view) {
		// Hiding first and then showing for a yearly summary leaves the area visible exactly when
		// isYearMp is true.
		view.setVisible(false, "topmpsumareaap");
		DynamicObject activityDyn = view.getModel().getDataEntity().getDynamicObject("activity");
		boolean isYearMp = isYearMp(activityDyn);
		if(isYearMp) {
			view.setVisible(true, "topmpsumareaap");
		}
	}
	
	private static boolean isUpdateResult(Long actEvalObjId) {
		// True when a score record exists for this object at the confirming node; setSopAndOle
		// reads that as the result having been updated.
		QFilter actEvalFilter = new QFilter("actevalobj", "=", actEvalObjId);
		QFilter assessNodeFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.CONFIRMING.getNodeId());
		return OBJSET_SCORERECORD_ENTITY_SERVICE.isExists(new QFilter[] {actEvalFilter,assessNodeFilter});
	}
}
