/*
 * Configures the overall adjust-score area. Before binding, it drops the entry rows for the adjust
 * fields and fills each remaining row's property type and field length. After binding, it locks
 * the show switch on the "ose" row and caches the loaded area name. A save with a changed name is
 * cancelled if that name is already in the grandparent view's cached name set. After a save, the
 * entity's primary key is returned to the parent view, and toggling a row's show switch is kept
 * from marking that row as business-changed.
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AreaConfigConstants;
import kd.opmc.epa.formplugin.web.utils.HashSetToStringUtils;

/**
 * kd.opmc.epa.formplugin.web.assessrule.areaconfig
 * <综合加减分区参数配置>
 */
public class SumConfigEdit extends HRDataBaseEdit implements AreaConfigConstants {

    /**
     * Area field numbers whose rows are removed before binding, so they are not offered in this
     * configuration grid.
     */
    private static final Set<String> FIELD_SET = Collections.unmodifiableSet(
            Sets.newHashSet("adjustdesc", "adjustrank", "adjustscore"));

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            // After a removal the next row shifts into index i, so i is stepped back to check it.
            // For example, with rows adjustdesc, adjustrank, x, the first two are removed and x
            // ends up at index 0, where its values are then set.
            if (FIELD_SET.contains(entryEntity.get(i).getString("areafield.number"))) {
                entryEntity.remove(i);
                i--;
                continue;
            }
            DynamicObject areaFieldRegDynObj = entryEntity.get(i);
            this.getModel().setValue("proptype", areaFieldRegDynObj.getString("areafield.proptype"), i);
            this.getModel().setValue("fieldlength", areaFieldRegDynObj.getInt("areafield.max"), i);
        }
        // Clears the dirty flag raised by the removals and by the values set while loading.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        //“ose”字段的是否显示不可修改
        for (int i = 0; i < entryEntity.size(); i++) {
            if ("ose".equals(entryEntity.get(i).getString("areafield.number"))) {
                this.getView().setEnable(Boolean.FALSE, i, "isshow");
            }
        }
        // Compared in beforeDoOperation so that an unchanged name skips the duplicate check.
        this.getView().getPageCache().put("oriname", this.getModel().getDataEntity().getString("areacustname"));

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        String name = this.getModel().getDataEntity().getString("areacustname");
        if (StringUtils.equals(key, "save") && !StringUtils.equals(name, this.getView().getPageCache().get("oriname"))) {

            // The taken names are read from the grandparent view's page cache and parsed back into
            // a set.
            String nameString = this.getView().getParentView().getParentView().getPageCache().get("nameSet");
            Set<String> nameSet = HashSetToStringUtils.getHashSet(nameString);
            if (nameSet.contains(name)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("评估表单区域名称不能重复。", "SumConfigEdit_0", "opmc-epa-formplugin",
                                new Object[0]));
                args.setCancel(Boolean.TRUE);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if ("save".equals(key)) {
            // Sends the primary key of this form's data entity back to the view that opened it.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        if (StringUtils.equals("isshow", fieldKey)) {
            // Only the first change in the change set is used to locate the row.
            int index = args.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

            // Clearing the row's business-changed flag keeps an isshow toggle on its own from
            // counting as a business change to that row.
            entryentity.get(index).getDataEntityState().setBizChanged(false);
        }
    }
}
