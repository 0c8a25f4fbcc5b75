/*
 * Backs a dialog for adding, editing or viewing one indicator in a plus/minus score area, with its
 * fields drawn from an area configuration that the opener passes as custom parameters.
 * loadCustomControlMetas builds the field controls from that configuration. afterCreateNewData
 * seeds defaults for new records. afterBindData sets the tips, the title and the score-limit
 * metadata, and stores the configured required field keys in the page cache. On save,
 * beforeDoOperation checks the object status, name uniqueness within the parent's area entries up
 * to the current node, numeric fields and the cached required fields, then stamps the task and
 * node. afterDoOperation then saves the grandparent view and returns the record's key to the
 * parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

/**
 * @description 派发指标 加减分区域指标
 */
public class AssignIndicatorAddSubAreaIndicatorEdit extends HRDataBaseEdit {
    private static final Log LOG = LogFactory.getLog(AssignIndicatorAddSubAreaIndicatorEdit.class);
	/**
	 * Loads the plus/minus area configuration by the "confid" parameter and supplies tip texts for
	 * controls.
	 */
	private final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();
	/**
	 * Maps a flow node id to its index and loads evaluation objects by id, both used on save.
	 */
	private final ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();
    /**
     * Loads the parent's add/sub area instance, whose entries are compared for duplicate indicator
     * names.
     */
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    /**
     * These fields are checked as numbers in two places: on change, only while evaltype is "20",
     * and on save through NumberValidateUtils.
     */
    private final Set<String> validateNumberFiled = Sets.newHashSet("qualitytarget", "qualitydare","qualitybase", "qualityres");
    /**
     * Page cache key under which afterBindData stores the comma-joined required field keys, read
     * back by beforeDoOperation on save.
     */
    private static final String MUST_INPUT = "mustinput";


