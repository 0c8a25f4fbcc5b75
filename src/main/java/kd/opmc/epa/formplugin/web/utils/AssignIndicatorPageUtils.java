/*
 * Helper methods for the indicator-assignment pages. These methods embed an activity summary form,
 * read an entity's display name, and validate required indicator fields after an operation. The
 * validation reads a JSON list of required field names from the parent page's cache and checks
 * each entry row against it, skipping rows that notValidate excludes. That exclusion depends on
 * the node id, node type and the reviewer-edit flag, all held in the parent page cache. Problems
 * are reported as warnings, and the operation result succeeds only when no row fails.
 */
package kd.opmc.epa.formplugin.web.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 指标分配业务相关元数据
 */
public class AssignIndicatorPageUtils {

    private static final String CHANGE_DATE = "changeDate";


    /**
     * 绩效活动详情
     *
     * @param view
     * @param activityId
     */
    public static void showActivityCardInfo(IFormView view, Long activityId) {
        // Shows the read-only activity abstract form inside this view's "activityinfoflex"
        // container and passes it the activity id as a custom parameter.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_activityabstract");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("activityId", activityId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("activityinfoflex");
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }


    public static String getIndicatorGroupMetaName() {
        // Resolves the form number to its metadata id, loads the runtime entity metadata for that
        // id, and returns the entity's localized name as plain text.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("epa_indicatorgroup_base", MetaCategory.Form), MetaCategory.Entity);
        LocaleString name = entityMetadata.getName();
        return name.toString();
    }



    /**
     * 指标必填项校验
     *
     * @param view
     * @param args
     */
    public static void validateAreaMustEnterField(IFormView view, AfterDoOperationEventArgs args) {
        // Collects one warning per failing entry row, then sets the operation result's success
        // flag and error list from those warnings.
        String formId = view.getFormShowParameter().getFormId();
        List<OperateErrorInfo> errorInfoList = new ArrayList<>();
        OperationResult operationResult = args.getOperationResult();
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        String entityId = view.getEntityId();
        StringBuilder cacheKay = new StringBuilder("indicatorMustInput_");
        // The cache key is "indicatorMustInput_" plus the area key chosen by entity, "_", and the
        // "confid" show parameter. An entity outside the three listed adds no area part to the
        // key.
        if ("epa_genareains_assign".equals(entityId)) {
            cacheKay.append(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        } else if ("epa_addsubareains_assign".equals(entityId)) {
            cacheKay.append(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        } else if ("epa_attachareains_assign".equals(entityId)) {
            cacheKay.append(AssessRuleConstants.ATTACH_AREA_PK);
        }
        cacheKay.append("_");
        Long confid = (Long) view.getFormShowParameter().getCustomParam("confid");
        cacheKay.append(confid);
        // The required-field list is read from the parent page's cache, so it must be stored there
        // under the same key before the operation runs.
        String cacheValue = view.getParentView().getPageCache().get(cacheKay.toString());
        // With no cached list, nothing is checked: the error list stays empty, the result
        // succeeds, and the message is left unchanged.
        if (!HRStringUtils.isEmpty(cacheValue)) {
            List<String> mustInputFieldList = JSON.parseObject(cacheValue, List.class);
            for (DynamicObject insDy : entryEntity) {
                if (notValidate(view, insDy)) {
                    continue;
                }
                boolean validate = true;
                for (String field : mustInputFieldList) {
                    Object value = insDy.get(field);
                    // A field counts as missing according to isEmpty below, so a numeric zero or a
                    // false boolean counts as filled in.
                    if (isEmpty(value)) {
                        validate = false;
                    }
                    if (!validate) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Warning);
                        String indctrName;
                        if (HRStringUtils.equals(formId, "epa_attachareains_assign")) {
                            indctrName = insDy.getString("keyactname");
                        } else {
                            indctrName = insDy.getString("indctrname");
                        }
                        // Warnings are numbered in order. The second failing row gets "2.",
                        // because the list already holds one entry.
                        operateErrorInfo.setMessage(ResManager.loadKDString("{0}. {1}指标必填项存在未填写", "AssignIndicatorPageUtils_2", "opmc-epa-formplugin",
                                errorInfoList.size() + 1, indctrName));
                        errorInfoList.add(operateErrorInfo);
                        // One missing field is enough to fail the row, so each row adds at most
                        // one warning.
                        break;
                    }
                }
            }
            // 补充提交信息
            String message = view.getPageCache().get("validate_areacustname");
            // The submit message comes from this page's cache, not the parent's, and is set
            // whenever a required-field list was found.
            operationResult.setMessage(message);
        }
        operationResult.setSuccess(HRCollUtil.isEmpty(errorInfoList));
        operationResult.setAllErrorInfo(errorInfoList);
    }

