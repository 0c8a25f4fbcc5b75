/*
 * Drives an edit form for one key-action indicator row of an attachment area, using the area
 * configuration named by the "confid" show parameter. loadCustomControlMetas draws the configured
 * fields, and afterBindData sets the title and stores the required field keys in the page cache.
 * afterCreateNewData seeds new records. On "save", beforeDoOperation checks permission, group
 * state, required fields and name uniqueness, cancelling on the first failure. afterDoOperation
 * then writes the row into the parent's area entries, using the "addflag" that beforeDoOperation
 * left in the page cache, so the two must run in that order.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 附件区域指标新增/编辑
 */
public class AttachAreaIndicatorEdit extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(AttachAreaIndicatorEdit.class);

    /**
     * Singletons fetched once per plugin instance: service loads the attach configuration, and
     * indicatorService checks group state and names and writes the parent's area entries.
     */
    private final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();
    private final IndicatorGroupApplicationService indicatorService = IndicatorGroupApplicationService.getInstance();
    private final ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    /**
     * Page cache key under which afterBindData stores the comma-joined required field keys that
     * beforeDoOperation reads back on save.
     */
    private static final String MUST_INPUT = "mustinput";

    // 单行文本字段
    private static final String[] TEXTS = {"keyacttype","keyactnumber","milestone","perfindctr"};

    // 多行文本字段
    private static final String[] MULLINE_TEXTS = {"keyactname","yardstick","remarks","customfield"};


    /**
     * Builds the dynamic field controls before the form is rendered, from the configuration and an
     * optional list of field dtos passed by the caller.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);

        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // The cast requires the caller to pass confid as a Long; any other type throws
        // ClassCastException here and again in afterBindData.
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryAttachConfigByPk(confId);

        // 绘制自定义字段
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = (List<ContentFieldEntryEvaDto>) formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        // Without dtos, the fields listed in ATTACH_IGNORE_FIELD are left out of the drawing. With
        // dtos, an empty ignore array is passed, so every configured field is drawn with the
        // attach area pk and the dtos.
        if (ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
            DrawAreaUtils.drawIndicatorField(args, conf, AssessTableConfConstants.ATTACH_IGNORE_FIELD);
        } else {
            DrawAreaUtils.drawIndicatorField(args, conf, new String[0], AssessRuleConstants.ATTACH_AREA_PK, fieldEntryEvaDtos);
        }
    }

    /**
     * Linear scan of ignores that returns true on the first exact match. A null or empty fieldKey
     * always returns false, so it is never treated as ignored.
     */
    private boolean isInIgnore(String[] ignores, String fieldKey) {
        for (String str : ignores) {
            if (!HRStringUtils.isEmpty(fieldKey)
                    && HRStringUtils.equals(str, fieldKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the same configuration as loadCustomControlMetas to set the title and to work out
     * which drawn fields must be filled.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryAttachConfigByPk(confId);

        // 设置标题
        setTitleText(formShowParameter.getStatus(), conf);

        // Each configuration row references an area field whose ismustinput flag marks it as
        // required.
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");

        // A set, so two rows pointing at the same field key yield one entry; HashSet iteration
        // gives no fixed order in the cached string.
        Set<String> mustInputs = new HashSet<>(16);

        for (DynamicObject fieldInfo : entryEntity) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AttachAreaIndicatorEdit.afterBindData areaField :{}", areaField);
            if (areaField.getBoolean("ismustinput")) {
                // The key is read through the row's reference path, so it is the referenced
                // field's number.
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("AttachAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}",
                        fieldKey, AssessTableConfConstants.ATTACH_IGNORE_FIELD);
                // Ignored fields are never made required, even when their configuration says so.
                if (!isInIgnore(AssessTableConfConstants.ATTACH_IGNORE_FIELD, fieldKey)) {
                    mustInputs.add(fieldKey);
                }
            }
        }

        // Joins the keys with commas: {"milestone","remarks"} builds "milestone,remarks," and the
        // trim below yields "milestone,remarks"; an empty set stores "".
        StringBuffer mustInputsb = new StringBuffer();
        for( String must : mustInputs) {
            mustInputsb.append(must).append(",");
        }
        String mustInputstr = mustInputsb.length() > 0 ? mustInputsb.substring(0,mustInputsb.length()-1) : ""; //去除逗号
        // Kept in the page cache because the save check runs in a later request than this binding
        // step.
        this.getPageCache().put(MUST_INPUT, mustInputstr);
        LOG.info("AttachAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);
    }

    /**
     * Picks a localized template by form status and fills {0} with the area's custom name; any
     * other status leaves the text "", which blanks the label.
     */
    private void setTitleText(OperationStatus status, DynamicObject conf) {
        String text = "";
        switch (status) {
            case ADDNEW:
                text = ResManager.loadKDString("添加{0}指标", "AttachAreaIndicatorEdit_0", "opmc-epa-formplugin", conf.getString("areacustname"));
                break;
            case EDIT:
                text = ResManager.loadKDString("编辑{0}指标", "AttachAreaIndicatorEdit_1", "opmc-epa-formplugin", conf.getString("areacustname"));
                break;
            case VIEW:
                text = ResManager.loadKDString("查看{0}指标", "AttachAreaIndicatorEdit_2", "opmc-epa-formplugin", conf.getString("areacustname"));
                break;
            default:break;
        }
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(text);
    }

    /**
     * Only for ADDNEW: links the record to the instance passed by the caller and places it after
     * the existing rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        if (status != OperationStatus.ADDNEW) {
            return;
        }

        Long instanceId = (Long) parameter.getCustomParam("instanceid");
        this.getModel().setValue("instanceid", instanceId);
        // The caller's count of existing rows; absent means 0. For example, 3 existing rows gives
        // entryseq 4, and none gives 1.
        Integer indReqSize = null == parameter.getCustomParam("indReqSize") ? 0 : (Integer) parameter.getCustomParam("indReqSize");
        this.getModel().setValue("entryseq", indReqSize +1);
    }

    /**
     * A right already granted through the show parameter short-circuits to true. Otherwise the
     * fixed permission ids are checked, and a denial also shows an error notification before
     * returning false.
     */
    protected boolean checkActivityPermission(){
        boolean hasRight = this.getView().getFormShowParameter().isHasRight();
        if (hasRight){
            return hasRight;
        }
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无考核活动的执行过程管理权限","AttachAreaIndicatorEdit_3","opmc-epa-formplugin"));
        }
        return isPass;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Runs for every operation, not only save: an id of 0 means the record has not been stored
        // yet, and afterDoOperation reads this flag to choose between add and update.
        long id = this.getModel().getDataEntity().getLong("id");
        if (id == 0L) {
            this.getPageCache().put("addflag","true");
        } else {
            this.getPageCache().put("addflag","false");
        }

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // All checks below apply only to save; each failure shows a notification, cancels the
        // operation and returns, so only the first problem is reported.
        if(HRStringUtils.equals("save", operateKey)) {
            if (!checkActivityPermission()) {
                args.setCancel(true);
                return;
            }
            Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
            if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不可编辑指标。",
                        "AttachAreaIndicatorEdit_4","opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }

            // 必输项校验
            IFormView objGenInstView = this.getView().getParentView();
            // The form must be opened from a parent view; its entity supplies the parent id for
            // the name checks.
            DynamicObject pDataEntity = objGenInstView.getModel().getDataEntity(true);
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            Long cId = dataEntity.getLong("id");
            // 从缓存中取出必填项
            String mustInputstr = this.getPageCache().get(MUST_INPUT);
            // 拼接字符串转化为数组
            String[] mustInputs = mustInputstr.split(",");
            for (String fieldKey : mustInputs) {
                if (HRStringUtils.isEmpty(fieldKey)) {
                    continue;
                }
                // A value counts as missing when it is null, an OrmLocaleValue with every locale
                // text empty, or an empty String; other non-null types always pass.
                Object value = dataEntity.get(fieldKey);
                LOG.info("AttachAreaIndicatorEdit.beforeDoOperation: fieldKey: {},value: {}", fieldKey, value);
                if (value == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。","AttachAreaIndicatorEdit_5","opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // For multilingual fields, one filled language is enough to pass.
                if (value instanceof OrmLocaleValue) {
                    OrmLocaleValue ormLocaleValue = (OrmLocaleValue) value;
                    boolean isEmpty = true;
                    Collection<String> values = ormLocaleValue.values();
                    for (String ormLocaleValueStr : values) {
                        if (!HRStringUtils.isEmpty(ormLocaleValueStr)) {
                            isEmpty = false;
                            break;
                        }
                    }
                    if (isEmpty) {
                        LOG.info("AttachAreaIndicatorEdit.beforeDoOperation ormLocaleValue is empty, fieldKey:{}", fieldKey);
                        this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。","AttachAreaIndicatorEdit_5","opmc-epa-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                if (value instanceof String) {
                    String valueStr = (String) value;
                    if (HRStringUtils.isEmpty(valueStr)) {
                        LOG.info("AttachAreaIndicatorEdit.beforeDoOperation valueStr is empty, fieldKey:{}", fieldKey);
                        this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。","AttachAreaIndicatorEdit_5","opmc-epa-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
            }

            // Trims the key action name and writes the trimmed text back to the model only when it
            // changed, so "  A " is saved as "A"; a null or empty original becomes "".
            String nameOri =  dataEntity.getString("keyactname");
            // 去前后空格
            String name = "";
            if( !HRStringUtils.isEmpty(nameOri) ){
                name = nameOri.trim();
            }
            if( !name.equals(nameOri) ){
                this.getModel().setValue("keyactname", name);
            }
            // Rejects a name that was non-empty before trimming but is empty after it.
            if( !HRStringUtils.isEmpty(nameOri) && HRStringUtils.isEmpty(name) ){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“关键举措名称”。","AttachAreaIndicatorEdit_6","opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }

            // 校验区域内名称不可重复
            DynamicObject targetEntity = pDataEntity;
            // The assign form compares against entries loaded through the application service by
            // parent id, rather than the parent's in-memory entity.
            if ("epa_attachareaind_assign".equals(this.getView().getFormShowParameter().getFormId())) {
                targetEntity = APP_SERVICE.getObjAttachareaIns(pDataEntity.getLong("id"));
            }
            DynamicObjectCollection entryentity = targetEntity.getDynamicObjectCollection("entryentity");

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // When a current node is given, only rows added at or before that node's index are
            // compared. For example, index 2 keeps rows with addnodeindex 0, 1 and 2 and skips 3;
            // index 0 compares every row.
            String currentNodeStr = (String) formShowParameter.getCustomParam("currentNodeId");
            Long nodeId = 0L;
            Integer index = 0;
            if (!HRStringUtils.isEmpty(currentNodeStr)) {
                nodeId = Long.parseLong(currentNodeStr);
                index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
            }
            DynamicObjectCollection entryentityNew = new DynamicObjectCollection();
            if (index == 0) {
                entryentityNew = entryentity;
            } else {
                for (DynamicObject dynamicObject : entryentity) {
                    if (dynamicObject.getInt("addnodeindex") <= index) {
                        entryentityNew.add(dynamicObject);
                    }
                }
            }

            // A new record (id 0) clashes with any row of the same name. An existing record skips
            // its own row by primary key, so saving it unchanged does not clash with itself.
            for (DynamicObject dynamicObject : entryentityNew) {
                if (cId.equals(0L) ) {
                    if (name.equals(dynamicObject.getString("keyactname"))) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("区域已有“{0}”相同的关键举措名称，不能添加/编辑。","AttachAreaIndicatorEdit_12","opmc-epa-formplugin", name));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    if (!cId.equals((Long)dynamicObject.getPkValue())) {
                        if (name.equals(dynamicObject.getString("keyactname"))) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("区域已有“{0}”相同的关键举措名称，不能添加/编辑。","AttachAreaIndicatorEdit_12","opmc-epa-formplugin", name));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }


            // A final name check across the group's evaluation objects through the service; it is
            // the last step, so there is no return after the cancel.
            long pId = pDataEntity.getLong("id");
            if ( indicatorService.checkNameIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, pId, name) ) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前分组中已有评估对象相同关键举措名称的指标，不能添加/编辑。","AttachAreaIndicatorEdit_8","opmc-epa-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * After a successful save, pushes the saved row into the parent's area entries and hands its
     * key back to the caller.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Success needs a non-empty operation result that reports success; a missing result counts
        // as failure.
        boolean isSuccess = !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess();
        String addflag = this.getPageCache().get("addflag");
        // 保存逻辑处理
        if(isSuccess && "save".equals(operateKey)) {
            // Uses the flag set in beforeDoOperation: a record that had no id before saving is
            // added under the parent id, and any other is updated.
            if ("true".equals(addflag)) {
                long pId = this.getView().getParentView().getModel().getDataEntity().getLong("id");
                indicatorService.addObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, pId, this.getModel().getDataEntity());
            } else {
                indicatorService.updateObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, this.getModel().getDataEntity());
            }
            // Returns the saved row's primary key to the parent view.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

}
