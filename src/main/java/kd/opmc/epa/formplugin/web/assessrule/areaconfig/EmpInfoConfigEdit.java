/*
 * Employee-info area page that stands alone and does not use the base picker. Six fixed fields
 * (headsculpture, name, number, company, adminorg, position) have their show flag disabled after
 * binding. beforeDoOperation cancels move operations whose selection reaches into the top rows.
 * afterDoOperation runs move-to-top so that rows stop just below the fixed block, delegates
 * move-to-bottom to EntryOpUtil, and on save returns the primary key to the parent view.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AreaConfigConstants;
import kd.opmc.epa.common.utils.EntryOpUtil;

/**
 * @Description: 员工基础信息配置界面 EmpInfoConfigEdit
 */
public class EmpInfoConfigEdit extends HRDataBaseEdit implements AreaConfigConstants {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		for (int i = 0; i < entryEntity.size(); i++) {
			// Matches on each row's field number, not its position, so a fixed field keeps its
			// show flag locked wherever it sits; all other rows stay editable.
			if ("headsculpture".equals(entryEntity.get(i).getString("areafield.number"))
					|| "name".equals(entryEntity.get(i).getString("areafield.number"))
					|| "number".equals(entryEntity.get(i).getString("areafield.number"))
					|| "company".equals(entryEntity.get(i).getString("areafield.number"))
					|| "adminorg".equals(entryEntity.get(i).getString("areafield.number"))
					|| "position".equals(entryEntity.get(i).getString("areafield.number"))) {
				getView().setEnable(Boolean.FALSE, i, "isshow");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String key = source.getOperateKey();
		switch (key) {
			case "movetop":
			case "moveentryup":
				int[] rowsUp = getSelectRows();
				for (int index : rowsUp) {
					// Upward moves are refused if any selected index is 0–6; for example, a
					// selection of rows 8 and 3 is cancelled with the tip at 3.
					if (index < 7) {
						this.getView().showTipNotification(
								ResManager.loadKDString("头像、姓名、工号、所属公司、行政组织、岗位，默认排序，不可调整。", "EmpInfoConfigEdit_0",
										"opmc-epa-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
				break;
			case "movebottom":
			case "moveentrydown":
				int[] rowsDown = getSelectRows();
				for (int index : rowsDown) {
					// Downward moves are refused only for indexes 0–5, so row 6 may move down but
					// not up.
					if (index < 6) {
						this.getView().showTipNotification(
								ResManager.loadKDString("头像、姓名、工号、所属公司、行政组织、岗位默认排序，不可调整", "EmpInfoConfigEdit_0",
										"opmc-epa-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
				break;
		}
	}

	/**
	 * Reads the current selection of the entry grid; the result is an empty array when nothing is
	 * selected.
	 */
	private int[] getSelectRows() {
		EntryGrid entryGrid = this.getControl("entryentity");
		return entryGrid.getSelectRows();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String key = args.getOperateKey();
		switch (key) {
			case "movetop":
				// Uses the local moveTop in place of EntryOpUtil.moveTop so that moved rows do not
				// pass into the fixed block.
				moveTop();
				break;
			case "movebottom":
				EntryOpUtil.moveBottom(getView(), "entryentity");
				break;
			case "save":
				getView().returnDataToParent(getModel().getDataEntity().getPkValue());
				break;
		}
	}

	private void moveTop() {
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] rows = entryGrid.getSelectRows();
		// With no selection, the user gets a tip and no row moves.
		if (rows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "EmpInfoConfigEdit_1", "opmc-epa-formplugin",
							new Object[0]));
			return;
		}
		// Only the first selected index decides how many passes run.
		int start = rows[0];
		// 前六行为固定字段，只上移到固定字段之后
		for (int i = 6; i < start; i++) {
			// Each pass re-reads the selection and moves it up one step, with start − 6 passes in
			// all. For example, start 9 runs passes for i = 6, 7 and 8, three moves, enough to
			// bring that row from 9 to 6. A start of 6 or less runs no pass.
			this.getModel().moveEntryRowsUp("entryentity", entryGrid.getSelectRows());
		}
	}
}