    private static final String[] TEXTS = {"indctrname", "indctrnumber", "indctrsource",
    "unit"};
    private static final String[] BIGTEXTS = {"evaldesc"};
    private static final String[] MULLINE_TEXTS =
    {"indctrdesc", "evalcriteria", "remarks", "finishdesc", "qualitytarget"};



    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = (List<ContentFieldEntryEvaDto>) formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        // With no field DTO list from the opener, fields are drawn from the configuration alone,
        // skipping ADD_SUB_IGNORE_FIELD. Otherwise nothing is ignored, and the DTO list and the
        // area PK drive the drawing.
        if(ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
            DrawAreaUtils.drawIndicatorField(args, conf, AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);
        }else {
            DrawAreaUtils.drawIndicatorField(args
                    ,conf
                    ,new String[]{}
                    ,AssessRuleConstants.PLUS_MINUS_AREA_PK
                    ,fieldEntryEvaDtos);
        }


    }

    /**
     * 判断当前字段是否在忽略字段中
     *
     * @return
     */
    private boolean isInIgnore(String[] ignores,String fieldKey){
        // Returns true only on an exact match. An empty fieldKey returns false at the first loop
        // step, and an empty ignores array returns false without looking at the key.
        for (String ignore:ignores) {
            if(HRStringUtils.isEmpty(fieldKey)) {
                return false;
            }
            if(HRStringUtils.equals(ignore,fieldKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // Defaults are applied only when the dialog opens in ADDNEW status, so edit and view keep
        // the stored values.
        if (status != OperationStatus.ADDNEW) {
            return;
        }
		Long instanceId = (Long) parameter.getCustomParam("instanceid");
		this.getModel().setValue("instanceid", instanceId);
		Integer indReqSize = (Integer) parameter.getCustomParam("indReqSize");
		// entryseq takes the indReqSize passed by the opener as is; for example, a value of 3
		// gives sequence 3.
		this.getModel().setValue("entryseq", indReqSize);
		// New indicators start with evaltype "10", so the numeric check in propertyChanged stays
		// off until evaltype changes to "20".
		this.getModel().setValue("evaltype","10");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the fields in validateNumberFiled are checked. Empty values are allowed, and a bad
        // value only shows a notification while the value stays in the model.
        if (validateNumberFiled.contains(name)) {
            String evalType = (String) this.getModel().getValue("evaltype");
            //只有手输才校验
            if (HRStringUtils.equals(evalType, "20")) {
                String value = (String) this.getModel().getValue(name);
                if(!ObjectUtils.isEmpty(value)) {
                    if (!DrawAreaUtils.validateNumber(value)) {
                        String displayName = this.getModel().getProperty(name).getDisplayName().getLocaleValue();
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("[{0}]只能输入数字。", "AssignIndicatorAddSubAreaIndicatorEdit_5",
                                        "opmc-epa-formplugin", displayName));
                    }
                }

            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initTips();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        this.setTitleText(conf);
        // Both score-limit controls get their metadata from the show parameter through
        // DrawAreaUtils.
        this.getView().updateControlMetadata("subscoremin", DrawAreaUtils.getSubScoreMap(this.getView().getFormShowParameter()));
        this.getView().updateControlMetadata("addscoremax", DrawAreaUtils.getAddScoreMap(this.getView().getFormShowParameter()));
        // Clears the changed flag so values set during creation and binding are not reported as
        // user changes.
        this.getModel().setDataChanged(false);
        // 待制定目标编辑认定名称无法编辑
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
        if ("epa_tobetargetformulate".equals(from)){
            this.getView().setEnable(false, new String[]{"indctrname"});
        }
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = (List<ContentFieldEntryEvaDto>) formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        // When fields come from a DTO list, the iseditable control is hidden.
        if(!ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
            this.getView().setVisible(false,"iseditable");
        }

        // 收集配置中的必填字段，保存时校验
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> mustInputs = new HashSet<>(16);
        // A configuration entry adds its areafield number only if the field is flagged ismustinput
        // and not listed in ADD_SUB_IGNORE_FIELD. The set drops duplicate keys.
        for (DynamicObject fieldInfo : entryEntity) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AssignIndicatorAddSubAreaIndicatorEdit.afterBindData areaField :{}",areaField);
            if(areaField.getBoolean("ismustinput")){
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("AssignIndicatorAddSubAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}",fieldKey, AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);
                if(isInIgnore(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD,fieldKey)) {
                    //忽略
                    continue;
                }
                mustInputs.add(fieldKey);
            }
        }
        // Joins the keys with commas, so {a, b} becomes "a,b" once the trailing comma is cut. An
        // empty set stores "", and the order follows HashSet iteration.
        StringBuffer mustInputsb = new StringBuffer();
        for (String must:mustInputs) {
            mustInputsb.append(must);
            mustInputsb.append(",");
        }
        String mustInputstr = mustInputsb.length() > 0 ? mustInputsb.substring(0,mustInputsb.length()-1) : "";
        this.getPageCache().put(MUST_INPUT,mustInputstr);
        LOG.info("AssignIndicatorAddSubAreaIndicatorEdit.afterBindData mustInputs : {}",mustInputs);
    }

    /**
     * The title defaults to edit, becomes add in ADDNEW and view in VIEW, and is forced back to
     * edit when opened from epa_tobetargetformulate, even in ADDNEW. It is written to the
     * titlelabel control.
     */
    private void setTitleText(DynamicObject conf) {
        String cusName = conf.getString("areacustname");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_1",
                "opmc-epa-formplugin", cusName);
        if (HRObjectUtils.equals(status, OperationStatus.ADDNEW)) {
            title = ResManager.loadKDString("添加{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_2",
                    "opmc-epa-formplugin", cusName);
        } else if (HRObjectUtils.equals(status, OperationStatus.VIEW)) {
            title = ResManager.loadKDString("查看{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_3",
                    "opmc-epa-formplugin", cusName);
        }
        // 待制定目标时标题显示为编辑
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
        if ("epa_tobetargetformulate".equals(from)){
            title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_1",
                    "opmc-epa-formplugin", cusName);
        }
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(title);
    }

    /**
     * @description 设置指标标题
     * @param conf
     */
    private void setIndicatorTitle(DynamicObject conf) {
        // Uses the same status-based wording as setTitleText but without the
        // epa_tobetargetformulate override, and writes to the form title instead of a label.
        String cusName = conf.getString("areacustname");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_1",
                "opmc-epa-formplugin", cusName);
        if (HRObjectUtils.equals(status, OperationStatus.ADDNEW)) {
            title =
                ResManager.loadKDString("添加{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_2",
                    "opmc-epa-formplugin", cusName);
        } else if (HRObjectUtils.equals(status, OperationStatus.VIEW)) {
            title =
                ResManager.loadKDString("查看{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_3",
                    "opmc-epa-formplugin", cusName);
        }
        this.getView().setFormTitle(new LocaleString(title));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save operation is validated; other operations pass through unchanged.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            //指标状态校验
            checkObjStatus(args);
            // checkObjStatus may cancel without returning, so the checks below still run and can
            // add further notifications.
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            // The parent view's data entity supplies the id used to load the area instance whose
            // entries are compared.
            IFormView objGenInstView = this.getView().getParentView();
            DynamicObject pDataEntity = objGenInstView.getModel().getDataEntity(true);
            //指标名称需要和加减分区域的进行验重
            Long cId = dataEntity.getLong("id");
            String nameOri = dataEntity.getString("indctrname");
            // The name is trimmed and written back when trimming changed it, so " Sales " becomes
            // "Sales". A null or blank name ends up as "" and cancels the save.
            String name = "";
            if (!HRStringUtils.isEmpty(nameOri)) {
                name = nameOri.trim();
            }
            if (!name.equals(nameOri)) {
                this.getModel().setValue("indctrname", name);
            }
            if(HRStringUtils.isEmpty(name)) {
                this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "AssignIndicatorAddSubAreaIndicatorEdit_4", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject objAddSubAreaIns = APP_SERVICE.getObjAddSubareaIns(pDataEntity.getLong("id"));
            DynamicObjectCollection entryentity = objAddSubAreaIns.getDynamicObjectCollection("entryentity");
            //校验指标名称是否重复--in 当前可查看的节点处新增与编辑
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String currentNodeStr = (String)formShowParameter.getCustomParam("currentNodeId");
            // Without a currentNodeId, index stays 0, so only entries whose addnodeindex is 0 or
            // less take part in the name check.
            Long nodeId = 0L;
            Integer index = 0;
            if(!HRStringUtils.isEmpty(currentNodeStr)) {
                nodeId = Long.parseLong(currentNodeStr);
                index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
            }
            DynamicObjectCollection entryentityNew = new DynamicObjectCollection();
            for (DynamicObject dynamicObject : entryentity) {
                // Entries added at later nodes are left out; for example, index 2 keeps entries
                // with addnodeindex 0, 1 and 2.
                if(dynamicObject.getInt("addnodeindex")<=index){
                    entryentityNew.add(dynamicObject);
                }
            }
            // A new record (id 0) must differ from every kept entry, while an existing record
            // skips the entry with its own primary key. The match is exact against the trimmed
            // name, and the first clash cancels and returns.
            for (DynamicObject dynamicObject : entryentityNew) {
                //新增
                if (cId.equals(0L)) {
                    if(name.equals(dynamicObject.getString("indctrname"))){
                        this.getView().showErrorNotification(ResManager.loadKDString("区域已有“{0}”相同的指标，不能添加/编辑。", "AssignIndicatorAddSubAreaIndicatorEdit_9", "opmc-epa-formplugin", name));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    //修改--更换id，指标名称
                    boolean b = cId.equals(dynamicObject.getPkValue());
                    if(!b){
                        if(name.equals(dynamicObject.getString("indctrname"))){
                            this.getView().showErrorNotification(ResManager.loadKDString("区域已有“{0}”相同的指标，不能添加/编辑。", "AssignIndicatorAddSubAreaIndicatorEdit_10", "opmc-epa-formplugin", name));
                            args.setCancel(true);
                            return;
                        }
                    }

                }
            }


            // A failed numeric check cancels without returning, so the required-field check below
            // still runs.
            if (!NumberValidateUtils.opValidate(this.getView(), validateNumberFiled)) {
                args.setCancel(true);
            }

            // 必填项校验
            String mustInputstr = this.getPageCache().get(MUST_INPUT);
            // Reads the keys cached by afterBindData; an empty or missing cache value means there
            // are no required fields.
            String[] mustInputs = HRStringUtils.isEmpty(mustInputstr) ? new String[0] : mustInputstr.split(",");
            for (String fieldKey:mustInputs) {
                // A null value fails. A multilingual value fails only if every language text is
                // empty, a String fails when empty, and any other type passes once it is not null.
                // The first failure cancels and returns.
                Object value = dataEntity.get(fieldKey);
                LOG.info("AssignIndicatorAddSubAreaIndicatorEdit.beforeDoOperation: fieldKey: {},value: {}",fieldKey, value);
                if (value == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "AssignIndicatorAddSubAreaIndicatorEdit_6", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                } else {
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
                            this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "AssignIndicatorAddSubAreaIndicatorEdit_6", "opmc-epa-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    } else {
                        if (value instanceof String) {
                            String valueStr = (String) value;
                            if (HRStringUtils.isEmpty(valueStr)) {
                                this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "AssignIndicatorAddSubAreaIndicatorEdit_6", "opmc-epa-formplugin", new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                        }
                    }
                }
            }

			// The task and node ids from the opener are stamped even when an earlier numeric or
			// status check has cancelled without returning.
			this.getModel().setValue("flowrutask", formShowParameter.getCustomParam("taskId"));
			this.getModel().setValue("flowrunode", formShowParameter.getCustomParam("currentNodeId"));
			// 设置新增节点index
			if(!HRStringUtils.isEmpty(currentNodeStr)) {
				nodeId = Long.parseLong(currentNodeStr);
				index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
			}
			// Without a node, or when the lookup gives null or 0, addnodeindex keeps its current
			// value.
			if (index == null || index == 0) {
				return;
			}
			this.getModel().setValue("addnodeindex", index);
        }

    }

    private void checkObjStatus(BeforeDoOperationEventArgs args) {
        // A taskId from the opener skips the status check entirely.
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        if(taskId != null) {
            return;
        }

        // Only the first evaluation object returned for obj_id is inspected; when none is found,
        // the save goes on.
        Long objId = (Long)this.getView().getFormShowParameter().getCustomParam("obj_id");
        DynamicObject[] dynamicObjects = ACTEVALOBJMANAGE_DOMAIN_SERVICE.queryActEvalObjByIds(Collections.singletonList(objId));
        if(dynamicObjects != null && dynamicObjects.length > 0) {
            DynamicObject dynamicObject = dynamicObjects[0];
            String nodeStatus = dynamicObject.getString("nodestatus");
            // Saving is blocked while the object is in TARGET_FORMULATING, and the message speaks
            // of adding or editing depending on the form status.
            if(HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())) {
				args.setCancel(true);
				if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("该人员已经开启制定流程/统一派发，不可添加指标", "AssignIndicatorAddSubAreaIndicatorEdit_7",
									"opmc-epa-formplugin", new Object[0]));
				}else {
					this.getView().showErrorNotification(
							ResManager.loadKDString("该人员已经开启制定流程/统一派发，不可编辑指标", "AssignIndicatorAddSubAreaIndicatorEdit_8",
									"opmc-epa-formplugin", new Object[0]));
				}

            }
        }
    }

    private void initTips() {
        // Tips are looked up against the current data entity, which is why this runs from
        // afterBindData.
        this.setTips("subscoremin");
        this.setTips("addscoremax");
        this.setTips("iseditable");
    }

    private void setTips(String key) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String tipContent = this.service.getTips("epa_addsubareaind", key, dataEntity);
        // Blank tip text leaves the control unchanged; otherwise a text tip is pushed into its
        // metadata.
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a save that returned a successful result triggers the follow-up; a failed or
        // missing result leaves the dialog as it is.
        if (HRStringUtils.equals(args.getOperateKey(), "save") && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            // After a successful save, the grandparent view is saved first. Then this record's primary key is
            // returned to the parent view.
            this.getView().getParentView().getParentView().invokeOperation("save");
            // Hands the saved record's primary key back to the parent view.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }

    }
}
