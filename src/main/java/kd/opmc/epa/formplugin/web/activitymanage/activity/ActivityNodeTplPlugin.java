/*
 * Backs a dialog of node checkboxes that decides which nodes of an assessment activity's
 * performance workflow are enabled, opened from a parent view that passes the workflow type, the
 * initial tick states and the activity id as custom parameters. After data binding,
 * initNodeCheckBox ticks and shows the boxes for the workflow type, then readOnlyControl disables
 * every box up to the furthest node that already has assessment data. propertyChanged checks each
 * user toggle against the activity's in-progress or completed data, reverts it with an error when
 * it is refused, and keeps the indicator-setting and evaluation boxes ticked together. On confirm
 * the selection is validated, copied into same-key fields of the parent model and the parent's
 * node tab is closed; on cancel the boxes are rebuilt from the parent's workflow entries.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.epa.formplugin.web.utils.NodeCheckBoxMapUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @desc 活动流程配置页面（勾选界面）
 *
 */
public class ActivityNodeTplPlugin extends AbstractBasePlugIn implements IConfirmCallBack {
    /**
     * Serves both as the custom-parameter name read in afterBindData and as the field key read
     * from the parent model in beforeDoOperation and on cancel.
     */
    protected static final String EPA_WORKFLOWTYPE = "epaworkflowtype";
    /**
     * Workflow type code for the evaluation workflow; initNodeCheckBox treats an empty type the
     * same way.
     */
    private static final String EPA_EVAWORKFLOW = "10";
    private static final String EPA_INTERVIEWWORKFLOW = "20";
    /**
     * Shared singleton services; the plugin holds no per-form state in fields, so every method
     * reads what it needs from the view, the model or the parent view.
     */
    private static final ActEvalObjManageDomainService DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();
    private static final AssessActivityDomainService ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();

    /**
     * Its isOpenPerfSum flag decides whether an unticked checkbox3 is hidden, both after binding
     * and after confirm.
     */
    private static final PerfParamConfigApplicationService PERF_PARAM_CONFIG_APPLICATION_SERVICE = PerfParamConfigApplicationService.getInstance();