    /**
     * 该指标是否不需要处理
     *
     * @param view
     * @param insDy
     * @return
     */
    private static boolean notValidate(IFormView view, DynamicObject insDy) {
        // Returns true when a row is exempt from the required-field check. The decision depends on
        // the node type and current node id that the parent page caches. Both must be present and
        // numeric, or parsing throws.
        String entityId = view.getEntityId();
        boolean isGen = "epa_addsubareains_assign".equals(entityId) || "epa_genareains_assign".equals(entityId);
        long flowRuNode = insDy.getLong("flowrunode");
        long currentNodeId = Long.parseLong(view.getParentView().getPageCache().get("currentNodeId"));
        Long typeId = Long.valueOf(view.getParentView().getPageCache().get("nodeTypeId"));
        // In an indicator-formulation node, rows are exempt in four cases. The first is
        // preinstalled rows in the attach area. The second is preinstalled, non-editable rows in
        // the general or plus-minus areas. The third is rows assigned to a different flow node.
        // The fourth is general or plus-minus rows with no flow node that cannot be edited.
        if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
            // 附加区域 && 为预制指标
            if ("epa_attachareains_assign".equals(entityId) && insDy.getBoolean("ispreinstall")) {
                return true;
            }
            // 普通/加减分区域 && 预制指标 && 不能修改
            if (isGen && insDy.getBoolean("ispreinstall") && !insDy.getBoolean("iseditable")) {
                return true;
            }
            // A flowrunode of 0 means the row belongs to no specific node, so only a nonzero id
            // that differs from the current node exempts the row here.
            if (flowRuNode != 0 && flowRuNode != currentNodeId) {
                return true;
            }
            if (isGen) {
                boolean isEdiTable = insDy.getBoolean("iseditable");
                Long flowRuNodeId = insDy.getLong("flowrunode");
                if (HRObjectUtils.equals(0L, flowRuNodeId) && !isEdiTable) {
                    return true;
                }
            }
        }
        // A missing "reviewercanedit" value parses as false, so audit nodes then skip every row.
        boolean canEdit = Boolean.parseBoolean(view.getParentView().getPageCache().get("reviewercanedit"));
        if (NodeTypeConstants.INDICATOR_AUDIT.equals(typeId)) {
            if (!canEdit) {
                return true;
            }
        }
        // Confirmation nodes never check required fields. Any node type not matched here checks
        // every row.
        if (NodeTypeConstants.INDICATOR_CONFIRM.equals(typeId)) {
            return true;
        }

        return false;

    }

    /**
     * Only four kinds of value count as empty: null, a DynamicObject whose id is 0, a blank
     * String, and an OrmLocaleValue whose text is blank. Any other value, such as a number or
     * boolean, counts as filled.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id") == 0;
        }
        if (obj instanceof String) {
            return ((String) obj).trim().equals("");
        }
        if (obj instanceof OrmLocaleValue) {
            return obj.toString() == null || obj.toString().trim().equals("");
        }
        return false;
    }

}
