/*
 * Configures the parameters of the plus/minus scoring area. After binding, it applies precision
 * settings to the plus and minus limit controls, fills each entry row's property type and field
 * length from its registered area field, and caches the loaded area name. Before operations, it
 * blocks deleting rows of required fields. For the "donothing" operation, it rejects a changed
 * name that is already in the grandparent view's cached name set. It then either saves at once or
 * first asks for confirmation when both limits are zero, in which case the confirmation callback
 * runs the save.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.HashSetToStringUtils;

/**
 * kd.opmc.epa.formplugin.web.assessrule.areaconfig
 * <加减分项区参数配置>
 */
public class PlusMinusConfigEdit extends AbstractMiddleConfigEdit {

    /**
     * Area field numbers whose rows deleteentry refuses to remove; each selected row's
     * areafield.number is checked against this set.
     */
    private static final Set<String> CANNOT_DEL_FIELD_SET =
            Collections.unmodifiableSet(Sets.newHashSet("indctrname", "evalscore", "subscoremin", "addscoremax"));

    /**
     * Handed to the inherited base class through getLockField.
     */
    private static final Set<String> LOCK_FIELD_SET =
            Collections.unmodifiableSet(Sets.newHashSet("indctrname", "evalscore", "evaldesc"));

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setPrecisionScale();
        // Kept so that beforeDoOperation runs the duplicate-name check only when the name differs
        // from the one that was loaded.
        this.getView().getPageCache().put("oriname", this.getModel().getDataEntity().getString("areacustname"));

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject areaFieldRegDynObj = entryEntity.get(i);
            // Copies the registered field's property type and maximum into this row's own columns,
            // by row index, so the grid shows them.
            this.getModel().setValue("proptype", areaFieldRegDynObj.getString("areafield.proptype"), i);
            this.getModel().setValue("fieldlength", areaFieldRegDynObj.getInt("areafield.max"), i);
        }
        // Resets the dirty flag so the values written during loading do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    private void setPrecisionScale() {
        // The same precision and scale metadata, derived from the form show parameter, is applied
        // to both limit controls.
        Map<String, Object> itemMap = DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter());
        this.getView().updateControlMetadata("pluslimit", itemMap);
        this.getView().updateControlMetadata("minuslimit", itemMap);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String name = this.getModel().getDataEntity().getString("areacustname");
        if ("deleteentry".equals(source.getOperateKey())) {
            EntryGrid entryGrid = getControl("entryentity");
            int[] rowsIndex = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // A single protected row anywhere in the selection cancels the whole delete at the
            // first match, so none of the selected rows is removed.
            for (int index : rowsIndex) {
                if (CANNOT_DEL_FIELD_SET.contains(entryEntity.get(index).getString("areafield.number"))) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("“名称”、“评估得分”、“加分上限”、“扣分下限”为必选字段，不可删除。",
                                            "PlusMinusConfigEdit_0", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals(source.getOperateKey(), "donothing")
                && !StringUtils.equals(name, this.getView().getPageCache().get("oriname"))) {

            // The name set is held two views up, in the grandparent's page cache, as a string that
            // is parsed back into a set here.
            String nameString = this.getView().getParentView().getParentView().getPageCache().get("nameSet");
            Set<String> nameSet = HashSetToStringUtils.getHashSet(nameString);
            if (nameSet.contains(name)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("评估表单区域名称不能重复。", "PlusMinusConfigEdit_1",
                                "opmc-epa-formplugin", new Object[0]));
                // Cancelling and returning here skips both the zero-limit confirmation and the
                // save below.
                args.setCancel(Boolean.TRUE);
                return;
            }
        }

        // For donothing, the save is started explicitly: at once when either limit is non-zero, or
        // from confirmCallBack after the user confirms.
        if (StringUtils.equals(source.getOperateKey(), "donothing")) {
            boolean plusAndMinusIsZero = valPlusAndMinusIsZero();
            if (plusAndMinusIsZero) {
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString("加减分项区：可评分值为0（评分上下限：0~0）， 请确认是否继续保存?",
                                        "PlusMinusConfigEdit_2", "opmc-epa-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("PlusMinusConfirmAction", this));
            } else {
                this.getView().invokeOperation("save");
            }
        }
    }

    /**
     * True only when each limit is null or zero. For example, pluslimit 0 with minuslimit null
     * gives true, while pluslimit 5 or minuslimit -2 gives false.
     */
    private boolean valPlusAndMinusIsZero() {
        BigDecimal pluslimit = (BigDecimal)this.getModel().getValue("pluslimit");
        BigDecimal minuslimit = (BigDecimal)this.getModel().getValue("minuslimit");

        if ((null != pluslimit && pluslimit.compareTo(BigDecimal.ZERO) != 0)
                || (null != minuslimit && minuslimit.compareTo(BigDecimal.ZERO) != 0)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    protected Set<String> getLockField() {
        return LOCK_FIELD_SET;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes answer to this particular dialog saves; any other answer leaves the form
        // unsaved.
        if ("PlusMinusConfirmAction".equals(event.getCallBackId())
                && MessageBoxResult.Yes.equals(event.getResult())) {
            this.getView().invokeOperation("save");
        }
    }
}
