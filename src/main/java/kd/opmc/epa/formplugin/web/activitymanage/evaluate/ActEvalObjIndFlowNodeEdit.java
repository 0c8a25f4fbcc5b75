/*
 * Lays out, at run time, a column of flow nodes for one evaluation indicator, each with a heading
 * row and the role cards beneath it. afterBindData reads three custom params set by the opener:
 * the JSON node map, an optional node-score map and a role cap. When there are no nodes it hides
 * the node area and shows the no-record area. Otherwise it builds a tree of flex panels in node
 * order, opening the epa_actevalind_flowrole form into one panel per role. The finished tree then
 * replaces the nodecontainerap layout in a single metadata update.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 活动评估指标视图详情-节点和角色布景
 */
public class ActEvalObjIndFlowNodeEdit extends HRDataBaseEdit {

    /**
     * 节点容器
     */
    private static final String FLOWNODE_AP = "flownodeap";

    /**
     * 无记录信息容器
     */
    private static final String NORECORD_AP = "norecordap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //获取传入的参数
        String flowNodeMapStr = (String) this.getView().getFormShowParameter().getCustomParam("flowNodeMap");
        //获取所有的流程节点，生成控件
        LinkedHashMap<String, Object> flowNodeMap = JSON.parseObject(flowNodeMapStr, LinkedHashMap.class);
        // The score map is optional. When the param is absent or empty, the empty map makes every
        // score lookup return null, so no score label is added.
        String ndrMapStr = (String) this.getView().getFormShowParameter().getCustomParam("ndrMap");
        Map<Long, String> ndrMap = new HashMap<>(16);
        if (HRStringUtils.isNotEmpty(ndrMapStr)) {
            //结构：（节点id，节点得分）
            ndrMap = JSON.parseObject(ndrMapStr, Map.class);
        }
        // A null or entry-less node map takes this branch, leaving only the no-record container
        // visible.
        if (ObjectUtils.isEmpty(flowNodeMap)) {
            this.getView().setVisible(Boolean.FALSE, FLOWNODE_AP);
            this.getView().setVisible(Boolean.TRUE, NORECORD_AP);
        } else {
            //不展示无记录信息容器
            this.getView().setVisible(Boolean.FALSE, NORECORD_AP);
            //显示节点容器
            this.getView().setVisible(Boolean.TRUE, FLOWNODE_AP);
            // The unboxing cast requires the opener to pass maxRoleCount as an integer. The cap
            // counts roles across all nodes, not per node.
            int maxRoleCount = (int) this.getView().getFormShowParameter().getCustomParam("maxRoleCount");

            //总容器
            FlexPanelAp flexAp = new HRFlexPanelAp.Builder("nodecontainerap")
                    .setDirection("column")
                    .setAlignItems("stretch")
                    .setJustifyContent("flex-start")
                    .setWrap(false)
                    .setGrow(1)
                    .setShrink(0)
                    .build();
            //遍历所有的节点
            int nodeIndex = 0;
            // countRole carries over from node to node. isNodeFirsetRole is reset for each node
            // and marks a node whose very first role hit the cap.
            int countRole = 0;
            boolean isNodeFirsetRole = false;
            boolean isShowNorecordap = true;
            for (Map.Entry<String, Object> entry : flowNodeMap.entrySet()) {
                isShowNorecordap = false;
                isNodeFirsetRole = false;
                // Only the first kept node reuses the designed flownodeap key; later ones become
                // flownodeap_1, flownodeap_2 and so on. nodeIndex grows only when a node is
                // actually added, so the numbering has no gaps.
                String targetKey = nodeIndex == 0 ? FLOWNODE_AP : "flownodeap_" + nodeIndex;
                //节点容器
                FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(targetKey)
                        .setDirection("column")
                        .setAlignItems("stretch")
                        .setJustifyContent("flex-start")
                        .setWrap(false)
                        .setGrow(0)
                        .setShrink(0)
                        .build();
                //名称权重百分比容器
                String labelPanelKey = "nodeap";
                FlexPanelAp labelPanelAp = new HRFlexPanelAp.Builder(labelPanelKey)
                        .setDirection("row")
                        .setAlignItems("center")
                        .setJustifyContent("flex-start")
                        .setWrap(false)
                        .setMarginTop("12px")
                        .setMarginLeft("12px")
                        .setMarginBottom("12px")
                        .setMarginRight("12px")
                        .setOverflow("hidden")
                        .setGrow(1)
                        .setShrink(0)
                        .build();
                //名称
                String nodeKey = entry.getKey();
                // Keys join the node id, the name and an optional weight with __SEPARATOR__. For
                // example, "101__SEPARATOR__Review__SEPARATOR__30" gives id 101 and the heading
                // "Review（30%）", while a two-part key gives the bare name.
                String[] NodeInfoArr = nodeKey.split("__SEPARATOR__");
                Long flowruNodeId = Long.parseLong(NodeInfoArr[0]);
                //节点得分
                String sont = ndrMap.get(flowruNodeId);
                // The score text is localized from a template whose {0} is replaced by the score
                // string. An empty result later decides whether a score label is added.
                String sontStr = HRStringUtils.isEmpty(sont) ? "" : ResManager.loadKDString("节点得分：{0}", "ActEvalObjIndFlowNodeEdit_0", "opmc-epa-formplugin", sont);
                String nodeName = NodeInfoArr.length == 2 ? NodeInfoArr[1] : NodeInfoArr[1] + "（" + NodeInfoArr[2] + "%）";
                LabelAp nodeAp = new LabelAp();
                String nameId = labelPanelKey + "_name";
                nodeAp.setId(nameId);
                nodeAp.setKey(nameId);
                nodeAp.setName(new LocaleString(nodeName));
                nodeAp.setFontSize(12);
                nodeAp.setForeColor("#212121");
                nodeAp.setFontWeight("bold");
                nodeAp.setAutoTextWrap(false);
                nodeAp.setParentId(labelPanelKey);
                labelPanelAp.getItems().add(nodeAp);
                // The score label sits on the same row as the name, pushed 20px to the right by
                // its left margin.
                if (HRStringUtils.isNotEmpty(sontStr)) {
                    //节点得分
                    LabelAp ndrAp = new LabelAp();
                    nameId = labelPanelKey + "_ndr";
                    ndrAp.setId(nameId);
                    ndrAp.setKey(nameId);
                    ndrAp.setName(new LocaleString(sontStr));
                    ndrAp.setFontSize(12);
                    ndrAp.setForeColor("#212121");
                    ndrAp.setFontWeight("bold");
                    ndrAp.setAutoTextWrap(false);
                    Style style = new Style();
                    Margin margin = new Margin();
                    margin.setLeft("20px");
                    style.setMargin(margin);
                    ndrAp.setStyle(style);
                    ndrAp.setParentId(labelPanelKey);
                    labelPanelAp.getItems().add(ndrAp);
                }

                //节点下所有的角色
                List<Map<String, Object>> roleList = (List<Map<String, Object>>) entry.getValue();
                // A node with a null or empty role list still shows its heading row, even after
                // earlier nodes have reached the cap, because isNodeFirsetRole stays false for it.
                if (roleList != null && roleList.size() > 0) {
                    //角色容器总容器
                    FlexPanelAp roleFlexAp = new HRFlexPanelAp.Builder("rolelistap")
                            .setDirection("column")
                            .setAlignItems("stretch")
                            .setJustifyContent("flex-start")
                            .setWrap(false)
                            .setGrow(0)
                            .setShrink(0)
                            .build();

                    for (int i = 0; i < roleList.size(); i++) {
                        // Once the running total reaches the cap, the remaining roles of this node
                        // and of later nodes are dropped. If this happens at i == 0, the whole
                        // node is left out, heading included. For example, with a cap of 3 and
                        // three nodes of two roles each, node one shows two roles, node two shows
                        // one, and node three is omitted.
                        if (countRole >= maxRoleCount) {
                            isNodeFirsetRole = (i == 0);
                            break;
                        }
                        // The node key plus the role index gives each role panel its own key, and
                        // that key is also the target container of the role form.
                        String roleTargetKey = nodeKey + "_" + "role" + "_" + i;
                        //角色容器
                        FlexPanelAp rolePanelAp = new HRFlexPanelAp.Builder(roleTargetKey)
                                .setDirection("column")
                                .setAlignItems("stretch")
                                .setJustifyContent("flex-start")
                                .setWrap(false)
                                .setGrow(0)
                                .setMarginBottom("12px")
                                .setShrink(0)
                                .build();
                        Map<String, Object> role = roleList.get(i);
                        // Each role card is a separate form opened in-container, which receives
                        // the role map re-serialized as JSON. The role panel itself only joins the
                        // metadata tree and is sent with the final update.
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("epa_actevalind_flowrole");
                        showParameter.setStatus(OperationStatus.EDIT);
                        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                        showParameter.getOpenStyle().setTargetKey(roleTargetKey);
                        showParameter.setCustomParam("role", JSON.toJSONString(role));
                        showParameter.setHasRight(true);
                        this.getView().showForm(showParameter);
                        roleFlexAp.getItems().add(rolePanelAp);
                        countRole++;
                    }
                    // The heading and role list are attached only if the node kept at least one
                    // role.
                    if (!isNodeFirsetRole) {
                        flexPanelAp.getItems().add(labelPanelAp);
                        flexPanelAp.getItems().add(roleFlexAp);
                    }
                } else {
                    flexPanelAp.getItems().add(labelPanelAp);
                }
                // Skipped nodes neither join the outer panel nor use up a flownodeap index.
                if (!isNodeFirsetRole) {
                    flexAp.getItems().add(flexPanelAp);
                    nodeIndex++;
                }
            }
            //更新容器
            this.getView().updateControlMetadata(flexAp.getKey(), flexAp.createControl());

            if (isShowNorecordap) {
                //隐藏节点容器
                this.getView().setVisible(Boolean.FALSE, FLOWNODE_AP);
                //显示无记录信息容器
                this.getView().setVisible(Boolean.TRUE, NORECORD_AP);
                //父页面发送动作
                this.getView().getParentView().sendFormAction(this.getView());
            }
        }

    }

}
