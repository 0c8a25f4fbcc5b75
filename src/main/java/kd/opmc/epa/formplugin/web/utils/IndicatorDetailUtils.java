/*
 * Drives the indicator detail side panel of an evaluation form. When a row in an indicator entry
 * grid is selected, it fills the parent view's labels, numbered field panels and other-evaluations
 * list, and shows or hides panel groups there. showIndicatorDetail is the entry point:
 * setDetailInfo loads the indicator's evaluation history and hands it to showEvaluationList, while
 * setIndicatorDetail renders configured fields into up to 40 numbered key/value label pairs.
 * History rows are grouped by node, names are masked by isAnonymous, and scores, levels and
 * comments are filtered by isShowFieldByPermission, then sent as JSON to an embedded flow-node
 * form. Shared state lives mostly in the parent page cache: clickedId, confId, isHideSoePanel and
 * indicatorIds.
 */
package kd.opmc.epa.formplugin.web.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaIndAssignEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * 指标详情工具类
 *
 */
public class IndicatorDetailUtils {
    /**
     * Singleton services obtained once at class load; every static method below reaches the
     * backend only through these four instances.
     */
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
    private static final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService.getInstance();
    private static final ObjGenAreaIndAssignEntityService OBJ_GEN_AREA_IND_ASSIGN_ENTITY_SERVICE = ObjGenAreaIndAssignEntityService.getInstance();
    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();


    /**
     * Config rows are rendered in setIndicatorDetail only when their area field category equals
     * this code.
     */
    private static final String RAREAFIELDREG_CATEGORY_INDICATORDES = "10";
    /**
     * Number of indicatorap/indicatorkey/indicatorval control triples on the parent form; panels
     * after the last filled one, up to this bound, are hidden.
     */
    private static final int MAXSEQ = 40;
    /**
     * setDetailInfo shows the viewdetail control only when the history list has more entries than
     * this.
     */
    private static final int MAX_ROLE_COUNT = 2;
    /**
     * areaMarker value that routes showEvaluationList to assembleCommonEvaluationData; every other
     * value uses assembleSumEvaluationData.
     */
    private static final String COMMON_AREA_CLICKED = "2";
    /**
     * Replaces both the role name and the evaluator name when a history entry is anonymised.
     */
    private static final String ANONYMOUS_STR = "***";

    /**
     * 显示指标详情
     *
     * @param entryGrid
     * @param view
     * @param indctrArea
     * @param areaMarker
     */
    public static void showIndicatorDetail(EntryGrid entryGrid, IFormView view, AreaRegEnum indctrArea, String areaMarker) {
        // Reset first, so an empty selection or a repeated click still leaves isHideSoePanel as
        // "false"; only setIndicatorDetail can turn it to "true", and only for the normal
        // indicator area.
        IFormView parentView = view.getParentView();
        parentView.getPageCache().put("isHideSoePanel", "false");

        // With no selected row the method returns here, before any panel visibility changes.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        hideEmptyAp(parentView);

        // When isCloseRight is "true" the right-hand panels stay collapsed, but the labels and
        // lists below are still refreshed so they are current when reopened.
        String isCloseRight = parentView.getPageCache().get("isCloseRight");

        if (!HRStringUtils.equals(isCloseRight, "true")) {
            showCloseVector(parentView);

            // 显示评价详情面板
            parentView.setVisible(Boolean.TRUE, new String[]{"actevaldetial"});

            //显示指标面板
            parentView.setVisible(Boolean.TRUE, new String[]{"indicatorpanelap"});
        }

        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();

        // Only the first selected row is shown, even when several rows are selected.
        DynamicObject dataEntity = dataEntitys[selectRows[0]];

        DynamicObject indicator = (DynamicObject) dataEntity.get("indicator");
        if (indicator != null) {
            String curIndicatorId = indicator.getPkValue().toString();
            // clickedId holds the id of the last indicator rendered; a second click on the same
            // indicator returns before any query. showEmptyap stores "emptyap" here, so the next
            // indicator click always renders.
            String clickedId = parentView.getPageCache().get("clickedId");
            if (HRStringUtils.equals(curIndicatorId, clickedId)) {
                return;
            }
            // The plain name is set first; for the normal area it is overwritten below with a
            // score or weight suffix.
            String indctrname = indicator.getString("indctrname");
            setLabelText("indicatorlabel", indctrname, parentView);
            // 设置变动指标分
            if (indctrArea.getAreaPkId().equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                // For the normal area the row's indicator is replaced by the record returned from
                // the assignment service, and that replaced object is also what setIndicatorDetail
                // reads.
                indicator = OBJ_GEN_AREA_IND_ASSIGN_ENTITY_SERVICE.queryOne(indicator.getPkValue());
                // The scorecalcway custom parameter picks the suffix; any value other than SUM or
                // WEIGHT keeps the plain name.
                String scoreCalcWay = (String) view.getFormShowParameter().getCustomParam("scorecalcway");

                if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {// 分数

                    BigDecimal indctrscore = indicator.getBigDecimal("indctrscore");
                    // stripTrailingZeros plus toPlainString gives a short plain form: 20.50
                    // becomes " (20.5)" and 100 becomes " (100)" rather than exponent notation.
                    String indctrscoreStr = " (" + indctrscore.stripTrailingZeros().toPlainString() + ")";
                    setLabelText("indicatorlabel", indctrname + indctrscoreStr, parentView);

                } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {// 权重

                    BigDecimal indctrWeight = indicator.getBigDecimal("weight");
                    // Weight is shown as a percentage, e.g. a stored 30.00 gives " (30%)".
                    String indctrWeightStr = " (" + indctrWeight.stripTrailingZeros().toPlainString() + "%)";
                    setLabelText("indicatorlabel", indctrname + indctrWeightStr, parentView);

                }
            }
            // 设置指标的其他评价情况
            setDetailInfo(dataEntity, parentView, indctrArea, areaMarker);
            // 设置指标详情
            setIndicatorDetail(view, indctrArea, indicator);
            // Order matters: the panels are filled first, the actevaldetial container is
            // refreshed, the parent's pending actions are sent through this view, and only then is
            // clickedId recorded.
            parentView.updateView("actevaldetial");
            view.sendFormAction(parentView);
            parentView.getPageCache().put("clickedId", curIndicatorId);
        }
    }

