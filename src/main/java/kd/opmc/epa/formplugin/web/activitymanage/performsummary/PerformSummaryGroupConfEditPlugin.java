/*
 * Lists the performance-summary groups of one activity as cards in "indicatorgroupentry" and loads
 * the selected group's edit form into the "indgroupflex" container. beforeBindData loads the
 * groups of the activity passed in the "activity" custom parameter, and afterBindData selects the
 * first card. Row switches, the addgroup operation and closing all check the issave/isconfirm
 * model flags first. If a change is pending they show a discard-changes prompt and record the
 * interrupted action in the page cache under "lastconfirmop", so that confirmCallBack can resume
 * it. The page cache key lastSelectRow holds the index of the group currently shown, and delete
 * and the edit-form callback act on that row.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 绩效汇总配置--绩效汇总分组配置插件
 */
public class PerformSummaryGroupConfEditPlugin extends HRDataBaseEdit implements RowClickEventListener {
    /**
     * Entry field holding each row's group reference; delete also reads its id through the
     * "indicatorgroup.id" path.
     */
    public static final String INDICATORGROUP = "indicatorgroup";
    private static final Log LOG = LogFactory.getLog(PerformSummaryGroupConfEditPlugin.class);
    // 指标组服务
    private static final IndicatorGroupApplicationService Indicator_Group_Application_Service = IndicatorGroupApplicationService.getInstance();
    /**
     * Page cache key holding the last clicked card index as a string; entryRowClick ignores a
     * click on the same index, and the key is removed when a row is deleted.
     */
    private static final String LAST_SELECT_ROW = "lastSelectRow";
    /**
     * Set to "true" in the page cache after every batch of rows is added.
     */
    private static final String ASS_GROUP_CHANGE_TAG = "assGroupChangeTag";
    private static final String BLANK_LAP = "blanklap";
    private static final String ENTRY_LAP = "entrylap";
    private static final String EDIT_INDICATOR_GROUP = "editindicatorgroup";
    /**
     * Per-row flag; entryRowClick clears it on every row, then sets it only on the clicked row.
     */
    private static final String IS_SELECT_ROW = "isselectrow";
    // 编辑不做事
    private static final String DONOTHING_EDIT = "donothing_edit";
    // 删除不做事
    private static final String DONOTHING_DELETE = "donothing_delete";
    /**
     * issave and isconfirm work as a pair: a row switch, addgroup or close prompts the user only
     * when issave is true and isconfirm is false.
     */
    public static final String ISSAVE = "issave";
    public static final String ISCONFIRM = "isconfirm";
    /**
     * Per-row flag set true only on the clicked row, and only when the service reports its group
     * through isProcessOrDistrActevalObj.
     */
    public static final String ISVIEW = "isview";
    public static final String INDGROUPFLEX = "indgroupflex";
    public static final String ADDGROUP = "addgroup";
    /**
     * Page cache key naming the action interrupted by the prompt: "addgroup", "switchgroup" or
     * "closemodal".
     */
    public static final String LASTCONFIRMOP = "lastconfirmop";
    /**
     * Fixed id written into the indicatorgroup field of the row created by the addgroup operation.
     */
    public static final long INITID = 88888888L;


