/*
 * Shows the per-step summary records of an evaluation result as cards. After binding, it copies
 * the parent view's "sumrecordentry" rows into its own entry inside a beginInit/endInit pair. It
 * then loads the assess form named by "assessformId" and that form's summary configuration. Each
 * card is then adjusted row by row: node info appears only on a node's first row, the title only
 * on the first card, and score, rating and evaluation blocks follow the configuration's "isshow"
 * flags. Cross-node rows show a cross label in place of evaluation info. Each configured field's
 * caption uses its custom name, or the field's own name when that is empty.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * This class is used to 评估结果详情界面:各环节汇总得分详情
 */
public class EvalResultSumAreaDetailEdit extends HRDataBaseEdit {
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // Clears the old rows first, so binding again does not append the parent's rows a second
        // time.
        model.deleteEntryData("sumrecordentry");
        //流程节点分录数据
        TableValueSetter vs = new TableValueSetter();
        // The order of these fields must match the argument order of addRow below; reference
        // fields take the id of the parent row's object.
        vs.addField("handler", new Object[0]);
        vs.addField("flowrunode", new Object[0]);
        vs.addField("flowrurole", new Object[0]);
        vs.addField("nodeweight", new Object[0]);
        vs.addField("roleweight", new Object[0]);
        vs.addField("handlerhead", new Object[0]);
        vs.addField("ose", new Object[0]);
        vs.addField("eval", new Object[0]);
        vs.addField("ole", new Object[0]);

        DynamicObjectCollection recordList = this.getView().getParentView().getModel().getEntryEntity("sumrecordentry");
        for (DynamicObject recordDy : recordList) {
            vs.addRow(recordDy.get("handler.id"), recordDy.get("flowrunode.id"), recordDy.get("flowrurole.id"), recordDy.get("nodeweight"), recordDy.get("roleweight"),
                    recordDy.get("handlerhead"), recordDy.get("ose"), recordDy.get("eval"), recordDy.get("ole"));
        }
        model.batchCreateNewEntryRow("sumrecordentry", vs);

        DynamicObjectCollection sumRecordEntry = this.getModel().getEntryEntity("sumrecordentry");
        // 获取汇总区域自定义参数
        Long assessFormId = (Long) this.getView().getFormShowParameter().getCustomParam("assessformId");
        // Rows are built between beginInit and endInit; updateView then sends them to the client,
        // and setDataChanged(false) keeps the copied data from counting as an unsaved edit.
        model.endInit();
        this.getView().updateView("sumrecordentry");
        this.getModel().setDataChanged(false);

        CardEntry sumRecordCard = this.getControl("sumrecordentry");
        getView().setVisible(Boolean.FALSE,"oseap","oleap","evalap");
        //获取评估表
        DynamicObject assessformDy = APP_SERVICE.queryAssessForm(assessFormId);
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        // 记录每个节点是否尚未显示过节点信息，用于只在节点首行显示
        Map<Long, Boolean> nodeIdMap = sumRecordEntry.stream().collect(Collectors.toMap((filedInfo -> filedInfo.getLong("flowrunode.id")), v -> Boolean.TRUE,(v1, v2) -> v1));
        for (int i = 0; i < sumRecordEntry.size(); i++) {
            Long nodeId = sumRecordEntry.get(i).getLong("flowrunode.id");
            // 排除重复节点只显示一次
            if (nodeIdMap.get(nodeId)) {
                nodeIdMap.put(nodeId, Boolean.FALSE);
            } else {
                sumRecordCard.setChildVisible( false, i,"nodeinfoap");
            }
            //第一个人员显示标题
            sumRecordCard.setChildVisible(i == 0, i, "evaldetaillab");
            // 默认配置中的分数和评级不显示。
            sumRecordCard.setChildVisible(false, i, "oseap","oleap","evalap","iscrosslab");
            // 若环节权重为空，不展示
            EvalResultViewUtils.hideFieldIfNull(sumRecordCard,sumRecordEntry,i,"nodeweight");
        }

        // 配置项卡片显示
        for (DynamicObject filedInfo : filedEntry) {
            DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            boolean isShow = filedInfo.getBoolean("isshow");
            int size = sumRecordEntry.size();
            // Every configured field revisits every row. For a cross-node row this repeats the
            // same two calls, hiding the evaluation block and showing the cross label that was
            // hidden above.
            for (int i = 0; i < size; i++) {
                //是否跨节点选择人员（不展示评估信息需要）
                boolean isCross = sumRecordEntry.get(i).getBoolean("flowrunode.iscrossnode");
                if(isCross){
                    sumRecordCard.setChildVisible(Boolean.FALSE,i,"evalinfoap");
                    sumRecordCard.setChildVisible(Boolean.TRUE,i,"iscrosslab");
                }else {
                    // 设置显示隐藏
                    sumRecordCard.setChildVisible(isShow && Boolean.TRUE,i,filedKey+"ap");
                    // 若分数与评级为空，不展示（需要启用配置）
                    if(isShow && (HRStringUtils.equals(filedKey,"ole") || HRStringUtils.equals(filedKey,"eval"))){
                        EvalResultViewUtils.hideFieldIfNull(sumRecordCard,sumRecordEntry,i,filedKey);
                    }
                }
            }
            // 设置文本
            Label filedNameLab = this.getView().getControl(filedKey + "lab");
            String fieldCustName = filedInfo.getString("fieldcustname");
            String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
            filedNameLab.setText(fieldName + '：');
        }
    }
}
