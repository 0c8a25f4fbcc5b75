/*
 * Backs the edit form of an execution-scheme record. It fills the scheme, and optionally the time
 * tag, from the caller's custom parameters, narrows four lookup (F7) fields with filters, and
 * makes the assessment-form field mandatory when the chosen workflow calls for it. At bind time
 * the current form and workflow ids are cached. On save, beforeDoOperation checks the stored
 * permission records for those cached ids and may cancel the first save to ask a question.
 * confirmCallBack records the answer, sets againClick to "1" and re-invokes save, which then goes
 * through without a prompt. Results travel to the parent view through its page cache
 * (updatePermissType, isSameSettings, isToPermission), and the saved primary key is returned to
 * the parent.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;

/**
 * 执行方案编辑页面插件
 */
public class ExecuteSchemeEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Shared service used by the assessscope lookup to find the scopes already used under a scheme
     * and time tag.
     */
    private final static ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();
    /**
     * Shared service used by the assessrule lookup to read the rule entries configured for the
     * scheme.
     */
    private final static AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();

    public static final String EVAL_DATA = "10";
    public static final String SUM_DATA = "20";

    //启用的评估节点
    private static Long EVA_NODE = 4L;
    //启用的汇总节点
    private static Long SUM_NODE = 5L;

    /**
     * Makes this plugin the F7 listener on four basedata fields so that beforeF7Select can add
     * filters. The control keys registered here must match the case labels in that switch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 筛选 被考核范围
        BasedataEdit scopeEdit = (BasedataEdit) this.getView().getControl("assessscope");
        scopeEdit.addBeforeF7SelectListener(this);
        // 被考核时间标签
        BasedataEdit timeEdit = (BasedataEdit) this.getView().getControl("timetag");
        timeEdit.addBeforeF7SelectListener(this);
        //评估表单
        BasedataEdit assessformEdit = (BasedataEdit) this.getView().getControl("assessform");
        assessformEdit.addBeforeF7SelectListener(this);
        //汇总评估流程
        BasedataEdit perfworkformEdit = (BasedataEdit) this.getView().getControl("perfworkflow");
        perfworkformEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The scheme must be filled here, because beforeF7Select reads the scheme's id for every
        // lookup without checking for null.
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
        getModel().setValue("scheme", schemeId);

        String cardShowTag = (String) this.getView().getFormShowParameter().getCustomParam("cardShowTag");
        // The time tag is preset only when the caller opened the form with cardShowTag
        // "hbss_timestamp". In that case cardShowTagId must hold a Long, or the cast fails.
        if (StringUtils.equals(cardShowTag, "hbss_timestamp")) {
            Long timeTagId = (Long) this.getView().getFormShowParameter().getCustomParam("cardShowTagId");
            getModel().setValue("timetag", timeTagId);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // A primary key of 0 marks a record that has not been saved yet, which the enable check
        // below relies on.
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        //获取本次评估表单id和当前流程id
        this.getView().getPageCache().put("assessform",
            String.valueOf(this.getView().getModel().getDataEntity().getLong("assessform.id")));
        // Both cached ids are kept as strings. beforeDoOperation parses them with Long.valueOf as
        // the "old" form and workflow, and updatePermissByFormOrFlow compares them with the
        // current values.
        this.getView().getPageCache().put("perfworkflow",
            String.valueOf(this.getView().getModel().getDataEntity().getLong("perfworkflow.id")));

        // Resetting to "0" lets the first save after each bind show the permission prompt again.
        this.getView().getPageCache().put("againClick", "0");
        //编辑时，编号、被考核时间标签、被考核范围不允许修改
        if (pkValue != 0) {
            // Once the record exists, number, time tag and scope are locked, so the
            // scope-per-time-tag exclusion done at selection time stays valid.
            getView().setEnable(Boolean.FALSE, "number", "timetag", "assessscope");
        }
        //校验评估表单是否允许为空
        setFormMustInput();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // The scope lookup excludes scopes already used for the selected time tag, so a scope
        // chosen under the old tag is cleared instead of being kept unchecked.
        if ("timetag".equals(fieldKey)) {
            getModel().setValue("assessscope", null);
        }
        // Runs after every field change, not only workflow changes, so the mandatory flag always
        // follows the current workflow.
        setFormMustInput();
    }
    /**
     * Marks assessform as mandatory when the workflow has at least one entry row with isshow true
     * and node id 1. For example, rows (node 1, hidden) and (node 4, shown) match nothing, so the
     * field becomes optional. With no workflow selected, the flags are left as they were.
     */
    private void setFormMustInput(){
        //评估表单是否允许为空
        IDataEntityProperty property =  getModel().getProperty("assessform");
        DynamicObject perfworkflow = (DynamicObject) getModel().getValue("perfworkflow");
        if (perfworkflow != null){
            DynamicObjectCollection entryentity = perfworkflow.getDynamicObjectCollection("entryentity");
            List<DynamicObject> entryList = entryentity.stream().filter(data -> data.getBoolean("isshow") && data.getLong("node.id") == 1).collect(Collectors.toList());
            Boolean mustInput = entryList.size() > 0 ;
            // The flag is set on both the entity property and the edit control, so the model check
            // and the on-screen required mark agree.
            if(property instanceof FieldProp){
                ((FieldProp) property).setMustInput(mustInput);
            }else if (property instanceof BasedataProp){
                ((BasedataProp) property).setMustInput(mustInput);
            }
            BasedataEdit edit = (BasedataEdit) getControl("assessform");
            edit.setMustInput(mustInput);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //校验是否需要修改动态权限
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Only the save operation takes part in the permission check. Other operations pass
        // through unchanged.
        if ("save".equals(key)) {
            Boolean isupdate = Boolean.FALSE;//评估权限修改标识
            Boolean isnewUpdate = Boolean.FALSE;//加强版中动态权限修改标识
            int updatePermissType = 1;//权限修改类型
            // The "old" ids come from the page cache filled in afterBindData, not from the model,
            // so they describe the state before the user's edits. The two loads below filter on
            // these ids.
            long executeschemeId = this.getView().getModel().getDataEntity().getLong("id");//执行方案id
            String oldassessformId = this.getView().getPageCache().get("assessform");//获取当前评估表单id
            String oldperfworkflowId = this.getView().getPageCache().get("perfworkflow");//获取当前流程id
            //查询方案中是否存在动态权限
            DynamicObject[] permissionObj = BusinessDataServiceHelper.load("epa_processpermsetting", "id",
                    new QFilter[] {new QFilter("excutescheme", "=", executeschemeId)
                        .and(new QFilter("assessform", "=", Long.valueOf(oldassessformId)))
                        .and(new QFilter("perfworkflow", "=", Long.valueOf(oldperfworkflowId)))
                       });
            //查询加强版中对应的权限
            DynamicObject[] newpermissionObj = BusinessDataServiceHelper.load("epa_dynamicpermission", "id,createtime,modifytime",
                new QFilter[] {new QFilter("excutescheme", "=", executeschemeId)
                    .and(new QFilter("assessform", "=", Long.valueOf(oldassessformId)))
                    .and(new QFilter("perfworkflow", "=", Long.valueOf(oldperfworkflowId)))
                    .and(new QFilter("bindtype", "=", "1"))}, "createtime desc");
            // The enhanced-permission rows are sorted by createtime descending, so index 0 is the
            // newest binding-type "1" record. A modify time different from its create time counts
            // as edited and selects type 2. Both dates must be present.
            if (!ObjectUtils.isEmpty(newpermissionObj)) {
                Date createtime = newpermissionObj[0].getDate("createtime");//获取加强版中动态权限创建时间
                Date modifytime = newpermissionObj[0].getDate("modifytime");//获取加强版中动态权限修改时间
                if (createtime.getTime() != modifytime.getTime()) {
                    isnewUpdate = true;
                    updatePermissType = 2;
                }
            }
            // This check runs after the type-2 check, so more than two process-permission rows
            // switches the type back to 1. Trace: an edited enhanced record gives type 2, and
            // three process rows then turn it into type 1 with isupdate true. With neither
            // condition, the type stays 1 and isupdate stays false.
            if (permissionObj != null){
                getView().getPageCache().put("updatecount", String.valueOf(permissionObj.length));
                if (permissionObj.length > 2) {
                    isupdate = true;
                    updatePermissType = 1;
                }
            }
            // updatePermissType only ever holds 1 or 2, so exactly one branch runs and passes the
            // flag that matches the type.
            if (updatePermissType == 1){
                updatePermissByFormOrFlow(args, isupdate, updatePermissType);
            }else if(updatePermissType == 2){
                updatePermissByFormOrFlow(args, isnewUpdate, updatePermissType);
            }
        }
    }

    //判断是否更新权限
    private void updatePermissByFormOrFlow(final BeforeDoOperationEventArgs args, final Boolean ismodify, final int updatePermissType) {
        // When the permissions count as modified, the type is handed to the parent. The prompt
        // logic below runs only on the first click (againClick "0"). After confirmCallBack sets it
        // to "1", the re-invoked save skips this block and continues.
        if (ismodify){
            this.getView().getParentView().getPageCache().put("updatePermissType", String.valueOf(updatePermissType));
            //根据是否为二次点击来进行下列操作
            if ("0".equals(this.getView().getPageCache().get("againClick"))){
            //获取当前评估表单id
            Long assessformId = getView().getModel().getDataEntity().getLong("assessform.id");
            //获取当前流程id
            Long perfworkflowId = getView().getModel().getDataEntity().getLong("perfworkflow.id");
            //异动时评估表单或者流程未发生改变，则不提示是否重新设置权限
            if (String.valueOf(assessformId).equals(this.getView().getPageCache().get("assessform")) &&
                String.valueOf(perfworkflowId).equals(this.getView().getPageCache().get("perfworkflow"))){
                // Same form and workflow as at bind time means the save continues without asking,
                // and the parent is told the settings are unchanged.
                this.getView().getParentView().getPageCache().put("isSameSettings", "1");
            }else {
                // The callback id "SaveConfirmAction" must match the check in confirmCallBack,
                // which re-triggers the save once the dialog closes.
                this.getView().showConfirm(ResManager.loadKDString("考核周期的评估表单或流程已调整，对应权限设置将发生变化。是否重新调整权限？",
                    "ExecuteSchemeEditPlugin_0", "opmc-epa-formplugin", new Object[] {}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("SaveConfirmAction", this));
                // This first save is cancelled while the question is open. The save is repeated
                // from confirmCallBack.
                args.setCancel(true);
                this.getView().getParentView().getPageCache().put("isSameSettings", "0");
            }
        }
        }else {
            //获取当前评估表单id
            Long assessformId = getView().getModel().getDataEntity().getLong("assessform.id");
            //获取当前流程id
            Long perfworkflowId = getView().getModel().getDataEntity().getLong("perfworkflow.id");
            //异动时评估表单或者流程未发生改变，则不提示是否重新设置权限
            if (String.valueOf(assessformId).equals(this.getView().getPageCache().get("assessform")) &&
                    String.valueOf(perfworkflowId).equals(this.getView().getPageCache().get("perfworkflow"))){
                this.getView().getParentView().getPageCache().put("isSameSettings", "1");
            }else{
                this.getView().getParentView().getPageCache().put("isSameSettings", "0");
            }
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("save".equals(key)) {
            // Hands the saved record's primary key back to the calling view once the save has
            // completed.
            this.getView().returnDataToParent(getModel().getDataEntity().getPkValue());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = ((Control) beforeF7SelectEvent.getSource()).getKey();
        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        // Every lookup needs the scheme id, so the scheme field set in afterCreateNewData must be
        // present.
        Long schemeId = scheme.getLong("id");
        switch (fieldKey) {
            // Restricts scopes to this scheme and excludes scopes that other execution records
            // already use for the same time tag. For example, if that tag already has scopes 11
            // and 12, the filter becomes id not in [11, 12].
            case "assessscope":
                DynamicObject timeTag = (DynamicObject) getModel().getValue("timetag");
                QFilter schemeFilter = new QFilter("scheme", "=", schemeId);
                // With no time tag chosen yet, no existing scope is excluded.
                //已存在的被考核范围
                DynamicObject[] scopeList = timeTag == null ? new DynamicObject[0]
                    : EXECUTE_SCHEME_APPLICATION_SERVICE.queryScopeList(new QFilter[] {schemeFilter,
                        new QFilter("timetag", "=", timeTag.getLong("id"))});
                List<Long> scopeIds = Arrays.stream(scopeList).map(obj -> obj.getDynamicObject("assessscope").getLong("id")).collect(Collectors.toList());
                QFilter scopeFilter = new QFilter("id", "not in", scopeIds);
                List<QFilter> filters = Arrays.asList(schemeFilter, scopeFilter);
                beforeF7SelectEvent.getCustomQFilters().addAll(filters);
                break;
            // Limits rule choices to the rule entries of the first assess-scheme record returned
            // for the scheme. When no record is found, ruleIds stays null.
            case "assessrule":
                //查询历史未删除配置
                DynamicObject[] baseInfo = ASSESS_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
                List<Long> ruleIds = null;
                if (!ObjectUtils.isEmpty(baseInfo)) {
                    DynamicObjectCollection rules = baseInfo[0].getDynamicObjectCollection("ruleentryentity");
                    ruleIds = rules.stream().map(obj -> obj.getDynamicObject("ruledatabase").getLong("id")).collect(Collectors.toList());
                }
                QFilter ruleFilter = new QFilter("id", "in", ruleIds);
                beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);
                break;
            case "assessform":
                // Combines the current user's permitted-organization data filter with a condition
                // that activity is empty or 0, and sets the caption of the selection list.
                String caption = ResManager.loadKDString("评估表单", "ExecuteSchemeEditPlugin_1", "opmc-epa-formplugin", new Object[] {});
                String appId = DataValidateServiceHelper.getBizAppId("epa_assessform");
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()),
                    appId, "epa_assessform", "47150e89000000ac");
                QFilter filter = BaseDataServiceHelper.getBaseDataFilter("epa_assessform", result.getHasPermOrgs(), true);
                QFilter qFilter = new QFilter("activity", "is null", null).or(new QFilter("activity", "=", 0));
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
                beforeF7SelectEvent.getCustomQFilters().add(filter);
                beforeF7SelectEvent.getFormShowParameter().setCaption(caption);
                break;
            // Uses the same permission-organization filter and the activityid empty-or-0 condition
            // as assessform. It also requires a shown entry row and a workflow type other than
            // "20".
            case "perfworkflow":
                String appId1 = DataValidateServiceHelper.getBizAppId("epa_perfworkflow");
                HasPermOrgResult result1 = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()),
                    appId1, "epa_perfworkflow", "47150e89000000ac");
                QFilter filter1 = BaseDataServiceHelper.getBaseDataFilter("epa_perfworkflow", result1.getHasPermOrgs(), true);
                QFilter qFilter1 = new QFilter("activityid", "is null", null).or(new QFilter("activityid", "=", 0));
                beforeF7SelectEvent.getCustomQFilters().add(filter1);
                beforeF7SelectEvent.getCustomQFilters().add(qFilter1);
                QFilter evalFilter = getFilter(getModel().getDataEntity());
                evalFilter.and(new QFilter("entryentity.isshow", "=", "1"));
                evalFilter.and(new QFilter("epaworkflowtype", "!=", "20"));
                beforeF7SelectEvent.getCustomQFilters().add(evalFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the condition that at least one entry row has isshow "1". The perfworkflow lookup
     * extends it with further conditions.
     */
    private QFilter getFilter(DynamicObject data) {
        //目前仅验证评估环节是否开启
        QFilter ruleFilter = new QFilter("entryentity.isshow", "=", "1");
        return ruleFilter;
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Either answer is stored in the parent's isToPermission ("0" for Cancel, "1" otherwise).
        // Setting againClick to "1" before re-invoking save makes beforeDoOperation skip the
        // prompt, so the save goes ahead even when the user picks Cancel.
        if ("SaveConfirmAction".equals(event.getCallBackId())) {
            if (MessageBoxResult.Cancel.equals(event.getResult())) {
                this.getView().getParentView().getPageCache().put("isToPermission", "0");
            } else {
                this.getView().getParentView().getPageCache().put("isToPermission", "1");
            }
            this.getView().getPageCache().put("againClick", "1");
            this.getView().invokeOperation("save");
        }
    }
}
