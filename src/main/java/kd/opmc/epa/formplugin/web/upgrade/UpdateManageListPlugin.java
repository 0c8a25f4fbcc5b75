/*
 * Drives the upgrade-management list. Before each data bind it calls
 * SilentUpgradeCheckUtil.testAll, and once the dataupdate operation has run it opens
 * epa_upgradepage in edit status on a new main tab. While cells are packaged, the row's isupgrade
 * flag does two things: a false value hides the row's dataupdate operation-column link, and it
 * decides whether the updatestatus combo column shows "1" or "0".
 */
package kd.opmc.epa.formplugin.web.upgrade;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.formplugin.web.utils.nouseform.SilentUpgradeCheckUtil;

public class UpdateManageListPlugin extends HRDataBaseList {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		SilentUpgradeCheckUtil.testAll();
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("dataupdate".equals(operateKey)) {

			FormShowParameter formShowParameter = new FormShowParameter();
			//设置打开单据的标识
			formShowParameter.setFormId("epa_upgradepage");
			//设置单据的打开状态 编辑\查看
			formShowParameter.setStatus(OperationStatus.EDIT);

			//设置页面打开形式 窗口打开\新标签页
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(formShowParameter);
		}
	}
	@Override
	public void packageData(PackageDataEvent event) {
		if (event.getSource() instanceof ListOperationColumnDesc
			// 没通过静默升级，隐藏数据升级操作按钮，不能有权限的人可以随便进入升级页面
			&& !event.getRowData().getBoolean("isupgrade")) {
			// For an operation column the format value is the list of link items for the cell, so
			// hiding the dataupdate items here removes that link from the rendered cell.
			List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
			operationColItems.stream().filter(opItem -> "dataupdate".equals(opItem.getOperationKey()))
					.forEach(opItem -> opItem.setVisible(false));
			super.packageData(event);
		} else if (event.getSource() instanceof ComboColumnDesc) {
			ComboColumnDesc columnDesc = (ComboColumnDesc) event.getSource();
			switch (columnDesc.getKey()) {
				case "updatestatus":
					// The stored updatestatus value is ignored: a row with isupgrade true shows
					// the combo item keyed "1", and any other row shows "0".
					if(event.getRowData().getBoolean("isupgrade")) {
						event.setFormatValue("1");
					} else {
						event.setFormatValue("0");
					}
			}
		}
	}
}
