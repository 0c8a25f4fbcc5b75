/*
 * Attachment-area configuration page built on the base field picker. The "keyactname" row is
 * locked: its must-input cell cannot be edited, and deleting entry rows is cancelled with a tip
 * whenever that row is selected. After binding, the page caches the loaded area name and refills
 * each row's type and length from its linked field. On save, a changed name is checked against a
 * name set cached by the grandparent view, and a clash cancels the save.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.opmc.epa.formplugin.web.utils.HashSetToStringUtils;

/**
 * @Description: 附件配置界面 AttachConfigEdit
 */
public class AttachConfigEdit extends AbstractMiddleConfigEdit {

	/**
	 * Shared by all instances and unmodifiable, so callers of getLockField cannot alter it.
	 */
	private static final Set<String> LOCK_FIELD_SET = Collections.unmodifiableSet(Sets.newHashSet("keyactname"));

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// "oriname" lets the save check skip the duplicate test when the name is unchanged since
		// load.
		this.getView().getPageCache()
				.put("oriname", this.getModel().getDataEntity().getString("areacustname"));
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject areaFieldRegDynObj = entryEntity.get(i);
			// Rows loaded from storage get their type and length refilled from the linked field
			// record.
			this.getModel().setValue("proptype", areaFieldRegDynObj.getString("areafield.proptype"), i);
			this.getModel().setValue("fieldlength", areaFieldRegDynObj.getInt("areafield.max"), i);
		}
		// The refills above count as edits, so clearing the flag keeps a freshly opened page from
		// looking modified.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String name = this.getModel().getDataEntity().getString("areacustname");
		if ("deleteentry".equals(source.getOperateKey())) {
			EntryGrid entryGrid = this.getControl("entryentity");
			// One hit on "keyactname" among the selected rows cancels the whole deletion, so none
			// of the selected rows is removed.
			int[] rowsIndex = entryGrid.getSelectRows();
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			for (int index : rowsIndex) {
				if ("keyactname".equals(entryEntity.get(index).getString("areafield.number"))) {
					this.getView().showTipNotification(ResManager.loadKDString("“关键举措名称”为必选字段，不可删除。",
							"AttachConfigEdit_0", "opmc-epa-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
		} else if (StringUtils.equals(source.getOperateKey(), "save") && !StringUtils.equals(name,
				this.getView().getPageCache().get("oriname"))) {
			// The name set is cached by the grandparent view, two levels up, and turned from a
			// string into a set. The check runs only when the name differs from "oriname", so an
			// unchanged name never clashes with its own entry.
			String nameString = this.getView().getParentView().getParentView().getPageCache()
					.get("nameSet");
			Set<String> nameSet = HashSetToStringUtils.getHashSet(nameString);
			if (nameSet.contains(name)) {
				this.getView().showErrorNotification(ResManager.loadKDString("评估表单区域名称不能重复。",
						"AttachConfigEdit_1", "opmc-epa-formplugin", new Object[0]));
				args.setCancel(Boolean.TRUE);
			}
		}
	}

	@Override
	protected Set<String> getLockField() {
		return LOCK_FIELD_SET;
	}

}
