/*
 * Fills a read-only personal-info panel shown inside a parent form whose data entity is an
 * evaluation object. After data binding, setPersonInfo collects display values from that object.
 * It adds company and social service lengths from the employee service and then walks the
 * employee-info config of the activity's assessment form, showing or hiding the numbered label
 * slots. A field shows only when it has a value, the config marks it shown and the permission map
 * allows it. The permission map is non-empty only when the evaluated person is the current user.
 * In that case initAreaFieldPermMap fills it from the activity's dynamic permission config for the
 * CONFIRMING node.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;

public class ConfirmPersonInfoAreaEdit extends HRDataBaseEdit {
    private static final Log log = LogFactory.getLog(ConfirmPersonInfoAreaEdit.class);
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
    private static final EmpInfoConfigEntityService EMP_INFO_CONFIG_ENTITY_SERVICE = EmpInfoConfigEntityService.getInstance();
    private static final IEmployeeService EMPLOYEE_SERVICE = IEmployeeService.getInstance();
    /**
     * 最多显示15个基本信息
     */
    private static final Integer MAXNUM = 15;
    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Only forms opened from a parent get the right check bypassed; a standalone open keeps
        // the default check.
        if (e.getFormShowParameter() != null && e.getFormShowParameter().getParentFormId() != null) {
            e.getFormShowParameter().setHasRight(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置员工信息
        setPersonInfo();
    }

    /**
     * Needs a parent view, because the evaluation object is read from the parent's model rather
     * than from this form.
     */
    public void setPersonInfo() {
        IFormView view = this.getView();
        IFormView parentView = this.getView().getParentView();
        DynamicObject evalObj = parentView.getModel().getDataEntity();
        // 设置考核基本信息相关的字段
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(evalObj.getDynamicObject("activity").getLong("assessform.id"));
        Image headSculpture = view.getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));
        this.setLabelText(view, "name", evalObj.getString("perffile.name"));
        this.setLabelText(view, "number", evalObj.getString("perffile.billno"));
        // Keys must equal the areafield numbers in the employee-info config, since the slot loop
        // looks values up by that number.
        Map<String, Object> evalFieldConfMap = new HashMap<>(16);
        evalFieldConfMap.put("company", evalObj.getString("perffile.company.name"));
        evalFieldConfMap.put("adminorg", evalObj.getString("perffile.adminorg.name"));
        evalFieldConfMap.put("position", evalObj.getString("perffile.position.name"));
        Map<String, Object> requestParam = Maps.newHashMapWithExpectedSize(3);
        Long employeeId = evalObj.getLong("employee.id");
        // When the employee id is null the list stays empty, but the service is still called.
        List<Object> employeeIds = new ArrayList<>(10);
        if (employeeId != null) {
            employeeIds.add(employeeId);
        }
        requestParam.put("sign", "employee");
        requestParam.put("signList", employeeIds);
        requestParam.put("dateTime", new Date());
        try {
            Map<String, Object> queryResult = EMPLOYEE_SERVICE.listPersonServiceAgeWithIds(requestParam);
            Boolean success = (Boolean)queryResult.get("success");
            if (success) {
                Map<Long, Map> ageRetMap = (Map<Long, Map>)queryResult.get("data");
                // The result data is keyed by employee id. If this employee has no entry, neither
                // service-length key is added, and those config rows are later hidden because
                // their lookup returns null.
                Map map = ageRetMap.get(employeeId);
                // 公司工龄
                if (map != null && map.containsKey("companyWorkAge")) {
                    BigDecimal entservicelen = (BigDecimal)map.get("companyWorkAge");
                    entservicelen = entservicelen == null ? BigDecimal.ZERO : entservicelen;
                    // stripTrailingZeros plus toPlainString keeps the plain form: 3.50 becomes
                    // "3.5" and 10 stays "10" rather than "1E+1". A null age is shown as "0".
                    evalFieldConfMap.put("entservicelen", entservicelen.stripTrailingZeros().toPlainString());
                }
                // 社会工龄
                if (map != null && map.containsKey("socialWorkAge")) {
                    BigDecimal servicelen = (BigDecimal)map.get("socialWorkAge");
                    servicelen = servicelen == null ? BigDecimal.ZERO : servicelen;
                    evalFieldConfMap.put("workyear", servicelen.stripTrailingZeros().toPlainString());
                }
            }
        } catch (Exception e) {
            log.error("EMPLOYEE_SERVICE.listPersonServiceAgeWithIds   error, requestParam:" + requestParam);
            log.error(e);
            // On a failed call both lengths show "-" instead of being hidden. A call that returns
            // success false adds nothing, so those rows disappear.
            evalFieldConfMap.put("entservicelen", "-");
            evalFieldConfMap.put("workyear", "-");
        }
        evalFieldConfMap.put("job", evalObj.getString("perffile.job.name"));
        // Entry date is rendered as a yyyy-MM-dd string, or "-" when the profile has no employ
        // date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date startdate = evalObj.getDate("perffile.employedate");
        if (startdate != null) {
            evalFieldConfMap.put("entrytime", format.format(startdate));
        } else {
            evalFieldConfMap.put("entrytime", "-");
        }
        // 如果值为空则显示为横线
        for (Map.Entry<String, Object> entry : evalFieldConfMap.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                evalFieldConfMap.put(entry.getKey(), "-");
            }
        }
        // Empty when no permission check applies, which hasShowPerm treats as show everything.
        Map<Long, Boolean> fieldPermMap = getFieldPermMap(evalObj);
        // 获取员工信息配置
        DynamicObject empInfoConfDy = EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(assessformDy.getLong("empinfoconf"));
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        /*表单展示*/
        view.setVisible(Boolean.FALSE, new String[] {"splitline"});
        for (DynamicObject empInfo : empInfoConfEntry) {
            DynamicObject field = empInfo.getDynamicObject("areafield");
            if (field==null) {
                continue;
            }
            String fieldKey = field.getString("number");
            // 如果当前字段在评估模型中不展示，或在动态表单权限中不展示，则跳过
            int seq = empInfo.getInt("seq");
            if (evalFieldConfMap.get(fieldKey) == null || !empInfo.getBoolean("isshow") || !hasShowPerm(fieldPermMap, field)) {
                // Hiding the container ap<seq> removes both the key label and the value label of
                // that slot.
                view.setVisible(Boolean.FALSE, new String[] {"ap" + seq});
                continue;
            }
            Label keyLabel = view.getControl("key" + seq);
            keyLabel.setText(field.getString("name") + "：");
            Label valueLabel = view.getControl("value" + seq);
            valueLabel.setText(String.valueOf(evalFieldConfMap.get(fieldKey)));
            view.setVisible(Boolean.TRUE, new String[] {keyLabel.getKey(), valueLabel.getKey()});
            if (seq > 6) {
                view.setVisible(Boolean.TRUE, new String[] {"splitline"});
            }
        }
        // 隐藏没有设置的信息
        for (int i = empInfoConfEntry.size() + 1; i <= MAXNUM; i++) {
            view.setVisible(Boolean.FALSE, new String[] {"ap" + i});
        }
    }

    /**
     * 校验内容域字段权限是否可见
     */
    private boolean hasShowPerm(Map<Long, Boolean> fieldIdMap, DynamicObject field) {
        // An empty map, or no entry for this field id, shows the field. Otherwise the stored flag
        // decides: a map {7: false} hides field 7 and shows all others.
        long fieldId = field.getLong("id");
        if (ObjectUtils.isEmpty(fieldIdMap) || ObjectUtils.isEmpty(fieldIdMap.get(fieldId))) {
            // 如果配置项是空，不控制权限，全部展示
            return true;
        } else {
            return fieldIdMap.get(fieldId);
        }
    }

    /**
     * Returns an empty map, meaning no restriction, unless three things hold. The person must map
     * to a user, that user must be the current user, and the view two levels up must exist with a
     * page id that does not contain "confirmlist".
     */
    private Map<Long, Boolean> getFieldPermMap(DynamicObject evalObj) {
        // key是areafield的id value是否可见权限
        Map<Long, Boolean> areaFieldPermMap = new HashMap<>(16);
        // 只有当前用户是考核对象本人时，才需要校验权限
        long personId = evalObj.getLong("person.id");
        Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(Collections.singletonList(personId));
        Long userId = personIdUserIdMap.get(personId);
        // Two levels up because the direct parent holds the evaluation object and its own parent
        // is the page that opened it.
        IFormView parentView = this.getView().getParentView().getParentView();
        if (userId == null || userId != UserServiceHelper.getCurrentUserId()
                || parentView == null || parentView.getPageId().contains("confirmlist")) {
            return areaFieldPermMap;
        }
        initAreaFieldPermMap(evalObj, areaFieldPermMap);
        return areaFieldPermMap;
    }

    /**
     * Fills the caller's map in place and returns early, leaving the map untouched, when the
     * activity, its form, the permission config or the CONFIRMING node's entries are missing. Only
     * content areas whose page instance id equals the form's empinfoconf id contribute.
     */
    public static void initAreaFieldPermMap(DynamicObject evalObj, Map<Long, Boolean> areaFieldPermMap) {
        long activityId = evalObj.getDynamicObject("activity").getLong("id");
        // 动态表单中的评估基本信息
        QFilter activityFilter = new QFilter("id", "=", activityId);
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, dynamicpermission", new QFilter[]{activityFilter});
        if (activityObj == null) {
            return;
        }
        // 评估模型中的评估基本信息
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("empinfoconf", new QFilter[]{assessFormFilter});
        if (assessFormObj == null) {
            return;
        }
        long empInfoIdId = assessFormObj.getLong("empinfoconf");
        Long newProcPermId = activityObj.getLong("dynamicpermission.id");
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId, Collections.singletonList(AssessNodeStatusEnum.CONFIRMING.getNodeId()));
        if (dynamicPermissions == null) {
            return;
        }
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
        if (contentAreaEntriesMap == null) {
            return;
        }
        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(AssessNodeStatusEnum.CONFIRMING.getNodeId());
        if (contentAreaEntries == null) {
            return;
        }
        for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
            if (contentAreaEntry == null) {
                continue;
            }
            // 区域不是该面板不处理
            Long areaPageInsId = contentAreaEntry.getAreapageInsId() == null ? Long.valueOf("0") : contentAreaEntry.getAreapageInsId();
            if (empInfoIdId == areaPageInsId) {
                List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE : contentAreaEntry.getAreaDisplay();
                // A null area display counts as hidden. A hidden matching area hides every field of
                // the employee-info config and ends the whole method, not just this entry.
                if (areaDisplay != null && !areaDisplay) {
                    // Fetches the employee-info config again here, so every one of its fields can
                    // be marked hidden, not just those listed in the permission entry.
                    DynamicObject empInfoConfDy = EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(Long.valueOf(empInfoIdId));
                    for (DynamicObject empInfo : empInfoConfDy.getDynamicObjectCollection("entryentity")) {
                        DynamicObject areaField = empInfo.getDynamicObject("areafield");
                        if (areaField != null) {
                            areaFieldPermMap.put(Long.valueOf(areaField.getLong("id")), Boolean.FALSE);
                        }
                    }
                    return;
                }
                if (fieldEntries != null) {
                    for (ContentFieldEntry fieldEntry : fieldEntries) {
                        if (fieldEntry == null) {
                            continue;
                        }
                        Long areaFieldId = fieldEntry.getAreaFieldId();
                        // A missing field display flag counts as hidden. When two entries share a
                        // field id, the later entry's flag overwrites the earlier one.
                        Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
                        areaFieldPermMap.put(areaFieldId, fieldDisplay);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the form has no control with that key, so an absent label is skipped
     * rather than failing.
     */
    private void setLabelText(IFormView view, String label, String value) {
        Label number = view.getControl(label);
        if (number != null) {
            number.setText(value);
        }
    }
}
