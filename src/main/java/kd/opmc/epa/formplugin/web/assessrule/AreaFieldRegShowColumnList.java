/*
 * Adjusts the area field registration list so its rows are sorted by "index" ascending and the
 * "fieldprop" column shows each row's "proptype" text.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/***
 * 【系统预制】评估表单区域属性登记-字段列表插件
 *  
 */
public class AreaFieldRegShowColumnList extends HRDataBaseList {
	private static final String FIELD_PROP = "fieldprop";

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		e.setOrderBy("index asc");
	}

	@Override
	public void packageData(PackageDataEvent e) {
		DynamicObject rowData = e.getRowData();
		AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
		// 字段属性
		if (FIELD_PROP.equals(columnDesc.getFieldKey())) {
			// Other columns get no formatted value from this method, because super.packageData is
			// not called.
			e.setFormatValue(rowData.getString("proptype"));
		}
	}
}