    /**
     * Fills numbered key/value label pairs for each configured indicator-description field the
     * user may display, then hides unused pairs. confId in the parent cache selects a normal or
     * plus-minus configuration and must be a numeric string for those areas; any other area leaves
     * conf null and returns without touching the numbered panels.
     */
    private static void setIndicatorDetail(IFormView view, AreaRegEnum indctrArea, DynamicObject indicator) {

        IFormView parentView = view.getParentView();

        String confId = parentView.getPageCache().get("confId");
        DynamicObject conf = null;
        if (indctrArea.name().equals("NORM_INDCTR_AREA")) {
            conf = ACTIVITY_SERVICE.queryNormalConfigByPk(Long.valueOf(confId));
            // Only the normal-area configuration updates the isHideSoePanel cache entry.
            isHideSoePanel(conf, parentView);
        } else if (indctrArea.name().equals("PLUS_MINUS_AREA")) {
            conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(Long.valueOf(confId));
        }
        if (conf == null) return;
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");

        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Field permissions come from the form show parameter and are keyed by area field id; a
        // field with no permission entry is treated as neither displayable nor modifiable.
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);
        // These three fields already appear in the header label, so they never take a numbered
        // slot.
        List blackList = Arrays.asList("indctrname", "weight", "indctrscore");

