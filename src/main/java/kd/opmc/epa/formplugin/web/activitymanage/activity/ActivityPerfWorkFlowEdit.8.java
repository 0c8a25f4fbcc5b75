package kd.opmc.epa.formplugin.web.activitymanage.activity;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Edit plugin for an activity's performance workflow tabs. It checks for unsaved flow changes on
 * close and links the aggregation fields to the selected process nodes.
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    /**
     * 当前界面流程类型
     */
    private String getWorkflowType(String tabName) {
        Tab tab = this.getControl("activitycontenttabap");
        // An empty tab name falls back to the currently selected tab.
        if (HRStringUtils.isEmpty(tabName)) {
            tabName = tab.getCurrentTab();
        }
        // Evaluation maps to "2" and interview to "3". Target formulation and every other tab map
        // to "1".
        String workflowtype = "1";
        if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName)) {
            workflowtype = "2";
        } else if (HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName)) {
            workflowtype = "1";
        } else if (HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(), tabName)) {
            workflowtype = "3";
        }
        return workflowtype;
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        List<String> workFlowNames = isWorkFlowEntriesEdit();
        // 判断如果有流程为编辑状态，具体哪些流程，需要在提示框中显示
        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("请先关闭子流程，再进行更改。",
                    "ActivityPerfWorkFlowEdit_34", "opmc-epa-formplugin", new Object[]{ workFlowNames });
            // The reduce always yields a value here, because the list is non-empty.
            getView().showMessage(msg, workFlowNames.stream().reduce((k, v) -> k + System.lineSeparator() + v).get(), MessageTypes.Default);
            e.setCancel(true);
            return;
        }

        // The built-in change check is disabled. flowChangeConfirm performs its own check below.
        e.setCheckDataChange(false);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String flag = (String) getPageCache().get("change_entity_flag");
        // When the flag is "no", the changed marks on these entries are cleared so they do not
        // count as unsaved edits.
        if (HRStringUtils.equals("no", flag)) {
            // 清除明细数据状态，防止误提示数据问题
            for (String aEntryKey : Arrays.asList(
                    "entryentity", "flowentry", "resultconfirmentry",
                    "evalentryentity", "itementryentity")) {
                for (DynamicObject dyc : dataEntity.getDynamicObjectCollection(aEntryKey)) {
                    DataEntityState dycState = dyc.getDataEntityState();
                    for (IDataEntityProperty prop : dyc.getDataEntityType().getProperties()) {
                        dycState.setBizChanged(prop.getOrdinal(), false);
                    }
                }
            }
        }
        flowChangeConfirm(e, dataEntity);
        // The parent control is updated and the cached permission data removed only when the close
        // actually proceeds.
        if (!e.isCancel()) {
            CustomControl customcontrol = (CustomControl) getView().getParentView().getControl("customcontrolap");
            if(customcontrol!=null){
                Map<String, Object> map = new HashMap<>();
                map.put("show", "false");
                map.put("date", new Date());
                customcontrol.setData(map);
            }

            //保存时放入缓存中的key
            String dynamicPermissionCacheKey = (String)getPageCache().get("dynamic_permission_cache_key");
            // The cache entry is removed only when a key was stored for this page.
            if(HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
                //清除业务主数据操作权限动态显控维度数据
                commonRegionCache.remove(dynamicPermissionCacheKey);
            }
        }
    }

    /**
     * 流程变化提示
     */
    protected void flowChangeConfirm(BeforeClosedEvent e, DynamicObject dataEntity) {
        // The check runs only while no answer is stored under change_back_confirm_result. Once an
        // answer exists, the dialog is not shown again.
        if (null == getPageCache().get("change_back_confirm_result")) {
            try {
                boolean haveChange = checkSumValueChange();
                Map<Long, String> changeMap = getChangeMap(dataEntity);
                if ((e.isCheckDataChange() && checkDataChanged(e))
                        || !changeMap.isEmpty()
                        || HRStringUtils.equals("true", this.getView().getPageCache().get("permconfigchange"))
                        || haveChange) {
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    // 增加取消按钮
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑",
                            "ActivityPerfWorkFlowEdit_35", "opmc-epa-formplugin"));
                    // 确认按钮文案
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("直接退出", "ActivityPerfWorkFlowEdit_36", "opmc-epa-formplugin"));
                    // 数据被修改了，是否放弃保存数据
                    String msg = ResManager.loadKDString(
                            "检测到您有更改内容，是否不保存直接退出？如果不保存，将丢失这些更改。",
                            "ActivityPerfWorkFlowEdit_38", "opmc-epa-formplugin");
                    if (StringUtils.isNotBlank(msg)) {
                        // Turns literal backslash-r backslash-n sequences in the resource text
                        // into real line breaks.
                        msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
                    }
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_back_confirm", this);
                    this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                            confirmCallBacks, btnNameMaps);
                    // The close is cancelled while the confirm dialog is open.
                    e.setCancel(Boolean.TRUE);
                } else {
                    // 回滚流程
                    this.rollbackFlows();
                }
            } catch (KDException error) {
                // An invalidated page cache is ignored so the page can still close. Any other
                // error is rethrown.
                if ("bos.pageCacheInvalid".equals(error.getErrorCode().getCode())) {
                    // 页面缓存失效时忽略
                } else {
                    throw error;
                }
            }
        }
        // A "no" answer is reset to null so the next close attempt asks again, and this close is
        // cancelled.
        if ("no".equals(getPageCache().get("change_back_confirm_result"))) {
            // 返回编辑
            getPageCache().put("change_back_confirm_result", null);
            e.setCancel(Boolean.TRUE);
        }
        // Switches off the framework's own data-change prompt, because this method has already
        // decided.
        e.setCheckDataChange(false);
    }

    private boolean checkDataChanged(BeforeClosedEvent e) {
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // View mode never reports changes.
        if (showParameter.getStatus() != OperationStatus.VIEW && showParameter.getBillStatus() != BillOperationStatus.VIEW) {
            if (showParameter.getStatus() == OperationStatus.EDIT || showParameter.getBillStatus() == BillOperationStatus.SUBMIT || showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                Map<String, List<String>> enabledControlsMap = EntityMetadataCache.getEnabledControlsMap(showParameter.getFormId());
                List<String> auditEnabledFields;
                if (showParameter.getBillStatus() == BillOperationStatus.SUBMIT) {
                    auditEnabledFields = (List) enabledControlsMap.get("submit");
                    // In submit state with no enabled fields, nothing could have been edited, so
                    // no change is reported.
                    if (auditEnabledFields == null || auditEnabledFields.isEmpty()) {
                        return false;
                    }
                } else if (showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                    // Same rule for audit state.
                    auditEnabledFields = (List) enabledControlsMap.get("audit");
                    if (auditEnabledFields == null || auditEnabledFields.isEmpty()) {
                        return false;
                    }
                }
            }
            if (e.isSkipNoField()) {
                this.getModel().putContextVariable("bos_datachanged_skipnofield", true);
            } else {
                this.getModel().removeContextVariable("bos_datachanged_skipnofield");
            }
            // A change counts only when the model is dirty and the change description is not
            // blank.
            return this.getModel().getDataChanged() && StringUtils.isNotBlank(this.getModel().getChangeDesc());
        }
        return false;
    }

    /**
     * 流程变化，获取变化的流程保存到map中
     */
    protected Map<Long, String> getChangeMap(DynamicObject dataEntity) {
        Map<Long, String> changeMap = new HashMap<>();
        DynamicObjectCollection nowFlow = dataEntity.getDynamicObjectCollection("flowentry");
        // The snapshot is a JSON list of maps, so flowid is read through its string form. This
        // makes the comparison independent of the numeric type deserialization produced.
        List<Map> originFlow =
                SerializationUtils.fromJsonString(getPageCache().getBigObject("originFlowEntry"), List.class);
        int i = 0;
        int j = 0;
        // 按流程id顺序同时遍历原流程与当前流程
        while (i < originFlow.size() || j < nowFlow.size()) {
            // 新增、删除、修改
            String add = ResManager.loadKDString("新增", "ActivityPerfWorkFlowEdit_39", "opmc-epa-formplugin");
            String delete = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin");
            String change = ResManager.loadKDString("修改", "ActivityPerfWorkFlowEdit_40", "opmc-epa-formplugin");
            // Once the snapshot is exhausted, every remaining current row is an addition.
            if (i == originFlow.size()) {
                DynamicObject newEntry = (DynamicObject)nowFlow.get(j);
                changeMap.put(newEntry.getLong("flowid"), add);
                j++;
            } else if (j == nowFlow.size()) {
                Map<String, Object> saveEntry = originFlow.get(i);
                changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()),
                        delete);
                i++;
            } else {
                Map<String, Object> saveEntry = originFlow.get(i);
                DynamicObject newEntry = (DynamicObject)nowFlow.get(j);
                if (Objects.equals(saveEntry.get("flowid"), newEntry.getLong("flowid"))) {
                    // 比较修改的值
                    for (String aProperKey : Arrays.asList(
                            "flowvid", "isdefaultflow", "isenable",
                            "isdelete")) {
                        if (!HRObjectUtils.equals(saveEntry.get(aProperKey).toString(), newEntry.getString(aProperKey))) {
                            changeMap.put(newEntry.getLong("flowid"), change);
                        }
                    }
                    if(isCopyFlow(((DynamicObject)nowFlow.get(j)).getLong("flowid"))){
                        changeMap.put(newEntry.getLong("flowid"), change);
                    }
                    i++;
                    j++;
                } else if (Long.parseLong(saveEntry.get("flowid").toString()) > newEntry.getLong("flowid")) {
                    changeMap.put(newEntry.getLong("flowid"), add);
                    j++;
                } else {
                    changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()),
                            delete);
                    i++;
                }
            }
        }
        if(!HRStringUtils.equals(dataEntity.getString("targetcustomname"), (String)getPageCache().get("formulateTargetcustomname"))) {
            // Every custom-name change is keyed by the activity id, so later puts overwrite
            // earlier ones and at most one such entry survives. Callers only test whether the map
            // is empty.
            changeMap.put(dataEntity.getLong("id"), "formulateTargetcustomname");
        }
        //打分自定义
        if(!HRStringUtils.equals(dataEntity.getString("evalcustomname"), (String)getPageCache().get("evaluateTargetcustomname"))) {
            changeMap.put(dataEntity.getLong("id"), "evaluateTargetcustomname");
        }
        //汇总流程
        if(!HRStringUtils.equals(dataEntity.getString("sumcustomname"), (String)getPageCache().get("sumTargetcustomname"))) {
            changeMap.put(dataEntity.getLong("id"), "sumTargetcustomname");
        }
        if(!HRStringUtils.equals(dataEntity.getString("perfcustomname"), (String)getPageCache().get("perfTargetcustomname"))) {
            changeMap.put(dataEntity.getLong("id"), "perfTargetcustomname");
        }
        //面谈自定义
        if(!HRStringUtils.equals(dataEntity.getString("interviewcustomname"), (String)getPageCache().get("interviewTargetcustomname"))) {
            changeMap.put(dataEntity.getLong("id"), "interviewTargetcustomname");
        }
        //结果确认
        if(!HRStringUtils.equals(dataEntity.getString("resultcustomname"), (String)getPageCache().get("resultTargetcustomname"))) {
            changeMap.put(dataEntity.getLong("id"), "resultTargetcustomname");
        }
        return changeMap;
    }

    /**
     * True unless the evaluation-process or target-formulation checkbox is ticked. The page cache
     * maps each checkbox key to its node id string.
     */
    private boolean checkOnlyAggregation() {
        boolean ret = true;
        List<Control> checkBoxs = ((Container)this.getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs) {
            FieldEdit checkbox = (FieldEdit)box;

            String tabId = (String)this.getPageCache().get(checkbox.getKey());
            // Every item of flexpanelap_config is cast to FieldEdit and its value unboxed as
            // Boolean. Items must therefore be checkboxes with a value.
            Boolean isCheck = (Boolean)this.getModel().getValue(checkbox.getKey());
            if (isCheck && (NodeTabMapEnum.EVAL_PROCESS.getNodeId().toString().equals(tabId)
                    || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().toString().equals(tabId))) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * True when the perf-summary checkbox is ticked.
     */
    private boolean perfsumSelected() {
        boolean ret = false;
        List<Control> checkBoxs = ((Container)this.getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs) {
            FieldEdit checkbox = (FieldEdit)box;

            String tabId = (String)this.getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean)this.getModel().getValue(checkbox.getKey());
            if (isCheck && NodeTabMapEnum.PERF_SUM.getNodeId().toString().equals(tabId)) {
                ret = true;
            }
        }
        return ret;
    }

    private void fieldLinkage() {
        boolean onlyAggregation = this.checkOnlyAggregation();
        boolean perfsumSelected = this.perfsumSelected();
        boolean haveSumRecord = this.checkSumRecord();
        // Only-aggregation mode requires perf summary ticked and neither evaluation nor target
        // formulation ticked.
        this.setMustFieldAndVisible(onlyAggregation && perfsumSelected);
        // Existing summary records lock these fields. scoresystem is locked only in
        // only-aggregation mode.
        if (onlyAggregation && perfsumSelected) {
            this.getModel().setValue("aggregation", "A");
            this.getView().setEnable(!haveSumRecord, new String[]{"ismpsopexchange"});
            this.getView().setEnable(!haveSumRecord, new String[]{"ismplevelexchange"});
            this.getView().setEnable(!haveSumRecord, new String[]{"mplevelset"});
            this.getView().setEnable(!haveSumRecord, new String[]{"sumperflevel"});
            this.getView().setEnable(!haveSumRecord, new String[]{"scoresystem"});
        } else if (!onlyAggregation && perfsumSelected) {
            this.getView().setEnable(!haveSumRecord, new String[]{"ismpsopexchange"});
            this.getView().setEnable(!haveSumRecord, new String[]{"ismplevelexchange"});
            this.getView().setEnable(!haveSumRecord, new String[]{"mplevelset"});
            this.getView().setEnable(!haveSumRecord, new String[]{"sumperflevel"});
        }
    }

    private boolean checkSumRecord() {
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity.id");
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.checkSumRecord(activityId);
    }

    protected OperationStatus getPermOpStatus(){
        boolean isaudit =this.isAudit();
        // An id of 0 means the record has never been stored. ADDNEW is returned only when the
        // record is neither audited nor stored.
        boolean isStash = 0L != ((Long)this.getModel().getValue("id")).longValue();
        return !isaudit && !isStash ? OperationStatus.ADDNEW : OperationStatus.EDIT;
    }

    private void setMustFieldAndVisible(boolean isOnlyAggregation) {
        if (isOnlyAggregation){
            this.getView().setVisible(true, new String[]{"mpnumaccuracy"});
            ComboEdit sumkeepdeplace = (ComboEdit) this.getControl("mpnumaccuracy");
            sumkeepdeplace.setMustInput(true);
            this.getView().setVisible(true, new String[]{"mpscaletype"});
            ComboEdit mpscaletype = (ComboEdit) this.getControl("mpscaletype");
            mpscaletype.setMustInput(true);
            // Defaults are reset only for new records, so existing records keep their saved
            // switches.
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismpsopexchange", false);
            }
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismplevelexchange", false);
            }
            BasedataEdit scoreSystem = (BasedataEdit)this.getControl("scoresystem");
            // scoresystem is shown and required only when at least one exchange switch is on.
            if (!(HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismpsopexchange"))) ||
                    HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange"))))) {
                this.getView().setVisible(false, new String[] { "scoresystem" });
            } else {
                this.getView().setVisible(true, new String[] { "scoresystem" });
                scoreSystem.setMustInput(true);
            }
            this.getView().setVisible(false, new String[]{"mplevelset"});
            ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
            mplevelset.setMustInput(false);
            // For new records, level exchange is forced off, so mplevelset is cleared just below.
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismplevelexchange", false);
            }
            // In only-aggregation mode, mplevelset stays hidden. Its value follows the
            // level-exchange switch: SETTINGSELF or null.
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
            } else {
                this.getModel().setValue("mplevelset", null);
            }

            // sumperflevel is shown and required only for SETTINGSELF.
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(this.getModel().getValue("mplevelset")))) {
                this.getView().setVisible(true, new String[]{"sumperflevel"});
                BasedataEdit sumperlevel = (BasedataEdit)this.getControl("sumperflevel");
                sumperlevel.setMustInput(true);
                DynamicObject scoreSysDym = (DynamicObject)this.getModel().getValue("scoresystem");
                if(HRObjectUtils.isEmpty(scoreSysDym)) {
                }
            } else {
                this.getView().setVisible(false, new String[] { "sumperflevel" });
            }
        } else {
            this.getView().setVisible(false, new String[]{"mpnumaccuracy"});
            this.getView().setVisible(false, new String[]{"mpscaletype"});
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismpsopexchange", false);
            }
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                // Outside only-aggregation mode, new records default to level exchange on.
                this.getModel().setValue("ismplevelexchange", true);
            }
            this.getView().setVisible(false, new String[]{"scoresystem"});
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(true, new String[] { "mplevelset" });
                ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
                mplevelset.setMustInput(true);
            } else {
                this.getView().setVisible(false, new String[] { "mplevelset" });
                ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
                mplevelset.setMustInput(false);
                // With level exchange off, mplevelset is forced to KEEPSAME.
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                // New records always start with KEEPSAME, even when level exchange is on.
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(true, new String[] { "sumperflevel" });
            } else {
                this.getView().setVisible(false, new String[] { "sumperflevel" });
            }
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(this.getModel().getValue("mplevelset")))) {
                this.getView().setEnable(true, new String[] { "sumperflevel" });
            }

            // Runs after the visibility set above, so KEEPSAME always hides sumperflevel.
            if (HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(), String.valueOf(this.getModel().getValue("mplevelset")))) {
                this.getView().setVisible(false, new String[] { "sumperflevel" });
            }
        }
    }
}
