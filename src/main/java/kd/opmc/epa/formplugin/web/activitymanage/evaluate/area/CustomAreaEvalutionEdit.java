package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * @Description 自定义评价区域
 **/
public class CustomAreaEvalutionEdit extends HRDataBaseEdit {
    /**
     * 应用服务
     */
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService
            .getInstance();
    /**
     * Application service used by every method here that loads the area configuration record by
     * primary key.
     */
    private final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService.getInstance();
    private static final Log LOGGER = LogFactory.getLog(CustomAreaEvalutionEdit.class);
    /**
     * Custom param keys copied into model fields of the same name when new data is created; params
     * that are absent (null) are skipped, so those fields keep their defaults.
     */
    private static final String[] AREA_INIT_FIELDS = {"areaconf", "actevalobj", "assessyear", "assessperiod",
            "activity", "perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc"};
    /**
     * All ten area field keys. In view status every one of them is disabled, and any key missing
     * from the configuration is hidden.
     */
    private static final String[] CUSTOM_AREA_ALL_FIELDS = {"customfield1", "customfield2", "customfield3",
            "customfield5", "customfield6", "customfield7", "customfield8", "customfield4", "customfield9",
            "customfield10"};
    /**
     * The seven multilingual text fields: these are length-checked in propertyChanged and copied
     * between records as locale strings.
     */
    private static final String[] CUSTOM_AREA_FIELDS = {"customfield1", "customfield2", "customfield3",
            "customfield5", "customfield6", "customfield7", "customfield8"};
    /**
     * The three attachment fields, whose values are moved between records as arrays of attachment
     * ids.
     */
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS = {"customfield4", "customfield9", "customfield10"};
    /**
     * Per-language length limit for the text fields. The tip message in propertyChanged hard-codes
     * the same number, so both must change together.
     */
    private static final int CUSTOM_FIELD_MAX_LENGTH = 1000;

