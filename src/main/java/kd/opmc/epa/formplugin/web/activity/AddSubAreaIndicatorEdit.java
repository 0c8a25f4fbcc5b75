/*
 * Edit-form plugin for one add-or-subtract-score indicator of an assessment area. It is opened
 * from a parent view with the custom parameters confid, instanceid, indReqSize and indicatorgroup.
 * While loading, it draws indicator fields from the plus-minus configuration, and on a new record
 * it sets the instance, sequence and evaluation type. After binding, it sets tips, score-bound
 * metadata and the title, and caches the configured must-input field keys in the page cache. On
 * save, beforeDoOperation stores an "addflag" marking new versus existing records, then runs the
 * permission, group, required-field, name and number checks, cancelling on the first failure.
 * afterDoOperation reads that flag to add or update the area entry, then returns the primary key
 * to the parent.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService;
import kd.opmc.epa.formplugin.web.activity.extpoint.impl.AreaIndicatorPermissionServiceImpl;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 增减分指标编辑
 */
public class AddSubAreaIndicatorEdit extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(AddSubAreaIndicatorEdit.class);

    /**
     * Both application services are obtained through their getInstance accessors and shared by
     * every handler below.
     */
    private final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();
    private final IndicatorGroupApplicationService indicatorService = IndicatorGroupApplicationService.getInstance();
    /**
     * Quality fields whose text must be numeric when evaltype is "20"; propertyChanged checks them
     * on change and NumberValidateUtils checks them again on save.
     */
    private final Set<String> validateNumberFiled =
        Sets.newHashSet("qualitytarget", "qualitydare", "qualitybase", "qualityres");

    /**
     * Page cache key for the comma-joined list of required field keys built in afterBindData and
     * read in beforeDoOperation.
     */
    private static final String MUST_INPUT = "mustinput";
    private static final String[] TEXTS = {"indctrname", "indctrnumber", "indctrsource", "unit"};
    private static final String[] BIGTEXTS = {"evaldesc"};
    private static final String[] MULLINE_TEXTS = {"indctrdesc", "evalcriteria", "remarks", "finishdesc",
        "qualitytarget"};


    /**
     * Reads the confid parameter as a Long, loads the plus-minus configuration, and lets
     * DrawAreaUtils add the configured indicator field controls, excluding the keys in
     * ADD_SUB_IGNORE_FIELD.
     */
    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        final FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        final Long confId = (Long) formShowParameter.getCustomParam("confid");
        final DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        DrawAreaUtils.drawIndicatorField(args, conf, AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);

    }

    /**
     * Linear search of the ignore list; a null or empty fieldKey always yields false, so such a
     * key is never treated as ignored. For example, ignores {"a","b"} with "b" gives true.
     */
    private boolean isInIgnore(String[] ignores, String fieldKey) {
        for (String str : ignores) {
            if (!HRStringUtils.isEmpty(fieldKey) && HRStringUtils.equals(str, fieldKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final FormShowParameter parameter = getView().getFormShowParameter();
        final OperationStatus status = parameter.getStatus();
        // Defaults are seeded only when the form opens in ADDNEW status; edit and view keep the
        // stored values.
        if (status != OperationStatus.ADDNEW) {
            return;
        }

        final Long instanceId = (Long) parameter.getCustomParam("instanceid");
        this.getModel().setValue("instanceid", instanceId);

        // A missing indReqSize counts as 0, so entryseq becomes 1; if the parent passes 3,
        // entryseq becomes 4.
        final Integer indReqSize =
            null == parameter.getCustomParam("indReqSize") ? 0 : (Integer) parameter.getCustomParam("indReqSize");
        this.getModel().setValue("entryseq", indReqSize + 1);
        // Evaluation type defaults to "10", under which propertyChanged performs no numeric check.
        this.getModel().setValue("evaltype", "10");
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String name = e.getProperty().getName();

        // Checks only the four quality fields, and only when evaltype is "20" and the new value is
        // non-empty; an invalid value just raises a notification and stays in the model, so the
        // save-time check must reject it again.
        if (validateNumberFiled.contains(name)) {
            final String evalType = (String) this.getModel().getValue("evaltype");
            if (HRStringUtils.equals(evalType, "20")) {

                final String value = (String) this.getModel().getValue(name);
                if (!ObjectUtils.isEmpty(value)) {
                    if (!DrawAreaUtils.validateNumber(value)) {
                        final String displayName = this.getModel().getProperty(name).getDisplayName().getLocaleValue();
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("[{0}]只能输入数字", "AddSubAreaIndicatorEdit_10", "opmc-epa-formplugin", new Object[] {
                                displayName}));

                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTips();
        this.getView().updateControlMetadata("subscoremin", DrawAreaUtils.getSubScoreMap(getView().getFormShowParameter()));
        this.getView().updateControlMetadata("addscoremax", DrawAreaUtils.getAddScoreMap(getView().getFormShowParameter()));
        // Resets the model's changed flag once binding and metadata updates are done, so values
        // set so far are not counted as user edits.
        this.getModel().setDataChanged(false);

        //设置标题
        final FormShowParameter formShowParameter = getView().getFormShowParameter();

        final Long confId = (Long) formShowParameter.getCustomParam("confid");
        // Loads the same configuration as loadCustomControlMetas; it supplies both the title's
        // area name and the required-field list.
        final DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        setTitleText(formShowParameter.getStatus(), conf);

        final DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        final Set<String> mustInputs = new HashSet<>(16);
        // Each configuration entry whose area field is marked ismustinput, and whose key is not
        // ignored, contributes its key; the set drops duplicates.
        for (final DynamicObject fieldInfo : entryEntity) {
            final DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AddSubAreaIndicatorEdit.afterBindData areaField :{}", areaField);
            if (areaField.getBoolean("ismustinput")) {
                final String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("AddSubAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}", fieldKey,
                    AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);
                if (!isInIgnore(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD, fieldKey)) {
                    mustInputs.add(fieldKey);
                }

            }
        }

        // The page cache stores strings, so the set is joined with commas and the trailing comma
        // removed. For example, {"unit","remarks"} gives "unit,remarks" (HashSet order is
        // unspecified), and an empty set gives "".
        final StringBuffer mustInputsb = new StringBuffer();

        for (final String must : mustInputs) {
            mustInputsb.append(must);
            mustInputsb.append(",");
        }
        final String mustInputstr = mustInputsb.length() > 0 ? mustInputsb.substring(0, mustInputsb.length() - 1) : "";
        this.getPageCache().put(MUST_INPUT, mustInputstr);

        LOG.info("AddSubAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);

    }

    /**
     * Chooses the add, edit or view title template by status and fills in the configuration's
     * areacustname; any other status leaves the label text empty.
     */
    private void setTitleText(final OperationStatus status, final DynamicObject conf) {
        String text = "";
        switch (status) {
            case ADDNEW:
                text = ResManager.loadKDString("添加{0}指标", "AddSubAreaIndicatorEdit_1", "opmc-epa-formplugin",
                    new Object[] {conf.getString("areacustname")});
                break;
            case EDIT:
                text = ResManager.loadKDString("编辑{0}指标", "AddSubAreaIndicatorEdit_2", "opmc-epa-formplugin",
                    new Object[] {conf.getString("areacustname")});
                break;
            case VIEW:
                text = ResManager.loadKDString("查看{0}指标", "AddSubAreaIndicatorEdit_3", "opmc-epa-formplugin",
                    new Object[] {conf.getString("areacustname")});
                break;
            default:
                break;
        }
        final Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(text);
    }

    /**
     * Extension plugins registered for skipAreaIndicatorPermission may bypass the check; only the
     * first returned result is consulted, and only a non-null true skips it. Otherwise the fixed
     * permission check runs, and a failure shows a notification and returns false.
     */
    protected boolean checkActivityPermission() {

        final AreaIndicatorPermissionService areaIndicatorPermissionService = new AreaIndicatorPermissionServiceImpl();
        final HRPluginProxy<AreaIndicatorPermissionService> proxy =
            HRPlugInProxyFactory.create(areaIndicatorPermissionService, AreaIndicatorPermissionService.class,
                "kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService#skipAreaIndicatorPermission",
                (PluginFilter) null);

        final List<Boolean> results = proxy.callReplaceIfPresent(validate -> validate.skipAreaIndicatorPermission(getView()));

        if (results != null && !results.isEmpty() && results.get(0) != null && results.get(0)) {
            return true;
        }

        final boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无考核活动的执行过程管理权限", "AddSubAreaIndicatorEdit_4", "opmc-epa-formplugin",
                new Object[] {}));
        }
        return isPass;
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate) args.getSource();
        // An id of 0 means the record has not been saved yet. The flag is stored before the
        // operation runs because afterDoOperation runs after the save, when the id is no longer 0.
        final long id = this.getModel().getDataEntity().getLong("id");

        if (id == 0) {
            this.getPageCache().put("addflag", "true");
        } else {
            this.getPageCache().put("addflag", "false");
        }

        final String operateKey = op.getOperateKey();
        // All validation below applies to the save operation only; other operations pass through
        // after the flag is stored.
        if (HRStringUtils.equals("save", operateKey)) {
            if (!checkActivityPermission()) {
                args.setCancel(true);
                return;
            }

            // Editing is blocked when the service reports that the group's people are already in
            // the formulation process or unified distribution.
            final Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
            if (this.indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不可编辑指标。", "AddSubAreaIndicatorEdit_5", "opmc-epa-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }

            // The form must have a parent view; that view's data entity supplies both the
            // entryentity list used for duplicate names and the id used by the services.
            final IFormView objGenInstView = this.getView().getParentView();
            final DynamicObject pDataEntity = objGenInstView.getModel().getDataEntity(true);
            final DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            final Long cId = dataEntity.getLong("id");
            // 判断必录项
            final String mustInputstr =this.getPageCache().get(MUST_INPUT);
            // When the cache holds no value or an empty string, there are no required fields and
            // the loop is skipped.
            final String[] mustInputs = HRStringUtils.isEmpty(mustInputstr) ? new String[0] : mustInputstr.split(",");
            for (final String fieldKey : mustInputs) {
                final Object value = dataEntity.get(fieldKey);
                LOG.info("AddSubAreaIndicatorEdit.beforeDoOperation: fieldKey: {},value: {}", fieldKey, value);
                // A required value fails when it is null, when it is a multilingual value whose
                // every language text is empty, or when it is an empty string; other value types
                // fail only on null.
                if (value == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "AddSubAreaIndicatorEdit_6", "opmc-epa-formplugin", new Object[] {}));
                    args.setCancel(true);
                    return;
                }
                if(value instanceof OrmLocaleValue){
                    final OrmLocaleValue ormLocaleValue  = (OrmLocaleValue) value ;
                    boolean isEmpty = true ;
                    final Collection<String> values = ormLocaleValue.values();
                    for(final String ormLocaleValueStr : values){
                        if(!HRStringUtils.isEmpty(ormLocaleValueStr)){
                            isEmpty = false ;
                            break;
                        }
                    }
                    if(isEmpty){
                        this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "AddSubAreaIndicatorEdit_6", "opmc-epa-formplugin", new Object[] {}));
                        args.setCancel(true);
                        return;
                    }

                }

                if (value instanceof String) {
                    final String valueStr = (String) value;
                    if (HRStringUtils.isEmpty(valueStr)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "AddSubAreaIndicatorEdit_6", "opmc-epa-formplugin", new Object[] {}));
                        args.setCancel(true);
                        return;
                    }
                }
            }

            // The name is trimmed and written back, so " Sales " is saved as "Sales"; a null or
            // blank name becomes "" and is rejected just below.
            final String nameOri = dataEntity.getString("indctrname");
            String name = "";
            if (!HRStringUtils.isEmpty(nameOri)) {
                name = nameOri.trim();
            }
            if (!name.equals(nameOri)) {
                this.getModel().setValue("indctrname", name);
            }
            if (HRStringUtils.isEmpty(name)) {
                this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "AddSubAreaIndicatorEdit_7", "opmc-epa-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
            // Empty score bounds are stored as 0 rather than left blank.
            if (HRObjectUtils.isEmpty(dataEntity.get("addscoremax"))) {
                this.getModel().setValue("addscoremax", 0);
            }
            if (HRObjectUtils.isEmpty(dataEntity.get("subscoremin"))) {
                this.getModel().setValue("subscoremin", 0);
            }

            // Duplicate-name check against the parent's entries: a new record (cId 0) is compared
            // with every entry, while an existing record skips the entry with its own primary key.
            // For example, editing entry 42 named "Sales" passes unless another entry is also
            // named "Sales".
            final DynamicObjectCollection entryentity = pDataEntity.getDynamicObjectCollection("entryentity");
            for (final DynamicObject dynamicObject : entryentity) {
                if (cId.equals(0L)) {
                    if (name.equals(dynamicObject.getString("indctrname"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("区域已有“{0}”相同的指标，不能添加/编辑。", "AddSubAreaIndicatorEdit_11", "opmc-epa-formplugin", new Object[] {name}));
                        args.setCancel(true);
                        return;
                    }
                } else if (!cId.equals((Long) dynamicObject.getPkValue())) {
                    if (name.equals(dynamicObject.getString("indctrname"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("区域已有“{0}”相同的指标，不能添加/编辑。", "AddSubAreaIndicatorEdit_11", "opmc-epa-formplugin", new Object[] {name}));
                        args.setCancel(true);
                        return;
                    }
                }
            }

            final long pId = pDataEntity.getLong("id");
            // A second duplicate check runs through the service against the plus-minus area
            // entries under the parent id.
            if (this.indicatorService.checkNameIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, pId, name)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前分组中已有制定对象相同名称的指标，不能添加/编辑。", "AddSubAreaIndicatorEdit_9", "opmc-epa-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
            // A final numeric validation of the quality fields; a failure cancels the save without
            // a message from this method.
            if (!NumberValidateUtils.opValidate(this.getView(), this.validateNumberFiled)) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        // A save counts as successful only when an operation result exists and reports success.
        final boolean isSuccess =
            !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess();

        final String addflag = this.getPageCache().get("addflag");

        if (isSuccess && "save".equals(operateKey)) {
            // "true" was stored for a record with id 0 before the save, so a new record is added
            // as an area entry under the parent id, and an existing one is updated instead.
            if ("true".equals(addflag)) {
                final long pId = this.getView().getParentView().getModel().getDataEntity().getLong("id");

                this.indicatorService.addObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, pId,
                    this.getModel().getDataEntity());
            } else {

                this.indicatorService.updateObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK,
                    this.getModel().getDataEntity());
            }
            // The saved record's primary key is handed back to the parent view.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    /**
     * Tips are applied to the two score-bound fields and the iseditable field.
     */
    private void initTips() {
        setTips("subscoremin");
        setTips("addscoremax");
        setTips("iseditable");
    }

    /**
     * Fetches tip text for this form's entity and the given field, based on the current data; a
     * blank result leaves the control unchanged, otherwise the control's tips are replaced by a
     * plain-text tip.
     */
    private void setTips(final String key) {
        final DynamicObject dy = this.getModel().getDataEntity();
        final String tipContent = service.getTips("epa_addsubareaind", key, dy);
        if (StringUtils.isNotBlank(tipContent)) {
            final Map<String, Object> props = new HashMap<>(16);
            final Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }
    }
}
