/*
 * Fills an embedded person-info panel with details of the object being evaluated, taken from the
 * data entity of the parent view. After data binding, setPersonInfo builds a map from field key to
 * display text. The text comes from the entity, from the employee service (service ages and job
 * level) and from "-" placeholders. getFieldPermMap works out a per-field show/hide map from the
 * dynamic permission of the flow node behind the parent's "taskId" parameter. The employee-info
 * configuration entries then decide which numbered slots ("ap", "key", "value" plus seq) are
 * filled and which are hidden, up to MAXNUM slots.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;

/**
 * Edit-form plugin whose work all happens in afterBindData; the parent view must exist and hold
 * the evaluated object as its data entity.
 */
public class ActEvalObjPersonInfoPlugin extends HRDataBaseEdit {
    private static final Log log = LogFactory.getLog(ActEvalObjPersonInfoPlugin.class);
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
    private static final EmpInfoConfigEntityService EMP_INFO_CONFIG_ENTITY_SERVICE = EmpInfoConfigEntityService.getInstance();
    private static final IEmployeeService EMPLOYEE_SERVICE = IEmployeeService.getInstance();
    /**
     * Highest slot number on the form; slots after the last configuration entry, up to this
     * number, are hidden at the end of setPersonInfo.
     */
    private static final Integer MAXNUM = 15;
    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final String HRPI_EMPJOBREL = "hrpi_empjobrel";