    /**
     * Group entity: queried by activity on load, deleted from on row delete, and passed as the
     * entity to the operation log.
     */
    public static final String EPA_MPGROUP = "epa_mpgroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry assGroupEntry = this.getView().getControl("indicatorgroupentry");
        assGroupEntry.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(EPA_MPGROUP);
        QFilter qFilter = new QFilter("activity", "=", activityId);
        DynamicObject[] indicatorGroups = serviceHelper.query("name,number", new QFilter[]{qFilter});
        addPSGroupOb(indicatorGroups);
        //初始化confirmtag
        getView().getModel().setValue(ISSAVE, Boolean.FALSE);
        getView().getModel().setValue(ISCONFIRM, Boolean.FALSE);
    }

    /**
     * 绑定数据之后，默认选中第一个指标分组
     *
     * @param eventObject
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 默认选中第一个指标分组
        this.selectIndGroupOf(0);
    }

    private void selectIndPeriodOfFirst() {
        // Selects the first period card when that entry has rows; otherwise drops the cached
        // selected-row index.
        DynamicObjectCollection indPeriodEntry = this.getModel().getEntryEntity("indperiodentry");
        if (!ObjectUtils.isEmpty(indPeriodEntry)) {
            CardEntry assGroupCard = this.getControl("indperiodentry");
            assGroupCard.selectCard(0);
        } else {
            this.getView().getPageCache().remove(LAST_SELECT_ROW);
        }
    }

    /**
     * 选中指定行的指标分组
     *
     * @param row
     */
    private void selectIndGroupOf(int row) {
        // With rows, selects the given card, hides the blank panel and shows the entry panel and
        // container. With none, it hides the container and entry panel and leaves the blank panel
        // as it is. The index is not range-checked here.
        DynamicObjectCollection assGroupEntry = this.getModel().getEntryEntity("indicatorgroupentry");
        if (!ObjectUtils.isEmpty(assGroupEntry)) {
            CardEntry assGroupCard = this.getControl("indicatorgroupentry");
            assGroupCard.selectCard(row);
            this.getView().setVisible(Boolean.FALSE, new String[]{BLANK_LAP});
            this.getView().setVisible(Boolean.TRUE, new String[]{ENTRY_LAP});
            this.getView().setVisible(Boolean.TRUE, new String[]{INDGROUPFLEX});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{INDGROUPFLEX});
            this.getView().setVisible(Boolean.FALSE, new String[]{ENTRY_LAP});
        }
    }

    /**
     * 卡片分录行点击事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        //表体行点击事件
        Object source = evt.getSource();
        if (source instanceof CardEntry
                && HRStringUtils.equals("indicatorgroupentry", ((CardEntry) source).getKey())) {
            // 当前选中的行索引
            int row = evt.getRow();
            // A click on the row already cached as selected does nothing, so the child form is not
            // reloaded.
            if (null != this.getView().getPageCache().get(LAST_SELECT_ROW) && this.getView().getPageCache().get(LAST_SELECT_ROW).equals(String.valueOf(row))) {
                return;
            }
            Boolean issave = (Boolean) this.getView().getModel().getValue(ISSAVE);
            Boolean isconfirm = (Boolean) this.getView().getModel().getValue(ISCONFIRM);
            // While a change is pending the switch is not applied: the target row is stored under
            // "rowlastselected" and "switchgroup" is recorded for confirmCallBack.
            if (issave && !isconfirm) {
                this.getView().getPageCache().put("rowlastselected", String.valueOf(row));
                this.getView().getPageCache().put(LASTCONFIRMOP, "switchgroup");
                this.getView().showConfirm(
                        ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "PerformSummaryGroupConfEditPlugin_0", "opmc-pbs-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(ISCONFIRM, this));
                return;
            }
            //判断传过来的行点击事件是否与选中的是同一个行
            String lastSelectRowStr = this.getView().getPageCache().get(LAST_SELECT_ROW);
            if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                if (lastSelectRow == row) {
                    return;
                }
            }
            evt.getSource();
            DynamicObjectCollection assGroupEntry = this.getModel().getEntryEntity("indicatorgroupentry");
            // At most one row ends with isview true: the clicked row, and only if its group is
            // non-null and the service returns true for its primary key.
            for (int i = 0; i < assGroupEntry.size(); i++) {
                this.getView().getModel().setValue(IS_SELECT_ROW, Boolean.FALSE, i);
                DynamicObject assGroup = assGroupEntry.get(i).getDynamicObject(INDICATORGROUP);
                if (assGroup != null && row == i && Indicator_Group_Application_Service.isProcessOrDistrActevalObj(assGroup.getPkValue())) {
                    this.getView().getModel().setValue(ISVIEW, Boolean.TRUE, i);
                } else {
                    this.getView().getModel().setValue(ISVIEW, Boolean.FALSE, i);
                }
            }
            this.getView().getModel().setValue(IS_SELECT_ROW, Boolean.TRUE, row);
            IEntryOperate entryOperate = this.getModel();
            DynamicObject entryRowEntity = entryOperate.getEntryRowEntity("indicatorgroupentry", row);
            DynamicObject indicatorGroup = entryRowEntity.getDynamicObject(INDICATORGROUP);
            // 在右侧界面展示指标组的配置结果（指标组ID，返回行）
            this.showPSGroupView(indicatorGroup == null ? null : (Long) indicatorGroup.getPkValue(), row);
            // Clears the dirty mark so that the flag writes above are not seen as user edits.
            getModel().setDataChanged(false);
            // Cached only after the form is shown; delete and the edit callback later read this
            // index.
            this.getView().getPageCache().put(LAST_SELECT_ROW, String.valueOf(row));
        }
    }

    /**
     * 在右侧面板加载指标组配置界面
     */
    private void showPSGroupView(Long pkId, int currentRow) {
        // Opens "epa_mpgroupedit" inside the indgroupflex container for the given group. It opens
        // in view status when completed summary records exist and in edit status otherwise. It
        // passes currentRow, ismodify and the activity id as custom parameters.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_mpgroupedit");
        showParameter.setPkId(pkId);
        // 已存在绩效汇总完成记录时以查看状态打开
        Boolean existPerformSummaryCompleted = isExistPerformSummaryCompleted(pkId);
        if (existPerformSummaryCompleted) {
            showParameter.setStatus(OperationStatus.VIEW);
        }else {
            showParameter.setStatus(OperationStatus.EDIT);
        }


        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(INDGROUPFLEX);
        showParameter.setCustomParam("currentRow", currentRow);
        showParameter.setCustomParam("ismodify", pkId == null ? "false" : "true");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        showParameter.setCustomParam("activity", activityId);
        this.getView().showForm(showParameter);
    }

    /**
     * 判断是否存在已绩效汇总评估结果记录
     */
    private Boolean isExistPerformSummaryCompleted(Long pkId) {
        // A null or zero id returns false, so a group not yet saved always opens in edit status.
        if (pkId != null && pkId != 0) {
            Long activity = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
            QFilter qFilter = new QFilter("mpgroup", "=", pkId);
            // Collects every evaluated-object id whose mpgroup is this group; this step does not
            // filter by activity.
            DynamicObject[] objs= serviceHelper.queryOriginalArray("id", new QFilter[]{qFilter});
             Long[] actevalobids = Arrays.stream(objs).map(item -> item.getLong("id")).toArray(Long[]::new);
            HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("epa_actobjrecord");
            // The record check filters by activity, the MPED node id and status, and the collected
            // evaluated-object ids; any match makes the group read-only.
            QFilter evalObjIdFilter = new QFilter("activity", "=", activity)
                    .and("assessnode", "=", AssessNodeStatusEnum.MPED.getNodeId())
                    .and("nodestatus", "=", AssessNodeStatusEnum.MPED.getStatus())
                    .and("actevalobj","in",actevalobids);
            return recordHelper.isExists(evalObjIdFilter);
        }
        return false;
    }


    /**
     * 新增绩效汇总分组，同时将保存和确认标记置为 true
     */
    private int[] addPSGroup(List<Long> indGroupIds) {
        // Sets both flags true, then appends one row per id to the group entry between beginInit
        // and endInit and refreshes the entry. For example, the list [INITID] appends one row, and
        // its index is returned.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        this.getView().getModel().setValue(ISSAVE, true);
        this.getView().getModel().setValue(ISCONFIRM, true);
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(INDICATORGROUP);
        for (Long indGroupId : indGroupIds) {
            vs.addRow(new Object[]{indGroupId});
        }
        int[] rows = model.batchCreateNewEntryRow("indicatorgroupentry", vs);
        this.getView().updateView("indicatorgroupentry");
        model.endInit();
        this.getView().getPageCache().put(ASS_GROUP_CHANGE_TAG, "true");
        return rows;
    }

    /**
     * Like addPSGroup, but fills two fields per row: the query result's primary key into
     * indicatorgroup and its "name" into groupname. For example, two results append two rows and
     * return their two indexes.
     */
    private int[] addPSGroupOb(DynamicObject[] indGroupIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        this.getView().getModel().setValue(ISSAVE, true);
        this.getView().getModel().setValue(ISCONFIRM, true);
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(INDICATORGROUP);
        vs.addField("groupname");
        for (DynamicObject dynamicObject : indGroupIds) {
            vs.addRow(new Object[]{dynamicObject.getPkValue(),dynamicObject.get("name")});
        }

        int[] rows = model.batchCreateNewEntryRow("indicatorgroupentry", vs);
        this.getView().updateView("indicatorgroupentry");
        model.endInit();
        this.getView().getPageCache().put(ASS_GROUP_CHANGE_TAG, "true");
        return rows;
    }

    /**
     * 确认后继续操作
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on the ISCONFIRM callback id with a Yes result. It sets isconfirm true, which
        // releases the guard, and then resumes the action stored under lastconfirmop.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (ISCONFIRM.equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().getModel().setValue(ISCONFIRM, true);
                // 继续之前的操作
                String lastconfirmop = this.getView().getPageCache().get(LASTCONFIRMOP);
                if (ADDGROUP.equals(lastconfirmop)) {
                    this.getView().getModel().setValue(ISCONFIRM, true);
                    //改名回调
                    String lastmodifyrow = this.getView().getPageCache().get("lastmodifyrow");
                    DynamicObject entryRowEntity = this.getView().getModel().getEntryRowEntity("indicatorgroupentry", Integer.parseInt(lastmodifyrow));
                    entryRowEntity.set("groupname", this.getView().getPageCache().get("lastmodifygroupname"));
                    this.getView().updateView("indicatorgroupentry");
                    // Re-invoking addgroup now passes the beforeDoOperation guard because
                    // isconfirm is true.
                    this.getView().invokeOperation(ADDGROUP);
                } else if ("switchgroup".equals(lastconfirmop)) {
                    this.getView().getModel().setValue(ISCONFIRM, true);
                    //改名回调
                    String rowlastselected = this.getView().getPageCache().get("rowlastselected");
                    String lastmodifyrow = this.getView().getPageCache().get("lastmodifyrow");
                    DynamicObject entryRowEntity = this.getView().getModel().getEntryRowEntity("indicatorgroupentry", Integer.parseInt(lastmodifyrow));
                    entryRowEntity.set("groupname", this.getView().getPageCache().get("lastmodifygroupname"));
                    this.getView().updateView("indicatorgroupentry");
                    // Selects the row stored when the click was blocked; this path does not call
                    // showPSGroupView or update lastSelectRow.
                    this.selectIndGroupOf(Integer.parseInt(rowlastselected));

                } else if ("closemodal".equals(lastconfirmop)) {
                    // The close re-enters beforeClosed, which no longer cancels it because
                    // isconfirm is now true.
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // On a pending change, records "closemodal", prompts and cancels the close. The parent
        // refresh runs on every call, including a cancelled one.
        super.beforeClosed(event);
        Boolean issave = (Boolean) this.getView().getModel().getValue(ISSAVE);
        Boolean isconfirm = (Boolean) this.getView().getModel().getValue(ISCONFIRM);
        if (issave && !isconfirm) {
            this.getView().getPageCache().put(LASTCONFIRMOP, "closemodal");
            this.getView().showConfirm(
                    ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "PerformSummaryGroupConfEditPlugin_0", "opmc-pbs-formplugin")
                    , MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(ISCONFIRM, this));
            event.setCancel(true);
        }
        this.getView().getParentView().invokeOperation("refresh");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // An ISCONFIRM return sets isconfirm and selects the first card. An EDIT_INDICATOR_GROUP
        // return carrying a group id runs the no-op edit operation and then writes that group into
        // the cached row. A null return does nothing.
        switch (actionId) {
            case ISCONFIRM:
                this.getView().getModel().setValue(ISCONFIRM, true);
                this.selectIndGroupOf(0);
                break;
            case EDIT_INDICATOR_GROUP:
                if (returnData == null) {
                    return;
                }
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                this.getView().invokeOperation(DONOTHING_EDIT, operateOption);
                // 更新指标组
                String lastSelectRowStr = this.getView().getPageCache().get(LAST_SELECT_ROW);
                // Requires returnData to be a Long and lastSelectRow to be cached; a missing cache
                // entry makes parseInt throw.
                this.updateIndicatorGroup((Long) returnData, Integer.parseInt(lastSelectRowStr));
                break;
            default:
                break;
        }
    }

    /**
     * 更新指标组
     *
     * @param indGroupId
     * @param row
     */
    private void updateIndicatorGroup(Long indGroupId, int row) {
        // Loads the full group through the service and sets it on the row's indicatorgroup field,
        // then refreshes the card entry so the card shows it.
        IEntryOperate entryOperate = this.getModel();
        DynamicObject entryRowEntity = entryOperate.getEntryRowEntity("indicatorgroupentry", row);
        DynamicObject indicatorGroup = Indicator_Group_Application_Service.queryIndicatorGroup(indGroupId);
        entryRowEntity.set(INDICATORGROUP, indicatorGroup);
        this.getView().updateView("indicatorgroupentry");
    }

    /**
     * 新增、删除分组操作前处理
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Handles addgroup and donothing_delete; every other operation passes through unchanged.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case ADDGROUP:
                Boolean issave = (Boolean) this.getView().getModel().getValue(ISSAVE);
                Boolean isconfirm = (Boolean) this.getView().getModel().getValue(ISCONFIRM);
                // With a pending change, addgroup is cancelled and recorded so that
                // confirmCallBack can re-invoke it after Yes.
                if (issave && !isconfirm) {
                    this.getView().getPageCache().put(LASTCONFIRMOP, ADDGROUP);
                    this.getView().showConfirm(
                            ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "PerformSummaryGroupConfEditPlugin_0", "opmc-pbs-formplugin")
                            , MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(ISCONFIRM, this));
                    args.setCancel(true);
                    return;
                }
                // Appends one row carrying INITID and selects the new last card. For example, with
                // three groups the new row has index 3 and card 3 is selected.
                List<Long> indGroupIds = Collections.singletonList(INITID);
                this.addPSGroup(indGroupIds);
                IEntryOperate entryOperateself = this.getModel();
                DynamicObjectCollection entryEntity = entryOperateself.getEntryEntity("indicatorgroupentry");
                if (entryEntity.size() > 0) {
                    this.selectIndGroupOf(entryEntity.size() - 1);
                }
                break;
            case DONOTHING_DELETE:

                // 表体选中行，被引用时提示，删除表体行，选中相邻的行
                IEntryOperate entryOperate = this.getModel();
                // Deletes the row cached as last selected, so a card must have been clicked first;
                // otherwise parseInt receives null and throws.
                String lastSelectRowStrnof = this.getView().getPageCache().get(LAST_SELECT_ROW);
                int entryCurrentRowIndex = Integer.parseInt(lastSelectRowStrnof);
                DynamicObject entryRowEntity = entryOperate.getEntryRowEntity("indicatorgroupentry", entryCurrentRowIndex);

                // A missing row ends the handler without cancelling the operation.
                if (entryRowEntity == null) {
                    return;
                }
                // A row with a non-zero group id is deleted from the database and logged, unless
                // the group is referenced. A referenced group shows an error and the row stays.
                if (null != entryRowEntity.getDynamicObject(INDICATORGROUP) && 0 != entryRowEntity.getLong("indicatorgroup.id")) {
                    long groupId = entryRowEntity.getLong("indicatorgroup.id");

                    boolean exists = isExistUse(groupId);
                    if (exists) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("该分组已被引用，不支持删除","PerformSummaryGroupConfEditPlugin_1","opmc-pbs-formplugin"));
                        return;
                    }

                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(EPA_MPGROUP);
                    serviceHelper.deleteOne(entryRowEntity.getLong("indicatorgroup.id"));
                    // 写入操作日志
                    OperateLogService.commonWriteLog("24E05ECYZ6K0", EPA_MPGROUP, DONOTHING_DELETE, new MultiLangEnumBridge("删除", "PerformSummaryGroupConfEditPlugin_2", "opmc-epa-formplugin"), new MultiLangEnumBridge("删除分组成功", "PerformSummaryGroupConfEditPlugin_3", "opmc-epa-formplugin"));
                    deleteEntryRow(entryCurrentRowIndex);
                } else {
                    // A row with no stored group is only removed from the entry; setting isconfirm
                    // keeps its removal from triggering the unsaved-change prompt.
                    this.getView().getModel().setValue(ISCONFIRM, true);
                    deleteEntryRow(entryCurrentRowIndex);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void deleteEntryRow(int entryCurrentRowIndex) {
        // Removes the row and clears the cached index, so the next click is processed even on the
        // same index.
        this.getModel().deleteEntryRow("indicatorgroupentry", entryCurrentRowIndex);
        this.getView().getPageCache().remove(LAST_SELECT_ROW);
        // 选中原行的上一行或第一行
        if (entryCurrentRowIndex > 0) {
            this.selectIndGroupOf(entryCurrentRowIndex - 1);
        } else {
            // 选中第一个指标分组
            DynamicObjectCollection assGroupEntry = this.getModel().getEntryEntity("indicatorgroupentry");
            if (!ObjectUtils.isEmpty(assGroupEntry)) {

                CardEntry assGroupCard = this.getControl("indicatorgroupentry");
                assGroupCard.selectCard(0);
                this.getView().setVisible(Boolean.FALSE, new String[]{BLANK_LAP});
                this.getView().setVisible(Boolean.TRUE, new String[]{ENTRY_LAP});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{INDGROUPFLEX});

            }
        }
    }

    /**
     * 判断这条数据是否被引用
     *
     * @param groupId groupId
     * @return boolean
     */
    private boolean isExistUse(long groupId) {
        // Returns true when any evaluated object of the current activity points to this group
        // through mpgroup.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        HRBaseServiceHelper objserviceHelper = new HRBaseServiceHelper("epa_actevalobj");
        QFilter acFilter = new QFilter("activity", "=", activityId);
        QFilter mpruleFilter = new QFilter("mpgroup", "=", groupId);
        return objserviceHelper.isExists(new QFilter[]{acFilter, mpruleFilter});
    }


}
