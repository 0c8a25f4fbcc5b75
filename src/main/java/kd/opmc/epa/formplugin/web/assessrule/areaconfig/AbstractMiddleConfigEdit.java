/*
 * Base form plugin for area configuration pages. The user picks fields from the multi-select
 * "areaclickfield" F7, and each pick becomes a row of "entryentity". The F7 list leaves out fields
 * already in the grid, so the same field is not offered twice. The "addfield" operation empties
 * the picker and reopens it; propertyChanged then calls addFields once per picked record, and
 * subclasses can override addFields to fill their own columns. Subclasses supply getLockField, the
 * field numbers whose "ismustinput" cell is disabled after binding, and saving returns the
 * record's primary key to the parent view.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AreaConfigConstants;
import kd.opmc.epa.common.utils.EntryOpUtil;

/**
 * @Description: 区域配置界面的字段选择基类
 */
public abstract class AbstractMiddleConfigEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AreaConfigConstants {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration beforeF7Select is not called, and the picker would list fields
		// that are already in the grid.
		BasedataEdit areaField = this.getControl("areaclickfield");
		areaField.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		for (int i = 0; i < entryEntity.size(); i++) {
			// Rows whose field number is in the subclass's lock set keep their loaded must-input
			// value; for example, "keyactname" on the attachment page.
			if (getLockField().contains(entryEntity.get(i).getString("areafield.number"))) {
				getView().setEnable(Boolean.FALSE, i, "ismustinput");
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		super.propertyChanged(propertyChangedArgs);
		String fieldKey = propertyChangedArgs.getProperty().getName();
		// Only the first change set entry is read, and a null new value ends handling without
		// adding any rows.
		Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
		if (newValue == null) {
			return;
		}
		if ("areaclickfield".equals(fieldKey)) {
			// A multi-select base data value is a collection of link rows, and each row's
			// "fbasedataid" holds the picked field record.
			DynamicObjectCollection selectFields = (DynamicObjectCollection) newValue;
			for (DynamicObject selectRow : selectFields) {
				DynamicObject areaField = selectRow.getDynamicObject("fbasedataid");
				//带入带出信息
				addFields(areaField);
			}
		}
	}

	/**
	 * Appends one row per picked field and copies the field's name, property type and max length
	 * into it. Nothing here checks for duplicates, so only the F7 filter keeps a field from being
	 * added twice.
	 */
	protected void addFields(DynamicObject areaField) {
		int index = getModel().createNewEntryRow("entryentity");
		getModel().setValue("areafield", areaField, index);
		getModel().setValue("fieldcustname", areaField.get("name"), index);
		getModel().setValue("proptype", areaField.getString("proptype"), index);
		getModel().setValue("fieldlength", areaField.getInt("max"), index);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		switch (key) {
			case "addfield":
				// Emptying the picker before click means the next change set holds only the new
				// picks, so earlier picks are not added again.
				DynamicObjectCollection selectFields = (DynamicObjectCollection) getModel().getValue("areaclickfield");
				selectFields.clear();
				BasedataEdit areaField = this.getControl("areaclickfield");
				areaField.click();
				break;
			case "movetop":
				EntryOpUtil.moveTop(getView(), "entryentity");
				break;
			case "movebottom":
				EntryOpUtil.moveBottom(getView(), "entryentity");
				break;
			case "save":
				// Passes the saved record's primary key back to the parent view.
				getView().returnDataToParent(getModel().getDataEntity().getPkValue());
				break;
		}
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String f7Name = beforeF7SelectEvent.getProperty().getName();
		if ("areaclickfield".equals(f7Name)) {
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
			// Collects the field numbers already in the grid; an empty grid gives an empty list
			// for the "not in" filter.
			List<String> numberList = new ArrayList<>(entryEntity.size());
			for (DynamicObject row : entryEntity) {
				numberList.add(row.getString("areafield.number"));
			}
			// For example, a grid holding fields "a" and "b" makes the F7 list every field except
			// those two.
			QFilter qFilter = new QFilter("number", "not in", numberList);
			beforeF7SelectEvent.addCustomQFilter(qFilter);
		}
	}

	/**
	 * Field numbers whose "ismustinput" cell afterBindData disables. The result must not be null,
	 * because contains is called on it.
	 */
	protected abstract Set<String> getLockField();
}