    /**
     * Order matters: the boxes are ticked and made visible first, and only then are the boxes with
     * existing business data disabled.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 流程类型
        String workflowType = (String)formShowParameter.getCustomParam(EPA_WORKFLOWTYPE);

        // The parent passes node id strings mapped to ticked flags, for example {"100": true};
        // each key must parse as a long in initNodeCheckBox or Long.parseLong throws.
        JSONObject checkBoxInitMapJson = (JSONObject) formShowParameter.getCustomParam("checkBoxInitMap");
        Map<String, Boolean> checkBoxInitMap = checkBoxInitMapJson.toJavaObject(Map.class);

        // 0、初始化勾选标准
        this.initNodeCheckBox(checkBoxInitMap, workflowType);

        // 1、如果活动正在进行中且已经登记了业务数据，节点设置为只读
        this.readOnlyControl();

        // With the performance-summary parameter off, checkbox3 stays visible only when it is
        // already ticked, so an existing selection can still be seen.
        if (!PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()) {
            Boolean checkbox3 = (Boolean) this.getModel().getValue("checkbox3");
            if (!checkbox3) {
                this.getView().setVisible(false, "checkbox3");
            }
        }
    }


    /**
     * Sets each node checkbox from the given map and picks which boxes are visible by workflow
     * type; a type other than "10", "20" or empty leaves every value and visibility untouched
     * apart from the final panel refresh.
     */
    private void initNodeCheckBox(Map<String, Boolean> checkBoxInitMap, String workflowType) {

        Map<Long, String> checkboxNodeMap = NodeCheckBoxMapUtils.getCheckboxNodeMap();
        // The setValue calls run between beginInit and endInit so the model takes them as initial
        // values; the container is refreshed once at the end.
        this.getModel().beginInit();

        // Evaluation workflow: nodes with a mapped checkbox get their tick from the map and are
        // shown, while node ids without a checkbox key are skipped.
        if (EPA_EVAWORKFLOW.equals(workflowType) || HRStringUtils.isEmpty(workflowType)) {
            for (Map.Entry m : checkBoxInitMap.entrySet()) {
                // 节点id
                String nodeId = (String) m.getKey();
                // 节点勾选标识
                Boolean isChecked = (Boolean) m.getValue();

                // 获取控件key
                String controlKey = checkboxNodeMap.get(Long.parseLong(nodeId));

                // A node id that has no entry in the checkbox map yields a null key, which this
                // check filters out.
                if (HRStringUtils.isNotEmpty(controlKey)) {
                    this.getModel().setValue(controlKey, isChecked);
                    this.getView().setVisible(Boolean.TRUE, new String[] {controlKey});
                }
            }

            // 不显示面谈反馈控件
            this.getView().setVisible(Boolean.FALSE, new String[] { NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey() });
            // The interview-feedback box is forced off in this workflow, whatever the parent
            // passed for it.
            this.getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.FALSE);
        } else if (EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
            // Interview workflow: every node box keeps the value passed in but is hidden, and only
            // the interview-feedback box is shown and ticked.
            for (Map.Entry m : checkBoxInitMap.entrySet()) {
                // 节点id
                String nodeId = (String) m.getKey();
                // 节点勾选标识
                Boolean isChecked = (Boolean) m.getValue();

                // 获取控件key
                String controlKey = checkboxNodeMap.get(Long.parseLong(nodeId));

                // Unlike the evaluation branch there is no empty-key check here, so every node id
                // in the map is expected to have a checkbox key.
                this.getModel().setValue(controlKey, isChecked);
                this.getView().setVisible(Boolean.FALSE, new String[] {controlKey});

            }

            this.getView().setVisible(Boolean.TRUE, new String[] { NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey() });
            this.getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.TRUE);
        }

        // Closes the initialization bracket opened above; the refresh that follows redraws the
        // whole checkbox panel in one step.
        this.getModel().endInit();
        // 更新容器
        this.getView().updateView("flexpanelap_config");
    }

    /**
     * Disables every checkbox whose node comes at or before the furthest node the activity has
     * business data in, so reached nodes can no longer be changed. Rows of the activity's
     * assessment-object headers are scanned first; archived data overrides completed data, which
     * overrides in-progress and joined data.
     */
    private void readOnlyControl() {
        Long activityId = this.getView().getFormShowParameter().getCustomParam("activity.id");

        // 查询活动下的评估对象头(列表)
        DynamicObject[] objects = DOMAIN_SERVICE.queryListByActId(activityId);
        // 是否已存在已完成/已归档的业务数据
        boolean isHaveCompleted = false, isHaveArchived = false;
        // Largest assessnode id seen among joined rows; it is compared by id value, not by
        // workflow sequence.
        long  maxNodeId = 0L;
        // 最大节点序号
        int maxNodeIndex = 0;
        // Holds at most one entry: the node id of the in-progress row with the highest nodeindex,
        // since the map is cleared before each put.
        Map<Integer, Long> maxIndexAndNodeId = new HashMap<>(16);

        for (DynamicObject object : objects) {
            String status = object.getString("assessstaus");
            int nodeIndex = object.getInt("nodeindex");

            // In-progress rows: the strict greater-than keeps the first row of an index tie, and a
            // row whose nodeindex is 0 or less is never recorded because the running maximum
            // starts at 0.
            if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(status)) {
                long nodeId = object.getLong("assessnode");
                if (nodeIndex > maxNodeIndex) {
                    maxIndexAndNodeId.clear();
                    maxNodeIndex = nodeIndex;
                    maxIndexAndNodeId.put(maxNodeIndex, nodeId);
                }
            } else if (AssessStausEnum.COMPLETED.getStatus().equals(status)) {
                // 已完成
                isHaveCompleted = true;
            } else if (AssessStausEnum.JOINED.getStatus().equals(status)) {
                // 已加入
                long nodeId = object.getLong("assessnode");
                // For example joined rows on nodes 5 and 3 leave maxNodeId at 5, whatever order
                // they come in.
                maxNodeId = nodeId > maxNodeId ? nodeId : maxNodeId;
                // When the joined maximum is the performance-summary node and the row is not of
                // the current period, the boxes the enum lists for that node are disabled straight
                // away, apart from the list built below.
                if(maxNodeId == NodeToCheckBoxEnum.PERF_SUM.getNodeId() && !object.getBoolean("iscurperiod")){
                    this.getView().setEnable(Boolean.FALSE, NodeToCheckBoxEnum.getLessThanCheckBoxByNodeId(maxNodeId));
                }
            }

            // 业务数据存在已归档
            if (ResSyncStatusEnum.ARCHIVED.getCode().equals(object.getString("ressyncstatus"))) {
                // One archived row anywhere is enough to disable boxes up to result confirmation
                // further down.
                isHaveArchived = true;
            }
        }

        // 查询绩效流程
        DynamicObject perfWorkFlow = ACTIVITY_DOMAIN_SERVICE.queryPerfWorkFlow(activityId);

        // 绩效流程节点
        Map<Long, Integer> nodeIdAndSeq = perfWorkFlow.getDynamicObjectCollection("entryentity").stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("node.id"), nodeY -> nodeY.getInt("seq"),
                (oldKey, newKey) -> oldKey));

        // 如果存在进行中数据,将节点以上的所有checkbox设置为不可编辑
        if (!maxIndexAndNodeId.isEmpty()) {
            // In-progress data takes precedence over the joined maximum; the stored node id
            // replaces it.
            maxNodeId = maxIndexAndNodeId.get(maxNodeIndex);
        }

        // Indicator setting is locked as if it were performance evaluation, so both boxes end up
        // disabled together, matching the pairing kept in propertyChanged.
        if (maxNodeId == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()) {
            // 指标制定按绩效评估节点处理
            maxNodeId = NodeTabMapEnum.EVAL_PROCESS.getNodeId();
        }

        // With no in-progress or joined rows maxNodeId stays 0, which the helper turns into a
        // threshold of sequence 0.
        List<String> checkBoxKeys = getLessThanCheckBoxByNodeId(nodeIdAndSeq,maxNodeId);

        // Any completed row replaces the earlier list with one computed from the activity's
        // maximum node as reported by the service.
        if (isHaveCompleted) {
            maxNodeId = ACTIVITY_DOMAIN_SERVICE.getMaxNodeIdByActivity(activityId);
            checkBoxKeys = getLessThanCheckBoxByNodeId(nodeIdAndSeq, maxNodeId);
        }

        // 如果存在已归档的数据,将节点以上的所有checkbox设置为不可编辑
        if (isHaveArchived) {
            // Archived data wins over every earlier case because it is applied last.
            maxNodeId = NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId();
            checkBoxKeys = getLessThanCheckBoxByNodeId(nodeIdAndSeq, maxNodeId);
        }

        // Only disabling happens here; boxes not in the list keep their current enabled state.
        this.getView().setEnable(Boolean.FALSE, checkBoxKeys.toArray(new String[0]));

    }

    // 获取序号不大于nodeId所在序号的所有控件key
    private List<String> getLessThanCheckBoxByNodeId(Map<Long, Integer> seqAndNodeId, Long maxNodeId) {
        // Takes the seq of maxNodeId in the workflow as the cut-off, or 0 when maxNodeId is 0,
        // then keeps the nodes whose seq does not exceed it; the map argument runs from node id to
        // seq.
        Integer minSeq = 0;
        // A non-zero maxNodeId is expected to be a key of the map, because its seq is unboxed in
        // the comparison below.
        if (maxNodeId != 0) {
            minSeq = seqAndNodeId.get(maxNodeId);
        }

        List<Long> nodeIds = new ArrayList<>(10);
        for (Map.Entry<Long, Integer> entry : seqAndNodeId.entrySet()) {
            Integer seq = entry.getValue();
            // Example: seqs {A=1, B=2, C=3} and maxNodeId B give a cut-off of 2, so A and B are
            // returned as checkbox keys and C is not.
            if (seq <= minSeq) {
                nodeIds.add(entry.getKey());
            }
        }

        // 获取控件keys
        return NodeCheckBoxMapUtils.getCheckBoxKeyByNodeIds(nodeIds);
    }


    /**
     * Validates each node checkbox toggle against the activity's assessment data. A refused change
     * shows an error, puts the box back with initValue and refreshes it, then returns before any
     * syncing. Fields that map to no node, or to node 0, are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);

        // 获取活动id
        Long activityId = this.getView().getFormShowParameter().getCustomParam("activity.id");

        // 属性名称
        String fieldKey = propertyChangedArgs.getProperty().getName();

        // 获取新属性
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        // Only the first change is read, and it is cast to boolean below, so the handled fields
        // are expected to be single-valued checkboxes with a non-null value.
        Object newValue = changeData.getNewValue();

        // 根据控件的key和节点关系获取节点id
        Long nodeId = NodeCheckBoxMapUtils.getNodeIdByCheckBoxKey(fieldKey);

        // The node id comes from the checkbox key, so the branches below go by the node that
        // changed rather than by the field name.
        if (null != nodeId && nodeId != 0L) {
            // Indicator setting: ticking it is refused when evaluation already has in-progress or
            // completed data, and unticking is refused when either node has such data; both boxes
            // are restored in either case.
            if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
                // 节点是指标制定
                if ((boolean) newValue) {
                    // 勾选
                    // 查询活动下评估对象头，判断【绩效评估】节点是否存在状态为进行中/已完成的业务数据
                    if (DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.EVAL_PROCESS.getNodeId())) {
                        // 存在，提示用户
                        this.getView().showErrorNotification(ResManager.loadKDString("绩效评估存在进行中/已完成业务数据，不支持在此活动前增加业务活动",
                                "ActivityNodeTplPlugin_0", "opmc-epa-formplugin", new Object[0]));
                        // 状态设置为 原始状态
                        this.getModel().initValue(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey(), !(boolean) newValue);
                        // view更新
                        this.getView().updateView(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey());

                        // 强制关系（勾选界面）指标制定与绩效评估同步
                        this.getModel().initValue(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey(), !(boolean) newValue);
                        // view更新
                        this.getView().updateView(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey());
                        return;
                    }
                } else {
                    // 取消勾选
                    // 查询活动下评估对象头，判断【指标制定】、【绩效评估】节点是否存在状态为进行中/已完成的业务数据
                    if (DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.TARGET_FORMU_LATE.getNodeId()) ||
                            DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.EVAL_PROCESS.getNodeId())) {
                        // 存在，提示用户
                        this.getView().showErrorNotification(ResManager.loadKDString("指标制定、绩效评估存在进行中/已完成业务数据，不支持取消",
                                "ActivityNodeTplPlugin_1", "opmc-epa-formplugin", new Object[0]));
                        // 状态设置为 原始状态
                        this.getModel().initValue(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey(), !(boolean) newValue);
                        // view更新
                        this.getView().updateView(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey());

                        // 强制关系（勾选界面）指标制定与绩效评估同步
                        this.getModel().initValue(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey(), !(boolean) newValue);
                        // view更新
                        this.getView().updateView(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey());
                        return;
                    }
                }

                // Accepted changes are mirrored so the indicator-setting and evaluation boxes
                // always hold the same value.
                if (NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey().equals(fieldKey)) {
                    // 指标制定
                    // 强制关系（勾选界面）指标制定勾选了 绩效评估也要勾选
                    this.getModel().setValue(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey(), newValue);
                } else if (NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey().equals(fieldKey)) {
                    // 绩效评估
                    // 强制关系（勾选界面）绩效评估勾选了 指标制定也要勾选
                    this.getModel().setValue(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey(), newValue);
                }
            } else  if ( nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())){
                // 绩效评估
                if ((boolean) newValue) {
                    // 勾选绩效评估
                    // 查询活动下评估对象头，判断【结果确认】节点是否存在状态为进行中/已完成的业务数据
                    if (DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId())) {
                        // 存在，提示用户
                        this.getView().showErrorNotification(ResManager.loadKDString("结果确认存在进行中/已完成业务数据，不支持在此活动前增加业务活动",
                                "ActivityNodeTplPlugin_2", "opmc-epa-formplugin", new Object[0]));
                        // 状态设置为 原始状态
                        this.getModel().initValue(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey(), !(boolean) newValue);
                        // view更新
                        this.getView().updateView(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey());
                        return;
                    }
                } else {
                    // 取消勾选绩效评估
                    // 查询活动下评估对象头，判断【绩效评估】、【结果确认】节点是否存在状态为进行中/已完成的业务数据
                    if (DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.EVAL_PROCESS.getNodeId()) ||
                            DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId())) {
                        // 存在，提示用户
                        this.getView().showErrorNotification(ResManager.loadKDString("绩效评估、结果确认存在进行中/已完成业务数据，不支持取消",
                                "ActivityNodeTplPlugin_3", "opmc-epa-formplugin", new Object[0]));
                        // 状态设置为 原始状态
                        this.getModel().initValue(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey(), !(boolean) newValue);
                        // view更新
                        this.getView().updateView(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey());
                        return;
                    }
                }
                // Same mirroring as in the indicator-setting branch, with the evaluation box as
                // the one that changed; the two checks above restore only the evaluation box when
                // a change is refused.
                if (NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey().equals(fieldKey)) {
                    // 指标制定
                    // 强制关系（勾选界面）指标制定勾选了 绩效评估也要勾选
                    this.getModel().setValue(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey(), newValue);
                } else if (NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey().equals(fieldKey)) {
                    // 绩效评估
                    // 强制关系（勾选界面）绩效评估勾选了 指标制定也要勾选
                    this.getModel().setValue(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey(), newValue);
                }
            }else  if ( nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId()) || nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())){
                // 绩效汇总
                if ((boolean) newValue) {
                    // 勾选绩效汇总
                    // 查询活动下评估对象头，判断【结果确认】节点是否存在状态为进行中/已完成的业务数据
                    if (DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId())) {
                        // 存在，提示用户
                        this.getView().showErrorNotification(ResManager.loadKDString("结果确认存在进行中/已完成业务数据，不支持在此活动前增加业务活动",
                                "ActivityNodeTplPlugin_2", "opmc-epa-formplugin", new Object[0]));
                        // 状态设置为 原始状态
                        this.getModel().initValue(fieldKey, !(boolean) newValue);
                        // view更新
                        this.getView().updateView(fieldKey);
                        // Performance summary and calibration share one rule in both directions:
                        // no change once result confirmation has in-progress or completed data.
                        // Only the changed field is restored, and there is no pairing with other
                        // boxes.
                        return;
                    }
                } else {
                    // 取消勾选绩效汇总
                    // 查询活动下评估对象头，判断【结果确认】节点是否存在状态为进行中/已完成的业务数据
                    if (DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId())) {
                        // 存在，提示用户
                        this.getView().showErrorNotification(ResManager.loadKDString("结果确认存在进行中/已完成业务数据，不支持取消",
                                "ActivityNodeTplPlugin_4", "opmc-epa-formplugin", new Object[0]));
                        // 状态设置为 原始状态
                        this.getModel().initValue(fieldKey, !(boolean) newValue);
                        // view更新
                        this.getView().updateView(fieldKey);
                        return;
                    }
                }
            } else if (nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
                // 取消勾选结果确认
                if (!(boolean) newValue) {
                    // 结果确认
                    // 查询活动下评估对象头，结果确认存在业务数据，不可取消设置
                    if (DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId())) {
                        // 提示用户
                        this.getView().showErrorNotification(ResManager.loadKDString("结果确认存在进行中/已完成业务数据，不支持设置",
                                "ActivityNodeTplPlugin_5", "opmc-epa-formplugin", new Object[0]));
                        // 状态设置为 原始状态
                        this.getModel().initValue(NodeToCheckBoxEnum.RESULT_CONFIRM.getCheckBoxKey(), !(boolean) newValue);
                        // view更新
                        this.getView().updateView(NodeToCheckBoxEnum.RESULT_CONFIRM.getCheckBoxKey());
                        // Only unticking result confirmation is guarded; ticking it is always
                        // accepted.
                        return;
                    }
                }
            }
        }

    }
    /**
     * Checks the selection before confirm runs; a cancelled operation stops afterDoOperation's
     * confirm branch from copying values back to the parent.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        // First rule: at least one box among all the mapped checkboxes must be ticked.
        if ("confirm".equals(operate.getOperateKey())) {
            // 至少选择一个节点
            String[] allCheckBox = NodeCheckBoxMapUtils.getAllCheckBox();
            boolean existNodeChecked = false;

            for (String checkBox : allCheckBox) {
                Boolean checked = (Boolean) this.getModel().getValue(checkBox);
                if (checked) {
                    existNodeChecked = true;
                    break;
                }
            }

            if (!existNodeChecked) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择考核活动。",
                        "ActivityNodeTplPlugin_6","opmc-epa-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
            // 获取流程类型
            String workflowType = (String) this.getView().getParentView().getModel().getValue(EPA_WORKFLOWTYPE);
            // 是否为面谈反馈流程

            if (!EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
                // 获取指标制定checkbox状态
                Boolean targetChecked = (Boolean) this.getModel().getValue(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey());
                // 获取绩效评估checkbox状态
                Boolean evalChecked = (Boolean) this.getModel().getValue(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey());
                // 获取绩效汇总checkbox状态
                Boolean perfSumChecked = (Boolean) this.getModel().getValue(NodeToCheckBoxEnum.PERF_SUM.getCheckBoxKey());
                // Outside the interview workflow, which is read here from the parent model, one of
                // indicator setting, evaluation or summary must be ticked; indicator setting and
                // evaluation stay paired through propertyChanged.
                if (!targetChecked && !evalChecked && !perfSumChecked) {
                    this.getView().showTipNotification(ResManager.loadKDString("绩效流程中缺少关键活动，请至少选中“指标制定”及“绩效评估”或选中“结果汇总”",
                            "ActivityNodeTplPlugin_7", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

        }
    }

    /**
     * Confirm pushes the dialog's values to the parent, and cancel rolls the dialog back to the
     * parent's saved entries.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // 获取所有的勾选框
            List<Control> checkBoxs = ((Container) this.getControl("flexpanelap_config")).getItems();
            // Every control in the config panel is copied to a parent field with the same key, so
            // the parent model must define a field for each of those keys.
            for (Control checkBox : checkBoxs) {
                // 勾选key
                String checkBoxKey = checkBox.getKey();
                // 回写到父页面
                this.getView().getParentView().getModel().setValue(checkBoxKey, this.getModel().getValue(checkBoxKey));
            }

            // Repeats the checkbox3 visibility rule from afterBindData, so the dialog still hides
            // an unticked box when the summary parameter is off.
            if (!PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()) {
                Boolean checkbox3 = (Boolean) this.getModel().getValue("checkbox3");
                if (!checkbox3) {
                    this.getView().setVisible(false, "checkbox3");
                }
            }

            // 关闭页签
            this.getView().getParentView().invokeOperation("closenodetpl");
            // The parent's close operation is invoked from this request, so the parent's queued
            // actions are sent to the client explicitly.
            this.getView().sendFormAction(this.getView().getParentView());

            // Runs after the values are written, so the handler sees the parent's updated node
            // selection.
            DynamicPermssionConfigCacheUtils.activityNodeChangeHandler(this.getView().getParentView());
        } else if ("cancel".equals(operateKey)) {
            // 关闭页签
            this.getView().getParentView().invokeOperation("closenodetpl");
            // 取消后勾选界面状态按父页面分录回滚
            this.getView().sendFormAction(this.getView().getParentView());
            // Rebuilds the init map from the parent's workflow entries, keyed by the node id as a
            // string with the isshow flag as its value, in the same form afterBindData reads from
            // the custom parameter.
            Map<String, Boolean> checkBoxInitMap = new HashMap<>(16);
            DynamicObjectCollection entryEntity = this.getView().getParentView().getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : entryEntity) {
                // A repeated node id in the entries keeps the last row's flag, because put
                // overwrites.
                checkBoxInitMap.put(String.valueOf(entry.getDynamicObject("node").getLong("id")), entry.getBoolean("isshow"));
            }

            // 流程类型
            String workflowType = (String) this.getView().getParentView().getModel().getValue(EPA_WORKFLOWTYPE);
            // Only the ticks and visibility are reset; the enable states set by readOnlyControl
            // are not recomputed here.
            this.initNodeCheckBox(checkBoxInitMap, workflowType);
        }
    }
}
