/*
 * Edits the processing-flow node list of a parent form in a dialog. On new data it copies the
 * parent's "entryentity" rows (node, isshow, entryboid) into its own entry and locks "isshow" for
 * the target-formulation and evaluation-process nodes. Users can reorder the rows, and "comfirm"
 * writes them back to the parent and closes the dialog. Hiding a node asks for confirmation once
 * per node. The page cache holds the pending row index under CLOSE_CONFIRM plus the node numbers
 * that no longer need a prompt, and those node keys are cleared on close.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.common.utils.EntryOpUtil;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 评估处理流程表单插件
 *
 */
public class AssessProcessPlugin extends HRDynamicFormBasePlugin {
    /**
     * Serves as both the page-cache key and the confirm callback id. Its value is the pending row
     * index as a string, for example "3".
     */
    private static final String CLOSE_CONFIRM = "close_confirm";
    private static final String MOVE_ENTRY_UP = "moveentryup";//上移
    private static final String MOVE_ENTRY_DOWN = "moveentrydown";//下移


    /**
     * 关闭窗口前，清除缓存pagecache中记录的节点编码
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IPageCache iPageCache = getPageCache();
        // Every row must have a node. Its number was used as a cache key in propertyChanged and
        // confirmCallBack, so it is removed here.
        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            iPageCache.remove(dynamicObject.getDynamicObject("node").getString("number"));
        }
    }

    /**
     * 注册界面事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] fieldKey = new String[]{"lblmovetop", "lbllower"};
        this.addClickListeners(fieldKey);
    }

    /**
     * 根据父页面下节点明细页签，生成当前处理流程
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The dialog must be opened from a parent view that has an "entryentity" entry.
        IFormView iFormView = this.getView().getParentView();
        // 获取节点明细页签的已有数据
        DynamicObjectCollection dynamicObjectCollection = iFormView.getModel().getEntryEntity("entryentity");
        // 将已有数据批量新增数据到处理流程
        initHisEntry(dynamicObjectCollection);

    }

    /**
     * 将节点明细数据批量新增到处理流程中
     * @param dynamicObjectCollection
     */
    private void initHisEntry(DynamicObjectCollection dynamicObjectCollection) {
        // The beginInit/endInit pair treats the batch load as initialisation of the new data
        // rather than as row-by-row edits.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        //开始初始化
        model.beginInit();
        //批量增加分录行
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("node");
        tableValueSetter.addField("isshow");
        tableValueSetter.addField("entryboid");
        // Parent rows without a node are skipped. The index given to setEnable is the index of the
        // row added here.
        int rowIndex = 0;
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject entry = dynamicObjectCollection.get(i);
            if (HRObjectUtils.isEmpty(entry.getDynamicObject("node"))) {
                continue;
            } else {
                tableValueSetter.addRow(new Object[]{entry.getDynamicObject("node").getLong("id"),
                        entry.get("isshow"), entry.get("entryboid")});
            }
            if (HRObjectUtils.equals(Long.valueOf(entry.getDynamicObject("node").getLong("id")), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                    || HRObjectUtils.equals(Long.valueOf(entry.getDynamicObject("node").getLong("id")), NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
                // The lock is applied by index before batchCreateNewEntryRow creates the rows.
                // rowIndex must therefore match the position each added row will take.
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"isshow"});
            }
            rowIndex++;
        }
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        //结束初始化
        model.endInit();
        // Refreshes the grid so the batch-created rows become visible.
        this.getView().updateView("entryentity");
    }

    /**
     * 节点显示状态改为关闭时给予用户确认提示，改为显示时把节点编码放到缓存中
     *
     * @param changedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String fieldKey = changedArgs.getProperty().getName();
        ChangeData changeData = changedArgs.getChangeSet()[0];
        IPageCache iPageCache = getPageCache();
        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getEntryEntity("entryentity");
        // The row is looked up for every change, and only the first entry of the change set is
        // used.
        DynamicObject dynamicObject = dynamicObjectCollection.get(changeData.getRowIndex());
        //显示状态改动后，处理对应节点
        if (HRStringUtils.equals("isshow", fieldKey)) {
            // Prompts only when no prompt is already pending, the new value is false, and the node
            // has no cache entry yet. A node that already has a cache entry is hidden without any
            // prompt.
            if (HRStringUtils.isEmpty(iPageCache.get(CLOSE_CONFIRM)) && !(Boolean) changeData.getNewValue() && HRStringUtils.isEmpty(iPageCache.get(dynamicObject.getDynamicObject("node").getString("number")))) {
                // Stores the row index so confirmCallBack knows which row to update after the user
                // answers.
                iPageCache.put(CLOSE_CONFIRM, String.valueOf(changeData.getRowIndex()));
                this.getView().showConfirm(ResManager.loadKDString("\u5173\u95ed\u8be5\u533a\u57df\u540e\uff0c\u5df2\u7f16\u8f91\u6570\u636e\u5c06\u65e0\u6cd5\u6062\u590d\u3002\u786e\u5b9a\u8981\u5173\u95ed\uff1f", "AssessProcessPlugin_0", "opmc-epa-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CLOSE_CONFIRM, this));
                // Puts the value back to true so the row stays shown until the user answers. The
                // resulting change arrives with CLOSE_CONFIRM already set, so it neither prompts
                // again nor records the node.
                getView().getModel().setValue("isshow", Boolean.TRUE, changeData.getRowIndex());
            }
            // A node set to shown while no prompt is pending is recorded, so hiding it later skips
            // the prompt.
            if ((Boolean) changeData.getNewValue() && HRStringUtils.isEmpty(iPageCache.get(CLOSE_CONFIRM))) {
                iPageCache.put(dynamicObject.getDynamicObject("node").getString("number"), dynamicObject.getDynamicObject("node").getString("number"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the close-confirmation callback is handled. For example, if the pending row is "3"
        // and the answer is Yes, row 3 becomes hidden and its node number is cached.
        if (HRStringUtils.equals(CLOSE_CONFIRM, messageBoxClosedEvent.getCallBackId())) {
            IPageCache iPageCache = getPageCache();
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                // CLOSE_CONFIRM is still present during this setValue, so the change event it
                // raises starts no second prompt.
                this.getView().getModel().setValue("isshow", Boolean.FALSE, Integer.parseInt(iPageCache.get(CLOSE_CONFIRM)));
                DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getEntryEntity("entryentity");
                DynamicObject dynamicObject = dynamicObjectCollection.get(Integer.parseInt(iPageCache.get(CLOSE_CONFIRM)));
                // Caching the node number lets later hide actions for this node skip the
                // confirmation.
                iPageCache.put(dynamicObject.getDynamicObject("node").getString("number"), dynamicObject.getDynamicObject("node").getString("number"));
            } else {
                // Any answer other than Yes keeps the row shown.
                this.getView().getModel().setValue("isshow", Boolean.TRUE, Integer.parseInt(iPageCache.get(CLOSE_CONFIRM)));
            }
            // Removed only after the setValue calls above, so those calls cannot start a new
            // prompt.
            iPageCache.remove(CLOSE_CONFIRM);
        }
    }

    /**
     * Cancels a move-up or move-down if any selected row holds the target-formulation or
     * evaluation-process node. It shows the tip that matches the direction and stops at the first
     * such row.
     */
    private void checkLockRows(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();

        // Every selected row must have a node, since its id is read without a check.
        for (int row : rows) {
            DynamicObject entry = this.getModel().getEntryEntity("entryentity").get(row);
            if (HRObjectUtils.equals(Long.valueOf(entry.getDynamicObject("node").getLong("id")), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                    || HRObjectUtils.equals(Long.valueOf(entry.getDynamicObject("node").getLong("id")), NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
                AbstractOperate op = (AbstractOperate) args.getSource();
                String operateKey = op.getOperateKey();
                if (HRStringUtils.equals(operateKey, MOVE_ENTRY_UP)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u7684\u6570\u636e\u65e0\u6cd5\u4e0a\u79fb\u3002", "AssessProcessPlugin_1", "opmc-epa-formplugin",
                            new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u7684\u6570\u636e\u65e0\u6cd5\u4e0b\u79fb\u3002", "AssessProcessPlugin_2", "opmc-epa-formplugin",
                            new Object[0]));
                }
                args.setCancel(true);
                  return;


            }
        }

    }

    /**
     * 编辑页面按钮事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Locked-node rows cannot be moved in either direction. The check below can still show a
        // second tip for the same operation.
        if ((HRStringUtils.equals(operateKey, MOVE_ENTRY_UP)) || (HRStringUtils.equals(operateKey, MOVE_ENTRY_DOWN))) {
            checkLockRows(args);
        }
        if (HRStringUtils.equals(operateKey, MOVE_ENTRY_UP)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            // A move-up is also refused when the third row (index 2) is among the selected rows.
            if (Arrays.stream(rows).anyMatch(row -> HRObjectUtils.equals(row, 2))) {
                this.getView().showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u7684\u6570\u636e\u65e0\u6cd5\u4e0a\u79fb\u3002", "AssessProcessPlugin_1", "opmc-epa-formplugin",
                        new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 编辑页面按钮事件
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The "movetop" and "movebottom" keys are handled by EntryOpUtil. The "comfirm" key writes
        // the rows back to the parent and closes the dialog.
        switch (operateKey) {
            case "movetop":
                EntryOpUtil.moveTop(getView(), "entryentity");
                break;
            case "movebottom":
                EntryOpUtil.moveBottom(getView(), "entryentity");
                break;
            case "comfirm":
                updateParentEntry();
                break;
        }
    }

    /**
     * 更新父页面主表单处理流程数据
     */
    private void updateParentEntry() {
        IFormView parentView = this.getView().getParentView();
        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getEntryEntity("entryentity");
        // Clears the parent's rows first, so the parent ends up holding exactly this dialog's rows
        // in their current order.
        parentView.getModel().deleteEntryData("entryentity");
        // The row type is taken from the parent's entry after clearing, so each new row matches
        // the parent's schema.
        DynamicObjectType dynamicObjectType = parentView.getModel().getEntryEntity("entryentity").getDynamicObjectType();
        DynamicObjectCollection entryColl = parentView.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : dynamicObjectCollection) {
            DynamicObject entryBbj = new DynamicObject(dynamicObjectType);
            entryBbj.set("node", entry.getDynamicObject("node"));
            entryBbj.set("isshow", entry.get("isshow"));
            entryBbj.set("entryboid", entry.get("entryboid"));
            entryColl.add(entryBbj);
        }
        // Pushes the rebuilt collection into the parent model's entry cache before its grid is
        // refreshed.
        parentView.getModel().updateEntryCache(entryColl);
        parentView.updateView("entryentity");
        // 发送父页面的界面更新
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

}
