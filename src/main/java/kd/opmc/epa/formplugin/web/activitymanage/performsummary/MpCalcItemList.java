/*
 * Shows metric summary results for one activity, which is passed as the "activity" custom
 * parameter. Before columns are built, the activity's summary result settings supply a decimal
 * accuracy, which is kept in the page cache, and the "sop" column gets a decimal display format.
 * Before data is loaded, a level name map is fetched once. A wrapping data provider then rewrites
 * each row's "lop" value into a level name on every page read.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;

/**
 * 指标汇总结果列表
 *
 */
public class MpCalcItemList extends HRDataBaseList {

	private static final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = PerfSumResultDomainService.getInstance();

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// 获取考核活动
		Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
		// 绩效汇总结果处理设置
		PerfSumResultSetBo perfSumResultSetBo = PERF_SUM_RESULT_DOMAIN_SERVICE
				.getPerfSumDataDealSetByActivityId(activityId,false);
		//小数位处理字段
		String numAccuracy = perfSumResultSetBo.getNumAccuracy();
		this.getView().getPageCache().put("numAccuracy", numAccuracy);
		ListUtils.decimalDisplayeFormatHandle(args, getView(), "sop");
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// 获取考核活动
		Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
		// 评估对象Id
		Long evaObjId = (Long)this.getView().getFormShowParameter().getCustomParam("evaobj");
		// An "evaobj" parameter switches to the evaluation object's own level names; without it
		// the activity's map is used.
		Map<String, String> levelNameMap = evaObjId == null ? PERF_SUM_RESULT_DOMAIN_SERVICE.getLevelSeq2NameMapByActivityId(activityId)
				: PERF_SUM_RESULT_DOMAIN_SERVICE.getLevelSeq2NameMapByEvaObjId(evaObjId);

		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
				if (rows.isEmpty()) {
					return rows;
				}
				for (DynamicObject row : rows) {
					if (row.containsProperty("perfleve")) {
						long perfLevelId = row.getLong("perfleve.id");
						if (perfLevelId != 0L) {
							String lop = row.getString("lop");
							if (HRStringUtils.isNotEmpty(lop)) {
								// The key joins the level id and the raw value, so level 1001 with
								// lop "2" looks up "1001_2". Rows without a level, with level id 0
								// or with an empty lop keep their raw value.
								row.set("lop", levelNameMap.get(perfLevelId + "_" + lop));
							}
						}
					}
				}
				return rows;
			}
		});

	}

}
