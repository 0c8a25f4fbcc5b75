/*
 * Query list of metric calculation items that belong to one activity's evaluation objects, with
 * the activity id passed as the "activity" custom parameter. Rows are filtered to that activity
 * and sorted newest first, identity columns are pinned, "sop" gets the activity's decimal format,
 * and each page maps "lop" values to level names. Every operation is cancelled once the view two
 * levels up is gone. Delete is blocked while any selected item is in use, and a delete is written
 * to the application log. The filter-panel selectors for activity and performance file only offer
 * values that occur among this activity's items.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;

/**
 * 指标汇总结果列表
 *
 */
public class MpPlaningResultList extends QueryListPlugin {

	/**
	 * Shared service for the existence check before delete and for the selector queries.
	 */
	private static final MpCalcItemEntityService mpCalcItemEntityService = MpCalcItemEntityService.getInstance();

	private static final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = PerfSumResultDomainService.getInstance();

	@Override
	public void setFilter(SetFilterEvent event) {
		Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
		QFilter activityFilter = new QFilter("epa_actevalobj.activity.id","=",activityId);
		event.getQFilters().add(activityFilter);

		// Newest created rows come first.
		event.setOrderBy("createtime desc");
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// 需要固定的列
		List<String> fixedColumnList = Arrays.asList("fseq", "number","calc_perffile.person.headsculpture",
				"calc_perffile.name","calc_perffile.billno");
		// A column absent from the current list layout is skipped instead of being fixed.
		fixedColumnList.forEach(column -> {
			if (args.getListColumn(column) != null) {
				args.getListColumn(column).setFixed(true);
			}
		});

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
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		//父界面不存在时不允许操作
		if (ObjectUtils.isEmpty(getParentViewPageCache())) {
			args.setCancel(true);
			return;
		}

		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if ("delete".equals(operateKey)) {
			List<Long> selectedList = this.getSelectedRows().stream()
					.map(selected -> (Long) selected.getPrimaryKeyValue()).collect(Collectors.toList());
			// One in-use row blocks the whole delete. With ids 5 and 7 selected and only 7 having
			// isused true, the existence check succeeds and nothing is deleted.
			QFilter qFilter = new QFilter("id", "in", selectedList).and("isused", QCP.equals, Boolean.TRUE);
			if (mpCalcItemEntityService.isExists(qFilter)) {
				this.getView().showErrorNotification(ResManager.loadKDString("存在数据被引用，无法删除，请重新选择。",
						"MpPlaningResultList_0", "opmc-epa-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		switch (source.getOperateKey()) {
		case "delete":
			// The log entry uses the request's current organization and fixed localized texts, not
			// the deleted ids.
			ILogService logService = ServiceFactory.getService(ILogService.class);
			long orgId = RequestContext.get().getOrgId();
			AppLogInfo logInfo = buildLogInfo(
					ResManager.loadKDString("删除参与汇总的数据成功", "MpPlaningResultList_1", "opmc-epa-formplugin"),
					ResManager.loadKDString("参与汇总的数据", "MpPlaningResultList_2", "opmc-epa-formplugin"), orgId);
			logService.addLog(logInfo);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a log record for the current user, stamped with the current time, client type and
	 * login IP. The business app id is resolved from the form's app number, and the business
	 * object is fixed to the query entity.
	 */
	private AppLogInfo buildLogInfo(String msg, String opName, Long orgId) {
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setUserID(RequestContext.get().getCurrUserId());

		String bizApppnumber = this.getView().getFormShowParameter().getAppId();
		String bizAppid = BizAppServiceHelp.getAppIdByAppNumber(bizApppnumber);
		logInfo.setBizAppID(bizAppid);
		logInfo.setBizObjID("epa_mpcalcitemquery");
		logInfo.setOrgID(orgId);
		logInfo.setOpTime(new Date());
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());
		logInfo.setOpName(opName);
		logInfo.setOpDescription(msg);
		return logInfo;
	}


	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// 获取考核活动
		Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
		Map<String, String> levelSeq2NameMap = PERF_SUM_RESULT_DOMAIN_SERVICE
				.getLevelSeq2NameMapByActivityId(activityId);

		// The level map is fetched once per provider and reused for every page read; unlike the
		// summary list, it always comes from the activity.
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
								// The key is the level id, an underscore, then the raw lop value.
								// Rows without a level, with level id 0 or with an empty lop keep
								// the stored value.
								row.set("lop", levelSeq2NameMap.get(perfLevelId + "_" + lop));
							}
						}
					}
				}
				return rows;
			}
		});

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		List<QFilter> qFilters = args.getQfilters();
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		// The person name selector is limited to records with the fixed business field number.
		if (fieldName.contains("pmdperson.name")) {
			qFilters.add(new QFilter("bussinessfield.number", QCP.equals, "105010_S"));
		} else if ("activity.number".equals(fieldName) || "activity.name".equals(fieldName)) {
			QFilter filter = new QFilter("evaobj.activity.id", QCP.equals, activityId);
			// Items of this activity's evaluation objects are read to collect the activity ids
			// they reference; the set drops duplicates.
			DynamicObject[] dyColl = mpCalcItemEntityService.query("activity.id", new QFilter[] {filter});
			Set<Long> activityIdSet = new HashSet<>(16);
			for (DynamicObject dynamicObject : dyColl) {
				DynamicObject activityDy = dynamicObject.getDynamicObject("activity");
				if (activityDy != null) {
					activityIdSet.add(activityDy.getLong("id"));
				}
			}
			if (CollectionUtils.isNotEmpty(activityIdSet)) {
				qFilters.add(new QFilter("id", QCP.in, activityIdSet));
			} else {
				// When no ids are found, filtering on id -1 makes the selector offer nothing
				// rather than every activity, as long as no record uses that id.
				qFilters.add(new QFilter("id", QCP.equals, -1L));
			}
		} else if (fieldName.contains("epa_actevalobj.perffile")) {
			QFilter filter = new QFilter("evaobj.activity.id", QCP.equals, activityId);
			// Same approach for performance files: the perf file id of each item's evaluation
			// object is collected, with -1 as the empty fallback.
			DynamicObject[] dyColl = mpCalcItemEntityService.query("evaobj.perffile.id", new QFilter[] {filter});
			Set<Long> perffileIdSet = new HashSet<>(16);
			for (DynamicObject dynamicObject : dyColl) {
				DynamicObject evaObjDy = dynamicObject.getDynamicObject("evaobj");
				if (evaObjDy != null) {
					perffileIdSet.add(evaObjDy.getLong("perffile.id"));
				}
			}
			if (CollectionUtils.isNotEmpty(perffileIdSet)) {
				qFilters.add(new QFilter("id", QCP.in, perffileIdSet));
			} else {
				qFilters.add(new QFilter("id", QCP.equals, -1L));
			}
		}
	}

	/**
	 * 获取父界面的PageCache
	 *
	 * @return pageCache
	 */
	protected IPageCache getParentViewPageCache() {
		// Checks the view two levels up rather than the direct parent.
		IFormView parentView = this.getView().getParentView().getParentView();
		if (parentView == null) {
			//父界面已失效，提示关闭页面
			this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开",
							"MpPlaningResultList_3", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					new ConfirmCallBackListener("closeView", this));
			return null;
		} else {
			return parentView.getPageCache();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// 关闭页面确认
		if (HRStringUtils.equals(callBackId, "closeView")) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// Only a Yes result closes the direct parent view, and its actions are sent so that
			// the close reaches the client.
			if (MessageBoxResult.Yes == result) {
				this.getView().getParentView().close();
				this.getView().sendFormAction(this.getView().getParentView());
			}
		}
	}

}