    @Override
    public void initialize() {
        super.initialize();
        // The area configuration id comes from the show parameter and is assumed to be a Long.
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        if (conf != null) {
            String areaName = conf.getString("areacustname");
            // The area name is cached under "areaCustomerName". afterBindData and
            // initIndicatorForm write the same key again.
            this.getView().getPageCache().put("areaCustomerName", areaName);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // At this stage the show parameter is read from the event source instead of from the view.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        if (conf != null) {
            // The dynamic field metadata is drawn only when the configuration record exists;
            // otherwise the form keeps its static layout.
            EvaluteDrawEntryEntityUtils.drawCustomField(args, conf);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 标记数据绑定中
        ObjEvaluationUtils.cacheBindingData(this.getView(), true);
        // Each flow context value (node, role, task, process, activity and so on) passed by the
        // opener becomes a model value before the prefill step, which reads the task id.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        for (String initField : AREA_INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                this.getModel().setValue(initField, fieldValue);
            }
        }
        // Prefills the fields from the previous role's record for the same configuration, and
        // disables every field in view status.
        initIndicatorFormData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 标记数据绑定中
        ObjEvaluationUtils.cacheBindingData(this.getView(), true);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The try/finally clears the binding flag even when a step fails; the exception is logged
        // and then rethrown unchanged.
        try {
            super.afterBindData(e);
            Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
            DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
            if (conf != null) {
                String areaName = conf.getString("areacustname");
                this.getView().getPageCache().put("areaCustomerName", areaName);
            }
            // 设置标题和提示
            if (conf != null) {
                // Title and hover tip depend only on the configuration, so they are set before any
                // field values are loaded.
                setTitleAndTips(conf);
            }
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // Order matters: captions, permissions and hidden fields are set up first, and only
            // then are the saved values filled in. The "page_load_finished_key" flag is raised
            // after both steps.
            initIndicatorForm(parameter);
            this.showIndicatorExistData();
            this.getView().getPageCache().put("page_load_finished_key", "true");
            // The panel starts expanded, so the expand icon is hidden; the click handler toggles
            // it afterwards.
            this.getView().setVisible(Boolean.FALSE, "expandvector");
        } catch (Exception exception) {
            LOGGER.error(exception.getMessage(), exception);
            throw exception;
        } finally {
            // Ends the binding phase started in beforeBindData or afterCreateNewData.
            ObjEvaluationUtils.cacheBindingData(this.getView(), false);
        }

    }

    /**
     * 设置标题和提示
     */
    public void setTitleAndTips(DynamicObject conf) {
        // The label "areatitle" shows the configured area name.
        Label titleLable = this.getView().getControl("areatitle");
        String areCustName = conf.getString("areacustname");
        titleLable.setText(areCustName);
        // A tip is added only when the configuration description is not blank. Its text is the
        // localized prefix loaded from ResManager followed by the description.
        boolean isShowTips = false;
        String description = conf.getString("description");
        StringBuilder tipsBuilder = new StringBuilder();
        if (!HRStringUtils.isBlank(description)) {
            isShowTips = true;
            String descTit = ResManager.loadKDString("描述：", "CustomAreaEvalutionEdit_0", "opmc-epa-formplugin");
            tipsBuilder.append(descTit).append(description);
        }
        // The title is cached so that the click on "conentpanel" can pass it to
        // IndicatorDetailUtils.showEmptyap.
        this.getView().getPageCache().put("customAreaTitleCacheKey", areCustName);
        if (isShowTips) {
            Tips tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(tipsBuilder.toString()));
            tips.setIconClassName("kdfont kdfont-guanlianxinxi");
            tips.setPlace("right");
            titleLable.addTips(tips);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        List<String> validateFieldsList = Arrays.asList(CUSTOM_AREA_FIELDS);
        // Length checking applies only to the configured text fields backed by a multilingual
        // property; attachment fields go to the other branch.
        if (validateFieldsList.contains(name) && e.getProperty() instanceof MuliLangTextProp) {
            LocaleDynamicObjectCollection newcols = (LocaleDynamicObjectCollection) changeData.getNewValue();
            LocaleDynamicObjectCollection oldcols = (LocaleDynamicObjectCollection) changeData.getOldValue();
            DynamicObjectType newDt = newcols.getDynamicObjectType();
            DynamicObjectType oldDt = oldcols.getDynamicObjectType();
            // Walks each language row of the new value and pairs it with the old row at the same
            // index. If the old value has fewer rows, the fallback is an empty string: for
            // example, with two new rows, one old row and an overlong second row, the field is
            // reset to "".
            for (int i = 0; i < newcols.size(); i++) {
                DynamicObject newObj = newcols.get(i);
                String newVal = (String) newDt.getProperty(e.getProperty().getName()).getValue(newObj);
                // The limit is inclusive: a value of exactly 1000 characters passes, while 1001
                // reverts the field.
                if (newVal.length() > CUSTOM_FIELD_MAX_LENGTH) {
                    String oldVal = "";
                    if (i < oldcols.size()) {
                        DynamicObject oldObj = oldcols.get(i);
                        oldVal = (String) oldDt.getProperty(e.getProperty().getName()).getValue(oldObj);
                    }
                    // Writing the old text back as a LocaleString replaces the field value and
                    // raises another change with the shorter value, which then passes this check.
                    // A notification names the field key.
                    this.getView().getModel().setValue(name, new LocaleString(oldVal));
                    this.getView().showTipNotification(ResManager.loadKDString("{0}长度需小于等于1000。", "CustomAreaEvalutionEdit_1",
                                    "opmc-epa-formplugin", name));
                }
            }
        } else if (Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS).contains(name)) {
            MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
            MulBasedataDynamicObjectCollection oldValue = (MulBasedataDynamicObjectCollection) changeData.getOldValue();
            // Only removals go on to the linked deletion: for example, going from three
            // attachments to two triggers it, while adding one does not.
            if(newValue.size() < oldValue.size()){
                delPostNodeAttachments(name, newValue, oldValue);
            }
        }
    }

    /**
     * 回退过的任务中删除附件时，联动删除后续节点自定义区域中的同一附件
     */
    private void delPostNodeAttachments(String name, MulBasedataDynamicObjectCollection newValue, MulBasedataDynamicObjectCollection oldValue) {
        // The flow task id from the show parameter is used to ask whether a rollback has ever been
        // applied to this task.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        // Outside rolled-back tasks, a removal affects only the current record.
        boolean isRollBack = APP_SERVICE.judgeTaskIsExitTargetFlowOp(taskId, FLowOpEnum.ROLLBACK);
        if(!isRollBack){
            return;
        }
        // Builds the set difference of attachment uids, old minus new. Each uid still present in
        // the new value removes one matching entry, leaving the uids that were deleted.
        List<String> delUidList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : oldValue) {
            DynamicObject basedataInfo = dynamicObject.getDynamicObject("fbasedataId");
            delUidList.add(basedataInfo.getString("uid"));
        }
        for (DynamicObject dynamicObject : newValue) {
            DynamicObject basedataInfo = dynamicObject.getDynamicObject("fbasedataId");
            String uid = basedataInfo.getString("uid");
            delUidList.remove(uid);
        }
        // The attachment control's table name identifies where the attachment links are stored,
        // and is passed to the removal call below.
        AttachmentEdit control = (AttachmentEdit) this.getControl(name);
        String tableName = control.getTableName();
        List<Long> areaIdList = new ArrayList<>(10);
        // 查询当前节点之后各节点的自定义区域记录
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long flowruproc = (Long) customParams.get("flowruproc");
        Long flowrunode = (Long) customParams.get("flowrunode");
        // The position ("index") of the current node within the flow process is the cutoff for
        // "later" nodes.
        DynamicObject curNodeInfo = BusinessDataServiceHelper.loadSingle(flowrunode,
                "pbs_flowrunode", "id,index");
        int curIndex = curNodeInfo.getInt("index");
        List<Long> flowRuNodeIdList = new ArrayList<>(4);
        // Selects the nodes of the same process whose index is higher than the current one; for
        // example, current index 2 picks nodes 3, 4 and so on.
        DynamicObject[] flowRuNodeColl = BusinessDataServiceHelper.load("pbs_flowrunode",
                "id", new QFilter[]{QFilter.of("flowruproc = ? and index > ?", flowruproc, curIndex)});
        for(DynamicObject dynamicObject : flowRuNodeColl){
            flowRuNodeIdList.add(dynamicObject.getLong("id"));
        }

        // Loads the custom area records that belong to those later nodes in the same process.
        DynamicObject[] customAreaColl = BusinessDataServiceHelper.load("epa_objcustomareains",
                "id", new QFilter[]{QFilter.of("flowruproc = ?", flowruproc), new QFilter("flowrunode", "in", flowRuNodeIdList)});
        for(DynamicObject dynamicObject : customAreaColl){
            long areaId = dynamicObject.getLong("id");
            areaIdList.add(areaId);
        }
        // Only the first removed uid is deleted downstream, which matches a single attachment
        // removed per change event.
        String uid = delUidList.get(0);
        // Removes that uid from each later record; when no later records exist, the loop does
        // nothing.
        for (Long billPkId : areaIdList) {
            Map<String, Object> attachments = new HashMap<>(2);
            attachments.put("uid", uid);
            attachments.put("billPkId",billPkId);
            AttachmentFieldServiceHelper.removeAttachments("epa_objcustomareains", tableName, attachments);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only "save" and "submitvalid" need follow-up here; every other operation key is ignored.
        switch (operateKey) {
            case "save":
                saveUpdateCustomArea();
                OperationResult operationResult = args.getOperationResult();
                // A successful save suppresses the default success message.
                if (operationResult != null && operationResult.isSuccess()) {
                    operationResult.setShowMessage(false);
                }
                // The parent form's "issaving" flag is reset as the string "false" and its view
                // refreshed, whatever the save result.
                this.getView().getParentView().getModel().setValue("issaving", "false");
                this.getView().getParentView().updateView("issaving");
                break;
            // For "submitvalid", the operation result carries the outcome of the mandatory-field
            // check.
            case "submitvalid":
                //校验必填字段
                validCustomAreaMustInputField(args);
                break;
            default:
                break;
        }
    }

    /**
     * 保存自定义评价区域
     */
    private void saveUpdateCustomArea() {
        // Requests the full data entity of the form model and hands it to the application service
        // to persist.
        DynamicObject custObj = this.getModel().getDataEntity(true);
        APP_SERVICE.saveUpdateCustomArea(custObj);
    }

    /**
     * 设置自定义区域的申报配置
     */
    private void initIndicatorForm(FormShowParameter parameter) {
        Long confId = (Long) parameter.getCustomParam("confid");
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        // The permission map is keyed by field number, and each value is a map of Boolean flags:
        // fielddisplayitem, fieldmustinputitem and fieldmodifyitem.
        Map<String, Object> custAreaPermMap = APP_SERVICE.queryCustomAreaPerm(taskId, confId);
        List<String> confFiledsList = new ArrayList<>(10);
        List<String> mustInputFieldList = new ArrayList<>(10);
        if (conf != null) {
            String areaName = conf.getString("areacustname");
            this.getView().getPageCache().put("areaCustomerName", areaName);
            DynamicObjectCollection confFieldCols = conf.getDynamicObjectCollection("entryentity");
            // Each configuration entry names one area field by "areafield.number", which is also
            // the control key on this form.
            for (int i = 0; i < confFieldCols.size(); i++) {
                DynamicObject fieldObj = confFieldCols.get(i);
                OrmLocaleValue fieldCustomLocaleName = (OrmLocaleValue) fieldObj.get("fieldcustname");
                fieldObj.getString("fieldtype");
                String fieldNum = fieldObj.getString("areafield.number");
                String fieldName = fieldObj.getString("areafield.name");
                FieldEdit fieldAp = this.getView().getControl(fieldNum);
                // 有自定义字段名称时优先使用
                if (fieldCustomLocaleName != null) {
                    // A custom field name, when present, overrides the field's own name as
                    // caption.
                    fieldAp.setCaption(new LocaleString(fieldCustomLocaleName.getLocaleValue()));
                } else {
                    fieldAp.setCaption(new LocaleString(fieldName));
                }
                // 判断权限
                Map<String, Boolean> fieldMap = (Map<String, Boolean>) custAreaPermMap.get(fieldNum);
                // Fields without a permission entry keep their default state but still count as
                // configured, so they stay visible.
                if (fieldMap != null) {
                    Boolean fielddisplayitem = fieldMap.get("fielddisplayitem");
                    Boolean fieldmustinputitem = fieldMap.get("fieldmustinputitem");
                    Boolean fieldmodifyitem = fieldMap.get("fieldmodifyitem");
                    // Editability is applied only outside view status; in view status
                    // initIndicatorFormData has already disabled all area fields.
                    if (parameter.getStatus() != OperationStatus.VIEW) {
                        this.getView().setEnable(fieldmodifyitem, fieldNum);
                    }
                    this.getView().setVisible(fielddisplayitem, fieldNum);
                    // 设置必填项
                    FieldEdit fieldEdit = this.getControl(fieldNum);
                    fieldEdit.setMustInput(fieldmustinputitem);
                    // Mandatory fields are collected so that the parent multi-object page can
                    // check them.
                    if (fieldmustinputitem) {
                        mustInputFieldList.add(fieldNum);
                    }
                }
                confFiledsList.add(fieldNum);
            }
            // Every area field missing from the configuration is hidden; for example, configuring
            // only customfield1 and customfield4 hides the other eight.
            List<String> notConfFiledsList = Arrays.asList(CUSTOM_AREA_ALL_FIELDS).stream()
                    .filter(element -> !confFiledsList.contains(element)).collect(Collectors.toList());
            if (!notConfFiledsList.isEmpty()) {
                String[] hideFields = notConfFiledsList.toArray(new String[notConfFiledsList.size()]);
                this.getView().setVisible(Boolean.FALSE, hideFields);
            }
            if (mustInputFieldList.size() > 0) {
                // The mandatory list is cached only when it is not empty.
                this.cacheMustInputFields(mustInputFieldList, conf);
            }

        }
    }

    /**
     * 将必填字段缓存到多对象评价父页面
     */
    private void cacheMustInputFields(List<String> mustInputFieldList, DynamicObject conf) {
        // The cache target is the grandparent view, which is the multi-object evaluation page when
        // this area is embedded there.
        IFormView parentsView = this.getView().getParentView().getParentView();
        if (parentsView != null) {
            String entityId = parentsView.getEntityId();
            // Stores the mandatory field keys as a JSON array under "CUSTAREAMUST_" plus the
            // configuration id. Any other grandparent receives nothing.
            if (HRStringUtils.equals(entityId, "epa_actevalobj_eval_multi")) {
                String confId = String.valueOf(conf.getPkValue());
                parentsView.getPageCache().put("CUSTAREAMUST_" + confId, JSON.toJSONString(mustInputFieldList));
            }
        }
    }

    /**
     * 显示本任务已有的自定义区域数据，必要时使用上一角色任务的数据
     */
    private void showIndicatorExistData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taskId = (Long) parameter.getCustomParam("flowrutask");
        // The task's "isrollbacked" flag decides whether newer data from the previous role may
        // replace this task's own values.
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        boolean isrollbacked = taskObj.getBoolean("isrollbacked");
        Long confId = (Long) parameter.getCustomParam("confid");
        if (taskId != null) {
            DynamicObject indicatorDy = APP_SERVICE.queryCustomAreaEvalRecordByConfId(taskId, confId);
            // Nothing is loaded when this task has no record for the configuration.
            if (!ObjectUtils.isEmpty(indicatorDy)) {
                Map<String, List<Long>> preAttachmentMap = new HashMap<>(16);
                Map<String, ILocaleString> preCustomInfoMap = new HashMap<>(16);
                // Looks up the previous role's task and its area record for the same
                // configuration; their values are read only under the condition below.
                Long preRoleTaskId = APP_SERVICE.queryPreRoleOfNoCrossLastTask(taskId);
                if (preRoleTaskId != null) {
                    DynamicObject preIndicatorDy = APP_SERVICE.queryCustomAreaEvalRecordByConfId(preRoleTaskId, confId);
                    if (preIndicatorDy != null) {
                        // Example: the current record was modified before the previous one and the
                        // task is not rolled back, so the previous record's text and attachment
                        // ids are gathered. If either time is null, this task's own data is kept.
                        Date curModifyTime = indicatorDy.getDate("modifytime");
                        Date preModifyTime = preIndicatorDy.getDate("modifytime");
                        // 未退回且上一任务的记录更新时，使用上一任务的数据
                        if (!isrollbacked && curModifyTime != null && preModifyTime != null && curModifyTime.before(preModifyTime)) {
                            // 初始化原记录信息map
                            for (int i = 0; i < CUSTOM_AREA_FIELDS.length; i++) {
                                String fieldKey = CUSTOM_AREA_FIELDS[i];
                                preCustomInfoMap.put(fieldKey, preIndicatorDy.getLocaleString(fieldKey));
                            }
                            // 初始化原记录附件map
                            for (int i = 0; i < CUSTOM_AREA_ATTACHMENT_FIELDS.length; i++) {
                                String fieldKey = CUSTOM_AREA_ATTACHMENT_FIELDS[i];
                                // Attachment fields are reloaded one at a time from the record by
                                // id, reading only the id and that field.
                                QFilter qFilter = new QFilter("id", "=", preIndicatorDy.getLong("id"));
                                DynamicObject attachments = BusinessDataServiceHelper.loadSingle("epa_objcustomareains",
                                        "id," + fieldKey, new QFilter[]{qFilter});
                                DynamicObjectCollection sourceAttachcol = (DynamicObjectCollection) attachments.get(fieldKey);
                                List<Long> attchIdList = new ArrayList<>(10);
                                sourceAttachcol.forEach(attach -> {
                                    DynamicObject attachObj = attach.getDynamicObject("fbasedataId");
                                    if (attachObj != null) {
                                        attchIdList.add(attachObj.getLong("id"));
                                    }
                                });
                                preAttachmentMap.put(fieldKey, attchIdList);
                            }
                        }
                    }
                }
                    // A text field takes the previous record's value only when the map holds a
                    // non-null entry for it; with an empty map, this task's own values are shown.
                    for (int i = 0; i < CUSTOM_AREA_FIELDS.length; i++) {
                        String fieldKey = CUSTOM_AREA_FIELDS[i];
                        ILocaleString customAreaInfo = indicatorDy.getLocaleString(fieldKey);
                        if (preCustomInfoMap.get(fieldKey) != null) {
                            customAreaInfo = preCustomInfoMap.get(fieldKey);
                        }
                        this.getView().getModel().setValue(fieldKey, customAreaInfo);
                    }
                    for (int i = 0; i < CUSTOM_AREA_ATTACHMENT_FIELDS.length; i++) {
                        String fieldKey = CUSTOM_AREA_ATTACHMENT_FIELDS[i];
                        List<Long> attchIdSet = new ArrayList<>();
                        QFilter qFilter = new QFilter("id", "=", indicatorDy.getLong("id"));
                        DynamicObject attachments = BusinessDataServiceHelper.loadSingle("epa_objcustomareains",
                                "id," + fieldKey, new QFilter[]{qFilter});
                        DynamicObjectCollection sourceAttachcol = (DynamicObjectCollection) attachments.get(fieldKey);
                        sourceAttachcol.forEach(attach -> {
                            DynamicObject attachObj = attach.getDynamicObject("fbasedataId");
                            if (attachObj != null) {
                                attchIdSet.add(attachObj.getLong("id"));
                            }
                        });
                        // In a rolled-back task the task's own attachments always stay. Otherwise
                        // a non-empty previous list replaces them, and an empty previous list
                        // keeps them.
                        if (!isrollbacked) {
                            List<Long> preAttachmentList = preAttachmentMap.get(fieldKey);
                            if (!CollectionUtils.isEmpty(preAttachmentList)) {
                                attchIdSet.clear();
                                attchIdSet.addAll(preAttachmentList);
                            }
                        }
                        // Attachment fields are set from an array of attachment ids and then
                        // refreshed so that the control shows them.
                        this.getView().getModel().setValue(fieldKey, attchIdSet.toArray());
                        this.getView().updateView(fieldKey);
                    }
                }
            }
    }

    /**
     * 自定义区域详情数据填充
     */
    private void initIndicatorFormData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        Long confId = (Long) parameter.getCustomParam("confid");
        OperationStatus status = parameter.getStatus();
        // In view status all ten area fields are disabled, including hidden ones.
        if (status == OperationStatus.VIEW) {
            this.getView().setEnable(Boolean.FALSE, CUSTOM_AREA_ALL_FIELDS);
        }
        // New data is prefilled entirely from the previous role's record; when there is no
        // previous task or record, the fields stay empty.
        Long preRoleTaskId = APP_SERVICE.queryPreRoleOfNoCrossLastTask(taskId);
        if (preRoleTaskId != null) {
            DynamicObject indicatorDy = APP_SERVICE.queryCustomAreaEvalRecordByConfId(preRoleTaskId, confId);
            if (!ObjectUtils.isEmpty(indicatorDy)) {
                for (int i = 0; i < CUSTOM_AREA_FIELDS.length; i++) {
                    String fieldKey = CUSTOM_AREA_FIELDS[i];
                    this.getView().getModel().setValue(fieldKey, indicatorDy.getLocaleString(fieldKey));
                }
                for (int i = 0; i < CUSTOM_AREA_ATTACHMENT_FIELDS.length; i++) {
                    String fieldKey = CUSTOM_AREA_ATTACHMENT_FIELDS[i];
                    QFilter qFilter = new QFilter("id", "=", indicatorDy.getLong("id"));
                    DynamicObject attachments = BusinessDataServiceHelper.loadSingle("epa_objcustomareains",
                            "id," + fieldKey, new QFilter[]{qFilter});
                    DynamicObjectCollection sourceAttachcol = (DynamicObjectCollection) attachments.get(fieldKey);
                    List<Long> attchIdSet = new ArrayList<>();
                    sourceAttachcol.forEach(attach -> {
                        DynamicObject attachObj = attach.getDynamicObject("fbasedataId");
                        if (attachObj != null) {
                            attchIdSet.add(attachObj.getLong("id"));
                        }
                    });
                    // The same id-array pattern as in showIndicatorExistData is used to fill each
                    // attachment field.
                    this.getView().getModel().setValue(fieldKey, attchIdSet.toArray());
                    this.getView().updateView(fieldKey);
                }
            }
        }
    }

    /**
     * 自定义区域保存提交时，校验申报信息中的必填字段是否必录
     */
    private void validCustomAreaMustInputField(AfterDoOperationEventArgs args) {
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        String areaName = conf.getString("areacustname");
        DynamicObjectCollection confFieldCols = conf.getDynamicObjectCollection("entryentity");
        // Maps field number to display name, using the custom name when it is non-null and the
        // field name otherwise. Collectors.toMap throws if two entries share a field number.
        Map<String, String> fieldNameMap = confFieldCols.stream().collect(
                Collectors.toMap(x -> x.getString("areafield.number"), y -> y.getString("fieldcustname") != null
                        ? y.getString("fieldcustname") : y.getString("areafield.name")));
        OperationResult operationResult = args.getOperationResult();
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        Map<String, Object> custAreaPermMap = APP_SERVICE.queryCustomAreaPerm(taskId, confId);
        List<OperateErrorInfo> errorInfoList = new ArrayList<>();
        // Messages are numbered in order, for example "1." and "2." when two mandatory fields are
        // empty.
        int errIndex = 1;
        for (int i = 0; i < confFieldCols.size(); i++) {
            DynamicObject fieldObj = confFieldCols.get(i);
            String fieldNum = fieldObj.getString("areafield.number");
            Object value = this.getModel().getValue(fieldNum);
            Map<String, Boolean> fieldMap = (Map<String, Boolean>) custAreaPermMap.get(fieldNum);
            if (fieldMap != null) {
                Boolean fieldmustinputitem = fieldMap.get("fieldmustinputitem");
                if (fieldmustinputitem) {
                    // An empty value produces the "not filled" warning. A present but empty
                    // attachment collection produces the "not uploaded" warning instead.
                    if (HRObjectUtils.isEmpty(value)) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Warning);
                        operateErrorInfo.setMessage(ResManager.loadKDString("{0}. {1}存在评价项未填写。",
                                "CustomAreaEvalutionEdit_2", "opmc-epa-formplugin", errIndex++, fieldNameMap.get(fieldNum)));
                        errorInfoList.add(operateErrorInfo);
                    } else {
                        if (value instanceof MulBasedataDynamicObjectCollection && ((MulBasedataDynamicObjectCollection) value).isEmpty()) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setLevel(ErrorLevel.Warning);
                            operateErrorInfo.setMessage(ResManager.loadKDString("{0}. {1}存在附件项未上传。",
                                    "CustomAreaEvalutionEdit_3", "opmc-epa-formplugin", errIndex++, fieldNameMap.get(fieldNum)));
                            errorInfoList.add(operateErrorInfo);
                        }
                    }
                }
            }
        }
        // The result message is the area name, success is true only when no warnings were
        // collected, and the warnings are attached for the caller to show.
        operationResult.setMessage(areaName);
        operationResult.setSuccess(ObjectUtils.isEmpty(errorInfoList));
        operationResult.setAllErrorInfo(errorInfoList);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The content panel and the two toggle icons are the only controls that raise click events
        // here.
        addClickListeners("conentpanel");
        addClickListeners("collapsevector", "expandvector");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "conentpanel":
                IFormView view = this.getView();
                // Clicking the content panel calls IndicatorDetailUtils.showEmptyap with the cache
                // key under which setTitleAndTips stored the area title.
                IndicatorDetailUtils.showEmptyap(view, "customAreaTitleCacheKey");
                break;
            case "collapsevector":
                // Collapsing hides the panel and the collapse icon and shows the expand icon;
                // expanding reverses this.
                this.getView().setVisible(Boolean.FALSE, "custompanelap", "collapsevector");
                this.getView().setVisible(Boolean.TRUE, "expandvector");
                break;
            case "expandvector":
                this.getView().setVisible(Boolean.TRUE, "custompanelap", "collapsevector");
                this.getView().setVisible(Boolean.FALSE, "expandvector");
                break;
            default:
                break;
        }
    }
}
