/*
 * Serves as the base list plugin for interview execution detail lists. It limits the
 * assessment-group filter to the groups of the scope passed in the "objectscope" custom parameter.
 * It does so both as a query filter on the group picker and as combo items on the scheme and
 * common filter columns. Any operation other than "donothing_close" is cancelled when the view has
 * no grandparent, and the user is asked to close and reopen. isCloseParentView applies the same
 * grandparent test for subclasses.
 */
package kd.opmc.epa.formplugin.web.interview.process;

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
 * 面谈执行过程明细基类
 */
public class InterViewBaseList extends QueryListPlugin {

	private static final AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE = AssessGroupApplicationService
			.getInstance();

	/**
	 * This operation key is exempt from the grandparent check in beforeDoOperation.
	 */
	private static final String NOTHING_CLOSE = "donothing_close";

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		// 优化页面UI显示
		BosListUtil.setGripMargin(this.getView());
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// Both the name path and the id path of the group field get the same restriction.
		if ("epa_actevalobj.assgroup.name".equals(fieldName) || "epa_actevalobj.assgroup.id".equals(fieldName)) {
			List<QFilter> qFilters = args.getQfilters();
			// The scope id is cast straight to Long, so the opener must pass "objectscope" as a
			// Long value or null.
			Long scopeId = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
			DynamicObject[] groups = ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(false, scopeId);
			// The group primary keys become an "in" condition on "id", appended to whatever
			// filters the picker already has.
			List<Object> ids = Arrays.stream(groups).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			qFilters.add(new QFilter("id", "in", ids));
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// The combo list is built once and shared by every matching scheme and common column.
		List<ComboItem> combos = buildComboItems();

		List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream()
				.map(filterFilterCol -> (SchemeFilterColumn) filterFilterCol).collect(Collectors.toList());
		for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
			String fieldName = schemeFilterColumn.getFieldName();
			// Only the group name column gets combo items; the id column keeps its default editor.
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

	/**
	 * Each group becomes one item whose id and value are its primary key as text and whose caption
	 * is its name; for example, a group with key 42 named "Sales" gives id "42", value "42",
	 * caption "Sales".
	 */
	private List<ComboItem> buildComboItems() {
		List<ComboItem> combos = new ArrayList<>(10);
		Long scopeId = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
		DynamicObject[] groups = ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(false, scopeId);

		for (DynamicObject group : groups) {
			// Null entries in the returned array are skipped rather than producing empty items.
			if (group == null) {
				continue;
			}

			ComboItem item = new ComboItem();
			item.setId(String.valueOf(group.getPkValue()));
			item.setCaption(new LocaleString(group.getString("name")));
			item.setValue(String.valueOf(group.getPkValue()));
			combos.add(item);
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
		// When the grandparent view is gone, the operation is cancelled and an OK/Cancel confirm
		// is shown, with callback id "closeView" routed back to this plugin.
		if (this.getView().getParentView().getParentView() == null) {
			args.setCancel(true);
			this.getView()
					.showConfirm(
							ResManager.loadKDString("面谈活动执行过程管理页面已更新，请关闭页面并重新打开",
									"InterViewBaseList_0", "opmc-epa-formplugin"),
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
		}
	}

	/**
	 * Returns true under the same condition that beforeDoOperation uses to cancel operations.
	 */
	protected boolean isCloseParentView() {
		IFormView parentView = this.getView().getParentView().getParentView();
		return parentView == null;
	}
}