    /**
     * When the form is opened from a parent form, the has-right flag is set on the show parameter
     * before opening continues.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (null != e.getFormShowParameter() && null != e.getFormShowParameter().getParentFormId()) {
            e.getFormShowParameter().setHasRight(true);
        }
    }

    /**
     * Runs after binding so that the parent view's model is already loaded when setPersonInfo
     * reads it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setPersonInfo();
    }

    /**
     * Reads everything from the parent view's data entity, so a form opened without a parent view
     * fails on the first model access.
     */
    public void setPersonInfo() {
        IFormView view = getView();
        IFormView parentView = getView().getParentView();
        DynamicObject evalObj = parentView.getModel().getDataEntity();
        Long activityId = parentView.getModel().getDataEntity().getLong("activity.id");
        DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
        // The activity's assess form is loaded only to reach its "empinfoconf" id, which selects
        // the configuration entries used below.
        Long assessFormId = Long.valueOf(activityObj.getLong("assessform.id"));
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        Image headSculpture = (Image) view.getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));
        setLabelText(view, "name", evalObj.getString("perffile.name"));
        setLabelText(view, "number", evalObj.getString("perffile.billno"));
        // Keys in this map must equal the "number" of the configured area fields, because the slot
        // loop looks values up by that number.
        Map<String, Object> evalFieldConfMap = new HashMap<>(16);
        evalFieldConfMap.put("company", evalObj.getString("perffile.company.name"));
        evalFieldConfMap.put("adminorg", evalObj.getString("perffile.adminorg.name"));
        evalFieldConfMap.put("position", evalObj.getString("perffile.position.name"));
        // The service-age request names the employee id list and asks for ages as of the current
        // moment.
        Map<String, Object> requestParam = Maps.newHashMapWithExpectedSize(3);
        Long employeeId = Long.valueOf(evalObj.getLong("employee.id"));
        List<Long> employeeIds = new ArrayList<>(10);
        if (employeeId != null) {
            employeeIds.add(employeeId);
        }
        requestParam.put("sign", "employee");
        requestParam.put("signList", employeeIds);
        requestParam.put("dateTime", new Date());
        try {
            Map<String, Object> queryResult = EMPLOYEE_SERVICE.listPersonServiceAgeWithIds(requestParam);
            // A missing success flag causes an unboxing NullPointerException. The catch block
            // handles it and sets both ages to "-".
            Boolean success = (Boolean) queryResult.get("success");
            if (success.booleanValue()) {
                Map<Long, Map> ageRetMap = (Map) queryResult.get("data");
                Map map = ageRetMap.get(employeeId);
                if (map != null && map.containsKey("companyWorkAge")) {
                    // stripTrailingZeros then toPlainString gives compact text: 3.50 becomes
                    // "3.5", and 20.00 becomes "20" rather than "2E+1". A null age counts as zero,
                    // so it shows "0". If the key is missing, no entry is added and that slot is
                    // hidden later.
                    BigDecimal entservicelen = (BigDecimal) map.get("companyWorkAge");
                    if (entservicelen == null) {
                        entservicelen = BigDecimal.ZERO;
                    }
                    evalFieldConfMap.put("entservicelen", entservicelen.stripTrailingZeros().toPlainString());
                }
                if (map != null && map.containsKey("socialWorkAge")) {
                    BigDecimal servicelen = (BigDecimal) map.get("socialWorkAge");
                    if (servicelen == null) {
                        servicelen = BigDecimal.ZERO;
                    }
                    evalFieldConfMap.put("workyear", servicelen.stripTrailingZeros().toPlainString());
                }
            }
        } catch (Exception e) {
            log.error("EMPLOYEE_SERVICE.listPersonServiceAgeWithIds   error, requestParam:" + requestParam);
            log.error(e);
            // These placeholders keep both age slots visible with "-" when the service call fails,
            // instead of hiding them.
            evalFieldConfMap.put("entservicelen", "-");
            evalFieldConfMap.put("workyear", "-");
        }
        evalFieldConfMap.put("job", evalObj.getString("perffile.job.name"));
        // A new formatter is created on each call, so the non-thread-safe SimpleDateFormat is
        // never shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date startdate = evalObj.getDate("perffile.employedate");
        if (startdate != null) {
            evalFieldConfMap.put("entrytime", format.format(startdate));
        } else {
            evalFieldConfMap.put("entrytime", "-");
        }
        String jobLevel = "";
        // Job relations are limited by four equality conditions on status fields; the codes are
        // passed to the service as given.
        QFilter empJobRelFilter = new QFilter("businessstatus", "=", "1");
        empJobRelFilter.and(new QFilter("iscurrentversion", "=", "1"));
        empJobRelFilter.and(new QFilter("datastatus", "=", "1"));
        empJobRelFilter.and(new QFilter("initstatus", "=", "2"));
        try {
            Map<String, Object> empObj = EMPLOYEE_SERVICE.listEmpJobRel(employeeIds, empJobRelFilter);
            if (empObj != null) {
                boolean success = ((Boolean) empObj.get("success")).booleanValue();
                if (success) {
                    Map<String, Object> data = (Map) empObj.get("data");
                    if (data != null && !data.isEmpty()) {
                        // The result data is keyed by the employee id as a string, not as a Long.
                        List<Map<String, Object>> empItemList = (List) data.get(String.valueOf(employeeId));
                        if (empItemList != null && !empItemList.isEmpty()) {
                            int size = empItemList.size();
                            // When several relations come back, the last one in the list supplies
                            // the job level; with three items, index 2 is read.
                            Map<String, Object> empItem = empItemList.get(size - 1);
                            jobLevel = (String) empItem.get("joblevel");
                        }
                    }
                }
            }
            // An empty or null job level shows as "-". If listEmpJobRel throws, no "joblevel"
            // entry is added and its slot is hidden.
            if (HRStringUtils.isNotEmpty(jobLevel)) {
                evalFieldConfMap.put("joblevel", jobLevel);
            } else {
                evalFieldConfMap.put("joblevel", "-");
            }
        } catch (Exception e) {
            log.error(e);
        }
        // put replaces the value of a key that already exists, which is not a structural change to
        // a HashMap, so it does not upset the iteration. Keys that were never added stay absent.
        for (Map.Entry<String, Object> entry : evalFieldConfMap.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                evalFieldConfMap.put(entry.getKey(), "-");
            }
        }
        // An empty map here means no field-level restriction, because hasShowPerm treats a missing
        // entry as allowed.
        Map<Long, Boolean> fieldPermMap = getFieldPermMap(parentView);
        DynamicObject empInfoConfDy = EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(Long.valueOf(assessformDy.getLong("empinfoconf")));
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        // The split line starts hidden and is shown again only if some visible slot has a seq
        // above 6.
        view.setVisible(Boolean.FALSE, new String[]{"splitline"});
        for (DynamicObject empInfo : empInfoConfEntry) {
            DynamicObject field = empInfo.getDynamicObject("areafield");
            if (field != null) {
                String fieldKey = field.getString("number");
                int seq = empInfo.getInt("seq");
                // A slot is hidden when its key has no value in the map, when the entry is marked
                // not to show, or when the permission map holds false for the field.
                if (evalFieldConfMap.get(fieldKey) == null || !empInfo.getBoolean("isshow") || !hasShowPerm(fieldPermMap, field)) {
                    view.setVisible(Boolean.FALSE, new String[]{"ap" + seq});
                } else {
                    Label keyLabel = (Label) view.getControl("key" + seq);
                    // The label gets the field name followed by a full-width colon.
                    keyLabel.setText(field.getString("name") + "：");
                    Label valueLabel = (Label) view.getControl("value" + seq);
                    valueLabel.setText(String.valueOf(evalFieldConfMap.get(fieldKey)));
                    view.setVisible(Boolean.TRUE, new String[]{keyLabel.getKey(), valueLabel.getKey()});
                    // Slots after the sixth sit below the split line, so the line is shown only
                    // when at least one of them has content.
                    if (seq > 6) {
                        view.setVisible(Boolean.TRUE, new String[]{"splitline"});
                    }
                }
            }
        }
        // With 9 configuration entries, this hides ap10 through ap15; slots up to the entry count
        // are handled by the loop above.
        for (int i = empInfoConfEntry.size() + 1; i <= MAXNUM.intValue(); i++) {
            view.setVisible(Boolean.FALSE, new String[]{"ap" + i});
        }
    }

    /**
     * Builds an area-field-id to display-flag map from the process permission setting for the
     * employee-info area. At the confirming node, it returns an empty map (everything allowed)
     * unless the current user is the user mapped to the evaluated person. Collectors.toMap throws
     * IllegalStateException if two entries share an area field id.
     */
    private Map<Long, Boolean> getFieldShowMap(IFormView parentView, DynamicObject evalObj) {
        Long permissionId = Long.valueOf(evalObj.getDynamicObject("activity").getLong("processpermsetting.id"));
        long currentNode = getCurrentNode(parentView, evalObj);
        if (currentNode == AssessNodeStatusEnum.CONFIRMING.getNodeId().longValue()) {
            Long personId = Long.valueOf(evalObj.getLong("person.id"));
            Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(Collections.singletonList(personId));
            Long userId = personIdUserIdMap.get(personId);
            // A person with no mapped user also gets the empty map.
            if (userId == null || userId.longValue() != UserServiceHelper.getCurrentUserId()) {
                return Collections.emptyMap();
            }
        }
        List<ContentAreaEntryEvaDto> processPermSetting = getProcessPermSetting(currentNode, permissionId);
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = processPermSetting.stream().filter(permission -> {
            return HRObjectUtils.equals(permission.getAreaPageId(), AreaEnum.EMPINFO.getValue());
        }).flatMap(permission -> {
            return permission.getContentfieldentry().stream();
        }).collect(Collectors.toList());
        return fieldEntryEvaDtos.stream().collect(Collectors.toMap(ContentFieldEntryEvaDto::getAreaFieldId,
                ContentFieldEntryEvaDto::getFieldDisplayItem));
    }

    /**
     * Returns false only when the map holds an explicit false for the field's id; an empty map or
     * no entry means the field is shown.
     */
    private boolean hasShowPerm(Map<Long, Boolean> fieldIdMap, DynamicObject field) {
        long fieldId = field.getLong("id");
        if (!ObjectUtils.isEmpty(fieldIdMap) && !ObjectUtils.isEmpty(fieldIdMap.get(Long.valueOf(fieldId)))) {
            return fieldIdMap.get(Long.valueOf(fieldId)).booleanValue();
        }
        return true;
    }

    /**
     * At the confirming node the node id comes straight from the evaluated object. Otherwise it
     * comes from the task named by the parent's "taskId" parameter. With no such parameter, 0 is
     * returned, which getProcessPermSetting turns into an empty list.
     */
    private long getCurrentNode(IFormView parentView, DynamicObject evalObj) {
        if (AssessNodeStatusEnum.CONFIRMING.getNodeId().longValue() == evalObj.getLong("assessnode.id")) {
            return evalObj.getLong("assessnode.id");
        }
        FormShowParameter formShowParameter = parentView.getFormShowParameter();
        Object taskIdObj = formShowParameter.getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskIdObj)) {
            return 0L;
        }
        // "taskId" may arrive as a String or a Long; any other type causes a ClassCastException.
        long taskId = formShowParameter.getCustomParam("taskId") instanceof String ? Long.parseLong((String) formShowParameter.getCustomParam("taskId")) : ((Long) formShowParameter.getCustomParam("taskId")).longValue();
        DynamicObject taskInfo = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryTaskInfo(taskId);
        return taskInfo.getLong("flowrunode.id");
    }

    /**
     * Follows the task to its activity, then to the assess form's employee-info configuration id
     * and the runtime node's definition node. It then reads the activity's dynamic permission for
     * that definition node. Without a "taskId" the map stays empty, so every configured field can
     * show.
     */
    private Map<Long, Boolean> getFieldPermMap(IFormView parentView) {
        FormShowParameter formShowParameter = parentView.getFormShowParameter();
        Object taskIdObj = formShowParameter.getCustomParam("taskId");
        Map<Long, Boolean> areaFieldPermMap = new HashMap<>(16);
        if (!ObjectUtils.isEmpty(taskIdObj)) {
            long taskId = formShowParameter.getCustomParam("taskId") instanceof String ? Long.parseLong((String) formShowParameter.getCustomParam("taskId")) : ((Long) formShowParameter.getCustomParam("taskId")).longValue();
            QFilter taskFilter = new QFilter("id", "=", Long.valueOf(taskId));
            DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowruproc, flowrunode", new QFilter[]{taskFilter});
            QFilter activityFilter = new QFilter("id", "=", Long.valueOf(flowruTaskObj.getLong("activity")));
            // The activity supplies both the assess form and the dynamic permission id used at
            // 264.
            DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, dynamicpermission", new QFilter[]{activityFilter});
            Long assessFormId = Long.valueOf(activityObj.getLong("assessform.id"));
            QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
            DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("empinfoconf", new QFilter[]{assessFormFilter});
            long empInfoIdId = assessFormObj.getLong("empinfoconf");
            QFilter nodeFilter = new QFilter("id", "=", Long.valueOf(flowruTaskObj.getLong("flowrunode.id")));
            DynamicObject nodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index", new QFilter[]{nodeFilter});
            Long newProcPermId = Long.valueOf(activityObj.getLong("dynamicpermission.id"));
            DynPermissionConfigService dynamicObjectCollection = new DynPermissionConfigService();
            long flowNodeDefId = nodeObj.getLong("flownodedef.id");
            List<Long> flowNodeIdList = new ArrayList<>(10);
            flowNodeIdList.add(Long.valueOf(flowNodeDefId));
            // Only one definition node is requested, so the entries are later read back under that
            // same id.
            DynamicPermissionConfigVO dynamicPermissions = dynamicObjectCollection.getDynamicPermissions(newProcPermId, flowNodeIdList);
            if (dynamicPermissions != null) {
                Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
                if (contentAreaEntriesMap != null) {
                    List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(Long.valueOf(flowNodeDefId));
                    if (contentAreaEntries != null) {
                        for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                            if (contentAreaEntry != null) {
                                // A null area page instance id is compared as 0, so the entry
                                // matches only when the configuration id is also 0.
                                Long areapageInsId = contentAreaEntry.getAreapageInsId() == null ? Long.valueOf("0") : contentAreaEntry.getAreapageInsId();
                                // Only content areas that point at this form's employee-info
                                // configuration affect the map.
                                if (empInfoIdId == areapageInsId.longValue()) {
                                    List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                                    // A missing area display flag counts as hidden. In that case
                                    // every configured field is mapped to false and the method
                                    // returns at once, ignoring per-field entries.
                                    Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE : contentAreaEntry.getAreaDisplay();
                                    if (areaDisplay != null && !areaDisplay.booleanValue()) {
                                        DynamicObject empInfoConfDy = EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(Long.valueOf(empInfoIdId));
                                        for (DynamicObject empInfo : empInfoConfDy.getDynamicObjectCollection("entryentity")) {
                                            DynamicObject areaField = empInfo.getDynamicObject("areafield");
                                            if (areaField != null) {
                                                areaFieldPermMap.put(Long.valueOf(areaField.getLong("id")), Boolean.FALSE);
                                            }
                                        }
                                        return areaFieldPermMap;
                                    }
                                    // Per-field flags are copied as given, with null treated as
                                    // false. A later entry for the same field id overwrites an
                                    // earlier one.
                                    if (fieldEntries != null) {
                                        for (ContentFieldEntry fieldEntry : fieldEntries) {
                                            if (fieldEntry != null) {
                                                Long areaFieldId = fieldEntry.getAreaFieldId();
                                                Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
                                                areaFieldPermMap.put(areaFieldId, fieldDisplay);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return areaFieldPermMap;
    }

    /**
     * Silently skips label keys that the form does not contain.
     */
    private void setLabelText(IFormView view, String label, String value) {
        Label number = (Label) view.getControl(label);
        if (number != null) {
            number.setText(value);
        }
    }

    /**
     * Node id 0 means no task context and yields an empty list. At the confirming node, the id is
     * used directly as the permission key. Any other runtime node is first resolved to its flow
     * definition node, whose id is the key.
     */
    private List<ContentAreaEntryEvaDto> getProcessPermSetting(long currentNodeId, Long permissionId) {
        if (currentNodeId == 0) {
            return new ArrayList<>(10);
        }
        if (currentNodeId == AssessNodeStatusEnum.CONFIRMING.getNodeId().longValue()) {
            return ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryProcessPermSettingByKeyField(permissionId, currentNodeId);
        }
        DynamicObject ruNodeDy = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryFlowDefNodeIdByruNodeId(currentNodeId);
        return ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryProcessPermSettingByKeyField(permissionId, ruNodeDy.getLong("flownodedef.id"));
    }
}