        // seq is the 1-based suffix of the last control triple filled; it only grows when a field
        // is actually rendered.
        int seq = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        if (entryEntity != null) {
            for (DynamicObject configCol : entryEntity) {
                String fieldNumber = configCol.getString("areafield.number");

                // Configured fields that the indicator entity lacks are skipped without consuming
                // a slot.
                if (!indicator.containsProperty(fieldNumber)) continue;
                String fieldCategory = configCol.getString("areafield.category");
                String fieldcustname = configCol.getString("fieldcustname");
                long areaFieldId = configCol.getLong("areafield.id");

                ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
                Boolean displayItem = Boolean.FALSE;
                Boolean modifyItem = Boolean.FALSE;
                if (permFileDto != null) {
                    // A null display or modify flag from the permission entry counts as false.
                    displayItem = permFileDto.getFieldDisplayItem() == null ? Boolean.FALSE : permFileDto.getFieldDisplayItem();
                    modifyItem = permFileDto.getFieldModifyItem() == null ? Boolean.FALSE : permFileDto.getFieldModifyItem();
                }

                if (fieldCategory.equals(RAREAFIELDREG_CATEGORY_INDICATORDES) && !blackList.contains(fieldNumber)) {
                    if (displayItem) {
                        // A displayable field takes a slot unless it is a customfiled field that
                        // is also modifiable; such editable custom fields are excluded from this
                        // read-only list.
                        if (!(fieldNumber.startsWith("customfiled") && modifyItem)) {
                            seq++;
                            parentView.setVisible(Boolean.TRUE, new String[]{"indicatorap" + seq});
                            Label keyLabel = (Label) parentView.getControl("indicatorkey" + seq);
                            keyLabel.setText(fieldcustname + "：");
                            Label valueLabel = (Label) parentView.getControl("indicatorval" + seq);
                            String fieldValue = indicator.getString(fieldNumber);
                            // The "-" placeholder is only used by the final string branch; the
                            // date and number branches format their own values.
                            if (fieldValue == null || HRStringUtils.equals(fieldValue, "")){
                                fieldValue = "-";
                            }

                            // evaltype is a combo property, so its stored value is translated
                            // through getEnumName into the item name.
                            if (fieldNumber.equals("evaltype")) {
                                String evaltype = getEnumName(indicator, "evaltype");
                                valueLabel.setText(evaltype);
                            } else {
                                // The runtime type of the raw value picks the format: Date as
                                // year-month-day, BigDecimal by numaccuracy, anything else as its
                                // string.
                                Object value = indicator.get(fieldNumber);
                                if (value instanceof Date) {
                                    String dateFormate = format.format(value);
                                    valueLabel.setText(dateFormate);
                                    if (dateFormate == null || HRStringUtils.equals(dateFormate,"")){
                                        valueLabel.setText("-");
                                    }
                                } else if (value instanceof BigDecimal) {
                                    String numaccuracyStr = (String) view.getFormShowParameter().getCustomParam("numaccuracy");
                                    if (numaccuracyStr != null) {
                                        // setScale rounds half up when digits would be dropped,
                                        // so values with more decimals than numaccuracy are
                                        // rounded to numaccuracy places. For
                                        // example, 3.50 with accuracy 3 shows "3.500". Without the
                                        // numaccuracy parameter the label is not set.
                                        int numaccuracy = Integer.parseInt(numaccuracyStr);
                                        // A null number is shown as zero at the configured scale,
                                        // e.g. "0.00" with accuracy 2.
                                        BigDecimal bigDecimalVal = indicator.getBigDecimal(fieldNumber) == null ? BigDecimal.ZERO : indicator.getBigDecimal(fieldNumber);
                                        valueLabel.setText(bigDecimalVal.setScale(numaccuracy, RoundingMode.HALF_UP).toPlainString());
                                    }
                                } else {
                                    valueLabel.setText(fieldValue);
                                }

                            }
                        }
                    }
                }
            }
        }
        // 将多余的指标详情面板设置不可见
        for (int i = seq + 1; i <= MAXSEQ; i++) {
            // Hides slots seq+1 through MAXSEQ; e.g. after 3 rendered fields, indicatorap4 to
            // indicatorap40 are hidden, so leftovers from a previously shown indicator disappear.
            parentView.setVisible(Boolean.FALSE, new String[]{"indicatorap" + i});
        }
    }

    /**
     * Indexes permission entries by area field id, skipping null entries; a null list gives an
     * empty map, and for duplicate ids the later entry wins.
     */
    private static Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap(16);
        if (fieldEntryEvaDtos != null) {
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null) {
                    continue;
                }
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }
        return filePermMap;
    }

    /**
     * Writes "true" to isHideSoePanel when the configuration's isalloweval flag is false, and
     * "false" otherwise.
     */
    private static void isHideSoePanel(DynamicObject conf, IFormView parentView) {
        boolean isalloweval = conf.getBoolean("isalloweval");
        if (isalloweval == false) {
            parentView.getPageCache().put("isHideSoePanel", "true");
        } else {
            parentView.getPageCache().put("isHideSoePanel", "false");
        }
    }


    /**
     * Reads the stored value of the named property and returns the result of the property's
     * ComboProp getItemByName for it; the property must be a ComboProp or the cast fails.
     */
    private static String getEnumName(DynamicObject indicatorObj, String label) {
        String labelValue = indicatorObj.getString(label);
        DataEntityPropertyCollection properties = indicatorObj.getDataEntityType().getProperties();
        ComboProp comboUnitProp = (ComboProp) properties.get(label);
        return comboUnitProp.getItemByName(labelValue);
    }

    private static void hideEmptyAp(IFormView parentView) {
        // Exact inverse of the visibility switch in showEmptyap, so moving from the empty
        // placeholder to an indicator restores the list panels.
        parentView.setVisible(Boolean.FALSE, new String[]{"emptyap"});
        parentView.setVisible(Boolean.TRUE, new String[]{"otherevaltitle", "evaluationlist", "indicatorpanelap"});
    }

    /**
     * 显示关闭评价详情面板按钮
     *
     * @param parentView
     */
    private static void showCloseVector(IFormView parentView) {
        // Swaps the arrow controls so the close arrow is offered while the detail panel is open.
        parentView.setVisible(Boolean.FALSE, new String[]{"openrightvectorap"});
        parentView.setVisible(Boolean.TRUE, new String[]{"closerightvectorap"});
    }

    /**
     * 设置指标的其他评价信息
     *
     * @param dataEntity
     * @param parentView
     */
    private static void setDetailInfo(DynamicObject dataEntity, IFormView parentView, AreaRegEnum indctrArea, String areaMarker) {
        // Normal and plus-minus areas set the otherevalap grow value to 0; every other area, like
        // showEmptyap, sets it to 1.
        if (indctrArea.name().equals("NORM_INDCTR_AREA") || indctrArea.name().equals("PLUS_MINUS_AREA")) {
            setGrow(0, parentView);
        } else {
            setGrow(1, parentView);
        }
        // The single id and the area are serialised into the parent cache under indicatorIds and
        // indctrArea.
        long indicatorId = dataEntity.getLong("indicator.id");

        List<Long> indicatorIds = Collections.singletonList(indicatorId);
        parentView.getPageCache().put("indicatorIds", SerializationUtils.toJsonString(indicatorIds));
        parentView.getPageCache().put("indctrArea", SerializationUtils.toJsonString(indctrArea));

        // The history map is keyed by indicator id; no entry for this id hides the
        // other-evaluations block.
        Map<Long, List<DynamicObject>> recordHisMap = APP_SERVICE.queryIndicatorEvalRecordHisDesc(indicatorIds, indctrArea);
        List<DynamicObject> hisList = recordHisMap.get(indicatorId);

        if (hisList == null) {
            parentView.setVisible(Boolean.FALSE, new String[]{"otherevalap"});
        } else {
            parentView.setVisible(Boolean.TRUE, new String[]{"otherevalap"});
        }

        // With three or more history records the viewdetail control appears; two or fewer, or
        // none, hide it.
        if (hisList != null && hisList.size() > MAX_ROLE_COUNT) {
            parentView.setVisible(Boolean.TRUE, new String[]{"viewdetail"});
        } else {
            parentView.setVisible(Boolean.FALSE, new String[]{"viewdetail"});
        }
        // A null history list is passed through, and showEvaluationList then opens the node form
        // with an empty map; at most 2 roles are requested per node.
        showEvaluationList(hisList, parentView, "evaluationlist", 2, areaMarker);
    }

    /**
     * 设置面板伸缩状态
     *
     * @param growVal
     * @param view
     */
    private static void setGrow(int growVal, IFormView view) {
        // The grow value is written to otherevalap's metadata under the "gr" key.
        Map<String, Object> propsMap = new HashMap(16);
        propsMap.put("gr", growVal);
        view.updateControlMetadata("otherevalap", propsMap);
    }

    /**
     * 设置评价列表
     *
     * @param hisList
     * @param view
     * @param targetKey
     * @param maxRoleCount
     * @param areaMarker
     */
    public static void showEvaluationList(List<DynamicObject> hisList, IFormView view, String targetKey, int maxRoleCount, String areaMarker) {
        // 节点ID__SEPARATOR__节点名称__SEPARATOR__节点权重 —> [评价1,评价2...]
        LinkedHashMap<String, Object> nodeMap = new LinkedHashMap<>(16);
        // Without history no permission or task queries run, and the embedded form receives "{}".
        if (hisList != null) {
            // 获取当前任务的权限配置
            String taskIdStr = (String) view.getFormShowParameter().getCustomParam("taskId");
            // A missing or empty taskId parameter leaves taskId null, and that null is passed to
            // queryPermissionConfig.
            Long taskId = null;
            if (!HRStringUtils.isEmpty(taskIdStr)) {
                taskId = Long.valueOf(taskIdStr);
            }
            Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(taskId);
            // One task id per history row, duplicates included; the queried tasks must have
            // distinct ids, since Collectors.toMap throws on a repeated key.
            List<Long> taskIdList = hisList.stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
            DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
            // taskMap lets each history row reach its task's node definition id, which is the key
            // into permCfgMap for anonymity settings.
            Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
            //查询节点设置
            Map<Long, Object> permCfgMap = APP_SERVICE.queryBatchProcessPermSettingScope(taskIdList);

            //公共部分评价历史数据
            if (areaMarker.equals(COMMON_AREA_CLICKED)) {
                // Both assemblers return an insertion-ordered map from a node key to that node's
                // list of entry maps.
                nodeMap = assembleCommonEvaluationData(hisList, view, permCfgMap, permissionConfig, taskMap, targetKey);
            } else {//高减区、加分区、常规指标区
                nodeMap = assembleSumEvaluationData(hisList, view, permCfgMap, permissionConfig, taskMap, targetKey);
            }
        }

        // The flow-node form is opened inside the targetKey container of the given view, with the
        // grouped history as a JSON string and the role limit as custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_actevalind_flownode");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCustomParam("flowNodeMap", JSON.toJSONString(nodeMap));
        showParameter.setCustomParam("maxRoleCount", maxRoleCount);
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }

    /**
     * 公共评价历史信息
     *
     * @param hisList
     * @param view
     * @param permCfgMap
     * @param permissionConfig 当前节点信息
     * @param taskMap
     * @param targetKey
     * @return
     */
    public static LinkedHashMap<String, Object> assembleCommonEvaluationData(List<DynamicObject> hisList, IFormView view, Map<Long, Object> permCfgMap, Map<String, Object> permissionConfig, Map<Long, DynamicObject> taskMap, String targetKey) {
        // 当前人员流程中的排序号、节点排序号
        int currentTurnoversort = (int)permissionConfig.get("turnoversort");
        // permissionConfig must hold turnoversort and flowrunodeIndex as Integers; unboxing a
        // missing value throws a NullPointerException.
        int currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");
        LinkedHashMap<String, Object> newHisMap = new LinkedHashMap<>(16);
        // Rows are processed in the order returned by the history query, and that order decides
        // the order of groups and entries.
        if (hisList != null && hisList.size() > 0) {
            for (DynamicObject his : hisList) {
                Long taskId = his.getLong("flowrutask.id");
                DynamicObject taskInfo = taskMap.get(taskId);
                int flowrunodeIndex = his.getInt("flowrunode.index");
                String flowrunodeName = his.getString("flowrunode.name");
                BigDecimal flowrunodeWeight = his.getBigDecimal("flowrunode.nodeweight");
                String flowrunodeId = his.getString("flowrunode.id");
                String flowruroleName = his.getString("flowrurole.name");
                Long flowruroleId = his.getLong("flowrurole.id");
                String modifierPicturefield = his.getString("modifier.picturefield");
                String modifierName = his.getString("modifier.name");
                long modifierId = his.getLong("modifier.id");
                BigDecimal soe = his.getBigDecimal("soe");
                String evaldesc = his.getString("evaldesc");
                //匿名配置设置
                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
                Map<String, Object> anonymousConfig = (Map<String, Object>)permCfgMap.get(flowDefNodeId);
                //在其他评价中添加，评价人的流程中的排序号
                permissionConfig.put("histurnoversort", his.getInt("flowrurole.turnoversort"));
                permissionConfig.put("hisflowrurole", his.getLong("flowrurole.id"));

                // The group key joins node id, name and normalised weight with "__SEPARATOR__",
                // e.g. weight 50.00 gives "...__SEPARATOR__50"; re-putting an existing key in a
                // LinkedHashMap keeps its original position.
                List<Map<String, Object>> hisItemList = (List<Map<String, Object>>)newHisMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString());
                if (hisItemList == null) {
                    hisItemList = new ArrayList<>(10);
                }

                Map<String, Object> flowrunodeMap = new HashMap<>(16);
                Long evalflowinsId = 0L;
                // In the viewdetailap container the evaluation flow instance is read from the
                // parent view's data entity, otherwise from this view's own model.
                if (HRStringUtils.equals(targetKey, "viewdetailap")) {
                    evalflowinsId = view.getParentView().getModel().getDataEntity().getLong("evalflowins.id");
                } else {
                    evalflowinsId = view.getModel().getDataEntity().getLong("evalflowins.id");
                }
                //判断是否匿名
                boolean anonymous = isAnonymous(anonymousConfig, modifierId, evalflowinsId, flowrunodeIndex, flowruroleId, currentNodeIndex, currentTurnoversort, view);
                // Masking clears the picture and replaces both names, but scores and descriptions
                // are still governed separately by the permission checks below.
                if (anonymous) {// 匿名
                    flowruroleName = ANONYMOUS_STR;//显示*
                    modifierPicturefield = "";
                    modifierName = ANONYMOUS_STR;//显示*
                }
                flowrunodeMap.put("flowruroleName", flowruroleName);
                flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                flowrunodeMap.put("modifierName", modifierName);
                // 判断分数——有查看权限且评价分不为空时才显示
                boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "scope");
                if (isShowSoe) {
                    // A null score is left out of the entry even when its display is permitted.
                    if (soe != null) {
                        flowrunodeMap.put("soe", soe.stripTrailingZeros().toPlainString());
                    }
                }
                // 判断描述
                boolean isShowDescription = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "description");
                if (isShowDescription) {
                    flowrunodeMap.put("evaldesc", evaldesc);
                }

                hisItemList.add(flowrunodeMap);

                newHisMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);
            }
        }
        return newHisMap;
    }


    /**
     * 判断是否匿名
     *
     * @param anonymousConfig
     * @param modifierId
     * @param evalflowinsId
     * @param flowrunodeIndex
     * @param flowruroleId
     * @param currentNodeIndex
     * @param currentTurnoversort
     * @param view
     * @return
     */
    private static boolean isAnonymous(Map<String, Object> anonymousConfig, Long modifierId, Long evalflowinsId, int flowrunodeIndex, Long flowruroleId, int currentNodeIndex, int currentTurnoversort, IFormView view) {
        // 工作流节点数据
        WorkflowRuProcBo flowRuProcBo = FLOW_RUN_SUP_DOMAIN_SERVICE.getRuProcInstance(evalflowinsId);
        // The running process's node list is what isBeforeRole uses to look up the roles of the
        // current node.
        List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();

        // No config for the node means the entry is never masked; a config without an "anonymous"
        // value keeps the default and is not masked either.
        String anonymous = "not_anonymous";
        if (anonymousConfig == null) {
            return false;
        } else {
            if (anonymousConfig.get("anonymous") != null) {
                anonymous = anonymousConfig.get("anonymous").toString();
            }
        }
        boolean flag = false;
        // Only the exact value "anonymous" enables masking, and then only for rows that
        // isBeforeRole accepts.
        if ("anonymous".equals(anonymous)) {
            if (isBeforeRole(flowrunodeIndex, currentNodeIndex, flowruroleId, flowRuNodeBoList, currentTurnoversort, view)) {// 是否是前序节点，包括管理员
                flag = true;
            }
        }
        //当前用户本人的评价，不匿名
        long currUserId = RequestContext.get().getCurrUserId();
        // The evaluator's own entries are never masked, overriding the result above; the Long is
        // unboxed and compared by value.
        if (modifierId == currUserId) {
            flag = false;
        }
        return flag;
    }

    /**
     * 判断是否是前序节点，或者审批人中包括管理员，相当于步骤同级但是管控中多个角色
     *
     * @param flowrunodeIndex
     * @param currentNodeIndex
     * @param flowruroleId
     * @param flowRuNodeBoList
     * @param currentTurnoversort
     */
    private static boolean isBeforeRole(int flowrunodeIndex, int currentNodeIndex, Long flowruroleId, List<FlowRuNodeBo> flowRuNodeBoList, int currentTurnoversort, IFormView view) {
        // 管理员
        String actEvalObjUserId = view.getPageCache().get("actEvalObjUserId");
        if (HRStringUtils.equals(view.getEntityId(), "epa_actevalobj_viewdetail")) {
            actEvalObjUserId = view.getParentView().getPageCache().get("actEvalObjUserId");
        }
        long currUserId = RequestContext.get().getCurrUserId();
        // 一个人在多个角色。应该是，至少有一个是前序节点
        if (HRStringUtils.equals(String.valueOf(currUserId), actEvalObjUserId)) {
            return true;
        }
        // A row at a higher node index than the current one counts; e.g. row node 3 with current
        // node 2 returns true.
        if (flowrunodeIndex > currentNodeIndex) {// 当前节点的前序节点，
            return true;
        } else if (flowrunodeIndex == currentNodeIndex && currentNodeIndex > 0) {//查看当前节点同级的
            // 角色为前序节点或处理人为管理员
            if (flowRuNodeBoList != null && flowRuNodeBoList.size() >= currentNodeIndex) {
                FlowRuNodeBo flowRuNodeBo = flowRuNodeBoList.get(currentNodeIndex - 1);
                if (flowRuNodeBo != null) {
                    List<FlowRuRoleBo> flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();
                    if (flowRuRoleBoList != null) {
                        // If the row's role is not among the current node's roles, turnoversort
                        // stays 0; when the role appears more than once, the last match wins.
                        int turnoversort = 0;
                        for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
                            Long pkValue = (Long)flowRuRoleBo.getFlowRuRole().getPkValue();
                            if (HRObjectUtils.equals(pkValue, flowruroleId)) {
                                turnoversort = (Integer)flowRuRoleBo.getFlowRuRole().get("turnoversort");
                            }
                        }
                        // Same-node rows count when the row role's order is at least the current
                        // user's; e.g. row order 3 and current 2 gives true, row order 1 gives
                        // false.
                        if (turnoversort >= currentTurnoversort) {// 当前人员的组序号，
                            return true;
                        }
                    }
                }
            }
        }
        // Rows at lower node indexes, and same-node rows at index 0 or without role data, are not
        // counted.
        return false;
    }

    /**
     * 是否显示字段（根据节点配置：分数，评语的显示范围）
     *
     * @param permissionConfig
     * @param flowrunodeIndex
     * @param modifierId
     * @param field            字段名
     * @return
     */
    private static boolean isShowFieldByPermission(Map<String, Object> permissionConfig, int flowrunodeIndex, long modifierId, String field) {
        // When no scope is configured for the field it is hidden.
        boolean isShow = false;
        String scope = (String)permissionConfig.get(field);// 查看其他评价配置
        if (scope == null) {
            return isShow;
        }
        // The current node index is read here, so permissionConfig must contain flowrunodeIndex
        // whenever the scope is set.
        int currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");

        // An unrecognised scope string falls through the switch and leaves the field hidden.
        switch (scope) {
            case "show_self": // 本人可见
                long currUserId = RequestContext.get().getCurrUserId();
                isShow = modifierId == currUserId ? true : false;
                break;
            case "show_selfnode": // 本节点可见
                isShow = flowrunodeIndex == currentNodeIndex ? true : false;
                break;
            case "show_pre": // 前序节点可见
                // show_pre includes the same node: with current node 2, rows at nodes 1 and 2 are
                // shown and node 3 is hidden.
                isShow = flowrunodeIndex <= currentNodeIndex ? true : false;
                break;
            case "show_all": // 所有节点可见
                isShow = true;
                break;
            case "show_selfandpre":// 本人和前序角色可见
                currUserId = RequestContext.get().getCurrUserId();
                // For show_selfandpre the user's own entries are always shown, before any node
                // comparison.
                if (modifierId == currUserId) {//自己
                    return true;
                }
                // Unlike show_pre, only strictly lower node indexes pass directly; same-node rows
                // are settled by isShowBySelfAndPre and higher ones are hidden.
                if (flowrunodeIndex < currentNodeIndex) {//前序节点
                    isShow = true;
                } else if (flowrunodeIndex == currentNodeIndex) {//同级别的判断
                    // 当前用户的流程角色的顺序号与评价人的顺序号（本人角色也可能有多个）
                    isShow = isShowBySelfAndPre(permissionConfig, modifierId, currUserId);
                } else {//后续节点
                    isShow = false;
                }
                break;
        }
        return isShow;
    }

    /**
     * 获取等级显示文本
     *
     * @param ruleId
     * @param ole
     * @return
     */
    public static String getOleShowText(Long ruleId, String ole) {
        // Without a rule id there is nothing to resolve, and the level shows as null.
        if (ruleId == null) {
            return null;
        }
        // The rule's level items are queried on every call, so the sum assembler queries once per
        // history row.
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
        if (perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {
                if (perfLevelItem == null) {
                    continue;
                }
                String perfLevelItemValue = perfLevelItem.getValue();
                // A null level never matches; the first item with an equal value and a non-null
                // caption decides the text, and no match returns null.
                if (ole != null && ole.equals(perfLevelItemValue)) {
                    LocaleString caption = perfLevelItem.getCaption();
                    if (caption != null) {
                        return caption.getLocaleValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 组装高减区、加分区、常规指标区的评价历史
     *
     * @param hisList
     * @param view
     * @param permCfgMap
     * @param permissionConfig
     * @param taskMap
     * @param targetKey
     * @return
     */
    public static LinkedHashMap<String, Object> assembleSumEvaluationData(List<DynamicObject> hisList, IFormView view, Map<Long, Object> permCfgMap, Map<String, Object> permissionConfig, Map<Long, DynamicObject> taskMap, String targetKey) {
        // Same precondition as the common assembler: turnoversort and flowrunodeIndex must be
        // present Integers in permissionConfig.
        int currentTurnoversort = (int)permissionConfig.get("turnoversort");
        int currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");
        LinkedHashMap<String, Object> newHisMap = new LinkedHashMap<>(16);
        // ruleId comes from this view's own page cache; when absent, getOleShowText returns null
        // and a permitted level is shown as null.
        String ruleIdStr = view.getPageCache().get("ruleId");

        // iscrossnode is reset to "false" on every call and becomes "true" if any row's node
        // allows crossing.
        view.getPageCache().put("iscrossnode", "false");
        // hisList must be non-null here; showEvaluationList only calls this when history exists.
        for (DynamicObject his : hisList) {
            Long taskId = his.getLong("flowrutask.id");
            DynamicObject taskInfo = taskMap.get(taskId);

            int flowrunodeIndex = his.getInt("flowrunode.index");
            String flowrunodeName = his.getString("flowrunode.name");
            BigDecimal flowrunodeWeight = his.getBigDecimal("flowrunode.nodeweight");
            String flowruroleName = his.getString("flowrurole.name");
            Long flowruroleId = his.getLong("flowrurole.id");
            String flowrunodeId = his.getString("flowrunode.id");
            // In the sum area the evaluator comes from the handler fields and the score, level and
            // comment from the sum record.
            String modifierPicturefield = his.getString("handlerhead");
            String modifierName = his.getString("handler.name");
            long modifierId = his.getLong("handler.id");
            BigDecimal soe = his.getBigDecimal("sumrecord.ose");
            String evaldesc = his.getString("sumrecord.eval");
            String ole = his.getString("sumrecord.ole");

            Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
            Map<String, Object> anonymousConfig = (Map<String, Object>)permCfgMap.get(flowDefNodeId);
            //在其他评价中添加，评价人的流程中的排序号
            permissionConfig.put("histurnoversort", his.getInt("flowrurole.turnoversort"));
            permissionConfig.put("hisflowrurole", his.getLong("flowrurole.id"));

            Long ruleId = null;
            if (ruleIdStr != null) {
                ruleId = Long.valueOf(ruleIdStr);
            }
            String oleShowText = getOleShowText(ruleId, ole);

            List<Map<String, Object>> hisItemList = (List<Map<String, Object>>)newHisMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString());
            if (hisItemList == null) {
                hisItemList = new ArrayList<>(10);
            }
            boolean iscrossnode = his.getBoolean("flowrunode.iscrossnode");
            if (!iscrossnode) {//不允许跨组
                Map<String, Object> flowrunodeMap = new HashMap<>(16);
                Long evalflowinsId = 0L;
                if (HRStringUtils.equals(targetKey, "viewdetailap")) {
                    evalflowinsId = view.getParentView().getModel().getDataEntity().getLong("evalflowins.id");
                } else {
                    evalflowinsId = view.getModel().getDataEntity().getLong("evalflowins.id");
                }
                //校验匿名显示
                boolean anonymous = isAnonymous(anonymousConfig, modifierId, evalflowinsId, flowrunodeIndex, flowruroleId, currentNodeIndex, currentTurnoversort, view);
                if (anonymous) {// 匿名
                    flowruroleName = ANONYMOUS_STR;//显示*
                    modifierPicturefield = "";
                    modifierName = ANONYMOUS_STR;//显示*
                }
                flowrunodeMap.put("flowruroleName", flowruroleName);
                flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                flowrunodeMap.put("modifierName", modifierName);
                // 分数处理
                boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                // A score is added only when permitted and non-null; the level and comment are
                // added whenever permitted, even if null.
                if (isShowSoe && soe != null) {
                    flowrunodeMap.put("soe", soe.stripTrailingZeros().toPlainString());
                }
                // 等级处理
                boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                if (isShowOle) {
                    flowrunodeMap.put("ole", oleShowText);
                }
                // 评语处理
                boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                if (isShowEvaldesc) {
                    flowrunodeMap.put("evaldesc", evaldesc);
                }
                hisItemList.add(flowrunodeMap);
            } else {
                view.getPageCache().put("iscrossnode", "true");
            }
            newHisMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);
        }
        return newHisMap;
    }

    /**
     * 设置标签文本
     *
     * @param label
     * @param text
     * @param parentView
     */
    private static void setLabelText(String label, String text, IFormView parentView) {
        // A missing label control is ignored rather than failing.
        Label activityNameLab = (Label) parentView.getControl(label);
        if (activityNameLab != null) {
            activityNameLab.setText(text);
        }
    }

    /**
     * 显示指标空面板
     *
     * @param view
     * @param cacheKey
     */
    public static void showEmptyap(IFormView view, String cacheKey) {
        // 获取父类视图
        IFormView parentView = view.getParentView();
        // Used when a non-indicator area is clicked: the other-evaluations block is shown with the
        // empty placeholder instead of the list panels.
        parentView.setVisible(Boolean.TRUE, new String[]{"otherevalap"});

        // The area title is read from this view's own cache under the caller's key and shown in
        // the indicator label.
        String areaTitle = view.getPageCache().get(cacheKey);

        Label indicatorlabel = (Label) parentView.getControl("indicatorlabel");
        if (indicatorlabel != null) {
            indicatorlabel.setText(areaTitle);
        }

        // 显示空面板
        parentView.setVisible(Boolean.TRUE, new String[]{"emptyap"});
        parentView.setVisible(Boolean.FALSE, new String[]{"otherevaltitle", "evaluationlist", "indicatorpanelap"});
        // Grow value 1, matching the non-indicator areas in setDetailInfo.
        setGrow(1, parentView);
        view.sendFormAction(parentView);
        // The "emptyap" sentinel can never equal an indicator id, so the next indicator click is
        // never treated as a repeat.
        parentView.getPageCache().put("clickedId", "emptyap");
    }

    /**
     * 本人和前序角色一组节点查看：当前用户的流程角色的顺序号与评价人的顺序号
     *
     * @param permissionConfig
     * @param modifierId
     * @param currUserId
     */
    public static boolean isShowBySelfAndPre(Map<String, Object> permissionConfig, long modifierId, long currUserId) {
        // Reads both role orders and both role ids; the history values are the ones the assemblers
        // stored for the row being checked.
        Integer curTurnOverSort = (Integer)permissionConfig.get("turnoversort");
        Integer turnOverSort = (Integer)permissionConfig.get("histurnoversort");

        Long hisFlowruRole = (Long)permissionConfig.get("hisflowrurole");
        Long flowRuRole = (Long)permissionConfig.get("flowruroleId");

        // Missing orders count as 0 and a missing history role as 0; flowruroleId itself must be
        // present, since compareTo with null throws.
        int curTurnOverSortInt = curTurnOverSort == null ? 0 : curTurnOverSort;
        int turnOverSortInt = turnOverSort == null ? 0 : turnOverSort;
        if (hisFlowruRole == null) {
            hisFlowruRole = 0L;
        }
        boolean isShow;
        // 角色相同，判断是否为当前人员
        if (hisFlowruRole.compareTo(flowRuRole) == 0) {
            isShow = modifierId == currUserId;
        }
        // 角色不同，表格中的人员顺序号必须小于当前人员顺序号
        else {
            // Different roles: shown only when the current user's order is greater; e.g. current 3
            // and row 2 is shown, while equal orders are hidden.
            isShow = curTurnOverSortInt > turnOverSortInt;
        }
        return isShow;
    }
}
