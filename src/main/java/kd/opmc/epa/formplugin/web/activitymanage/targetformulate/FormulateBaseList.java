/*
 * Base list plugin for target-formulation pages that limits evaluation-group filters to the groups
 * of the scope passed in the objectscope custom parameter. The same service query feeds both the
 * F7 selection filter and the combo items of the scheme and common filter columns on
 * epa_actevalobj.assgroup.name. Before each operation other than donothing_close, it checks that
 * the grandparent view still exists. If it does not, the operation is cancelled and the user is
 * asked to close and reopen the page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;

/**
 * Description: 绩效目标基础列表插件
 *
 *
 */
public class FormulateBaseList extends QueryListPlugin {

	// 业务通用能力
	private static final AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE = AssessGroupApplicationService
			.getInstance();

	/**
	 * Operation key that skips the grandparent-view check.
	 */
	private static final String NOTHING_CLOSE = "donothing_close";

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		BosListUtil.setGripMargin(this.getView());
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// 考评组
		if ("epa_actevalobj.assgroup.name".equals(fieldName) || "epa_actevalobj.assgroup.id".equals(fieldName)) {
			// Adds an id-in filter on the primary keys of the groups found for the scope, so the
			// F7 offers only those groups; both the name and id field paths are covered.
			List<QFilter> qFilters = args.getQfilters();
			Long scopeId = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
			DynamicObject[] groups = ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(false, scopeId);
			List<Object> ids = Arrays.stream(groups).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			qFilters.add(new QFilter("id", "in", ids));
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<ComboItem> combos = buildComboItems();

		// Each filter column is cast to its concrete type so combo items can be set, and only the
		// group name column receives them.
		List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream()
				.map(filterFilterCol -> (SchemeFilterColumn) filterFilterCol).collect(Collectors.toList());
		for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
			String fieldName = schemeFilterColumn.getFieldName();
			if (HRStringUtils.equals(fieldName, "epa_actevalobj.assgroup.name")) {
				schemeFilterColumn.setComboItems(combos);
			}
		}

		List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream()
				.map(commonFilterCol -> (CommonFilterColumn) commonFilterCol).collect(Collectors.toList());
		for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
			String fieldName = commonFilterColumn.getFieldName();
			if (HRStringUtils.equals(fieldName, "epa_actevalobj.assgroup.name")) {
				commonFilterColumn.setComboItems(combos);
			}
		}
	}

	private List<ComboItem> buildComboItems() {
		// Item id and value are the group primary key as text and the caption is the group name,
		// e.g. a group with key 1001 named Sales gives id and value "1001". Null entries in the
		// query result are skipped.
		List<ComboItem> combos = new ArrayList<>(10);
		Long scopeId = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
		DynamicObject[] groups = ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(false, scopeId);
		for (DynamicObject group : groups) {
			if (group != null) {
				ComboItem item = new ComboItem();
				item.setId(String.valueOf(group.getPkValue()));
				item.setCaption(new LocaleString(group.getString("name")));
				item.setValue(String.valueOf(group.getPkValue()));
				combos.add(item);
			}
		}
		return combos;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if (HRStringUtils.equals(NOTHING_CLOSE, operateKey)) {
			return;
		}
		// 判断父页面是否被关闭
		if (getView().getParentView().getParentView() == null) {
			args.setCancel(true);
			getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "FormulateBaseList_0", "opmc-epa-formplugin"),
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
		}
	}

	protected boolean isCloseParentView() {
		// Same grandparent check as beforeDoOperation, exposed so subclasses can test it without
		// cancelling anything.
		IFormView parentView = getView().getParentView().getParentView();
		if (parentView == null) {
			return true;
		}
		return false;
	}

}
