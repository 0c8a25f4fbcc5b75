/*
 * Free-area configuration page built on the base picker. It has no locked fields, and each added
 * row gets a "fieldtype" code in place of the property type. On save it runs the same
 * duplicate-name check as the attachment page and also requires at least one entry row. Both
 * checks run on every save, so both errors can appear together.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.opmc.epa.formplugin.web.utils.HashSetToStringUtils;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * @Description: 自由区域  CustomAreaConfigEdit
 */
public class CustomAreaConfigEdit extends AbstractMiddleConfigEdit {

	@Override
	protected void addFields(DynamicObject areaField) {
		int index = getModel().createNewEntryRow("entryentity");
		getModel().setValue("areafield", areaField, index);
		getModel().setValue("fieldcustname", areaField.get("name"), index);
		String fieldType;
		// Attachment fields get code "0" and every other property type gets "1"; for example, a
		// text field becomes "1".
		if (FieldTypeEnum.Attachment.getValue().equals(areaField.getString("proptype"))) {
			fieldType = "0";
		} else {
			fieldType = "1";
		}
		getModel().setValue("fieldtype", fieldType, index);
		getModel().setValue("fieldlength", areaField.getInt("max"), index);
	}

	@Override
	protected Set<String> getLockField() {
		// An empty set means the base afterBindData disables no must-input cell; a new set is
		// built on each call.
		return new HashSet<>();
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("save".equals(operateKey)) {
			// 验证区域使用同名
			String name = this.getModel().getDataEntity().getString("areacustname");
			// Compares against the "oriname" cached in afterBindData, so a name left unchanged
			// since load is not tested against the set.
			if (!StringUtils.equals(name, this.getView().getPageCache().get("oriname"))) {
				String nameString = this.getView().getParentView().getParentView().getPageCache().get("nameSet");
				Set<String> nameSet = HashSetToStringUtils.getHashSet(nameString);
				if (nameSet.contains(name)) {
					this.getView().showErrorNotification(ResManager.loadKDString("评估表单区域名称不能重复。",
							"CustomAreaConfigEdit_0", "opmc-epa-formplugin", new Object[0]));
					args.setCancel(Boolean.TRUE);
				}
			}
			// 验证提交是否进行过区域字段添加
			DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
			DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
			// This check runs even if the name check has already cancelled the save, so both error
			// messages can show at once.
			if (collection.isEmpty()){
				getView().showErrorNotification(ResManager.loadKDString("请添加一个字段。",
						"CustomAreaConfigEdit_1", "opmc-epa-formplugin", new Object[0]));
				args.setCancel(Boolean.TRUE);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject areaFieldRegDynObj = entryEntity.get(i);
			// Each loaded row has its length refilled from the linked field's max; afterwards the
			// changed flag is cleared so the page opens unmodified.
			this.getModel().setValue("fieldlength", areaFieldRegDynObj.getInt("areafield.max"), i);
		}
		this.getModel().setDataChanged(false);
		// Cached after binding, and the save check compares the current name against it.
		this.getView().getPageCache()
				.put("oriname", this.getModel().getDataEntity().getString("areacustname"));
	}
}
