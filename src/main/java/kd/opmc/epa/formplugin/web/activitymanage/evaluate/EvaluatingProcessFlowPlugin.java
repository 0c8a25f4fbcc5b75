/*
 * Runs in a page that is opened into a container with a FLOW_RU_ID parameter. Before binding, it
 * loads that flow run's runtime nodes and their role records and writes each node's name, weight
 * and status icon. For each node that is not a cross node, it builds a column container that holds
 * one role card form per role. Node controls use a suffix: index 0 uses the bare key, and index
 * i>0 appends i. Node areas beyond the loaded count, up to ten, are hidden, and the last icon
 * shows whether the whole run is finished.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.common.enums.activitymanage.EvaluatingProcessStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * @Description 考核流程
 */
public class EvaluatingProcessFlowPlugin extends HRDynamicFormBasePlugin {

    /**
     * A dotted path read from each node row to get the id of its node type.
     */
    private static final String NODE_TYPE_ID = "flownodedef.nodetype.id";
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        getView().setVisible(Boolean.FALSE, "flexpanelap1");

        initFlowRuProcess();
    }

    private void initFlowRuProcess() {
        // The cast expects the opener to pass a Long. If the parameter is missing, null is passed
        // to the service queries.
        Long flowRuId = (Long) getView().getFormShowParameter().getCustomParam("FLOW_RU_ID");
        //获取所有流程运行时节点
        DynamicObject[] allNode = FLOW_RU_PROC_APPLICATION_SERVICE.queryAllNodeByProcId(flowRuId);
        //获取所有运行时节点的职能角色
        DynamicObject[] allRole = FLOW_RU_PROC_APPLICATION_SERVICE.queryAllRoleByProcId(flowRuId);
        //按节点进行分组
        Map<Long, List<DynamicObject>> roleMap = Arrays.stream(allRole).collect(Collectors.groupingBy(dy -> dy.getLong("flowrunode.id")));
        // 循环显示每个节点
        for (int i = 0; i < allNode.length; i++) {
            // 构建职能角色展示容器
            FlexPanelAp ruRolePage = getShowAp(i == 0 ? "rurolepage" : "rurolepage" + i);
            // 组件
            String nodeName = (i == 0 ? "nodename" : "nodename" + i);
            // For example, i=0 uses "nodename" and "nodeweight", and i=2 uses "nodename2" and
            // "nodeweight2".
            String nodeWeight = (i == 0 ? "nodeweight" : "nodeweight" + i);
            // 设置节点名称、节点权重
            Label nodeNameLabel = this.getControl(nodeName);
            nodeNameLabel.setText(allNode[i].getString("name"));
            Label nodeWeightLabel = this.getControl(nodeWeight);
            Long nodeTypeId = allNode[i].getLong(NODE_TYPE_ID);
            // A null-safe check. This flag both blanks the node's weight label and goes to every
            // role card of that node.
            boolean isNoShowWeight = null != nodeTypeId && nodeTypeId.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE);
            // 批量调整总分节点不显示权重
            if (isNoShowWeight) {
                nodeWeightLabel.setText("");
            } else {
                //组件权重node_weight
                nodeWeightLabel.setText("(" + allNode[i].getInt("nodeweight") + "%)");
            }
            // 设置节点状态图标
            setNodeStatusVector(i, allNode);
            //是否交叉节点
            boolean isCrossNode = allNode[i].getBoolean("iscrossnode");
            // Cross nodes show the "iscross" marker and get no role cards.
            getView().setVisible(isCrossNode, i == 0 ? "iscross" : "iscross" + i);
            if (!isCrossNode) {
                // A node with no role rows gets an empty list, so its container is sent with no
                // cards.
                List<DynamicObject> roles = roleMap.getOrDefault(allNode[i].getLong("id"), new ArrayList<>());
                for (DynamicObject role : roles) {
                    showRuRoleArea(ruRolePage, role.getLong("id"), isNoShowWeight);
                }
                // Sends the container built in memory to the client, with one child per role card
                // added above.
                getView().updateControlMetadata(ruRolePage.getKey(), ruRolePage.createControl());
            }
        }

        // 将多余的节点展示区域隐藏（最多10个）
        for (int i = allNode.length; i < 10; i++) {
            // The index is appended to "nodeap_1", so i=3 hides "nodeap_13".
            String apKey = (i == 0 ? "nodeap_1" : "nodeap_1" + i);
            getView().setVisible(false, apKey);
        }

        //根据当前考核流程是否完成，切换最后的状态图标
        String procStatus = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcStatus(flowRuId);
        // Only the FINISHED code shows "lastfinishedvector". Any other status, including null,
        // shows "lastnotactivevector".
        boolean isProcFinished = HRStringUtils.equals(FlowRuProcStatusEnum.FINISHED.getCode(), procStatus);
        this.getView().setVisible(isProcFinished, "lastfinishedvector");
        this.getView().setVisible(!isProcFinished, "lastnotactivevector");
    }

    /**
     * 根据节点状态设置节点状态图标
     *
     * @param idx  节点序号
     * @param node 所有节点
     */
    private void setNodeStatusVector(int idx, DynamicObject[] node) {
        // The same suffix rule as the node controls: empty for the first node, otherwise the
        // index.
        String idxStr = (idx == 0 ? "" : (idx + ""));

        // 获取状态
        EvaluatingProcessStatusEnum[] processStatusEnums = EvaluatingProcessStatusEnum.values();
        // Every status icon except the node's own is hidden. If this lookup returns null, all
        // icons are hidden.
        EvaluatingProcessStatusEnum evaluatingProcessStatus = EvaluatingProcessStatusEnum.getEvaluatingProcessStatusEnum(node[idx].getString("nodestatus"));
        List<String> apStr = new ArrayList<>();
        for (EvaluatingProcessStatusEnum processStatusEnum : processStatusEnums) {
            if (evaluatingProcessStatus != processStatusEnum) {
                // For the third node, the icon key is the enum key plus "2".
                apStr.add(processStatusEnum.getKey() + idxStr);
            }
        }
        this.getView().setVisible(false, apStr.toArray(new String[0]));
    }

    /**
     * 展示职能角色部分
     *
     * @param areaShowAp     职能角色展示区域容器
     * @param roleRuId       流程-----运行时-----职能角色id
     * @param isNoShowWeight 是否不显示权重
     */
    private void showRuRoleArea(FlexPanelAp areaShowAp, Long roleRuId, boolean isNoShowWeight) {
        // The card container key is the area key plus the current time in milliseconds and the card's position in the area.
        String targetKey = areaShowAp.getKey() + System.currentTimeMillis() + "_" + areaShowAp.getItems().size();
        // The card container uses the same key as the target, so the card form opens inside it.
        FlexPanelAp cardAp = new HRFlexPanelAp.Builder(targetKey).build();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_evaluatingprocess_car");
        showParameter.setCustomParam("RU_ROLE_ID", roleRuId);
        showParameter.setCustomParam("isNoShowWeight", isNoShowWeight);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
        // The card is added after showForm. The item count grows, so the next card in this area
        // gets a different suffix.
        areaShowAp.getItems().add(cardAp);
    }

    /**
     * 获取flexPanelAp子容器展示
     */
    private FlexPanelAp getShowAp(String key) {
        // A column that stretches its children, does not wrap, grows and does not shrink, so the
        // cards stack vertically at full width.
        return new HRFlexPanelAp.Builder(key).setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start").setWrap(false).setGrow(1).setShrink(0).build();
    }
}
