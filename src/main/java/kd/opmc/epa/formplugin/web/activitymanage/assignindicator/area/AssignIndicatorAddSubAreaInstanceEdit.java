/*
 * Runs the plus/minus score area form inside an indicator assignment page, reading its area
 * configuration from a Base64-serialized "conf" show parameter. The configuration drives the
 * custom controls, the description and the required-field checks. After data binds, the
 * minareascore and maxareascore fields are locked or unlocked using node ids and the node type
 * cached in the parent view, plus the task id. Editing either bound triggers a save, and each save
 * stamps areaflowrunode with the parent's current node, which later lets setAreaEdit recognize
 * areas added at that node. Registered extension implementations may replace the afterBindData and
 * propertyChanged handling.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.AddSubAreaInstanceAfterBindDataService;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.AddSubAreaInstancePropertyChangedService;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl.AddSubAreaInstanceAfterBindDataServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl.AddSubAreaInstancePropertyChangedServiceImpl;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * @desc: 加减分区指派自定义表单
 **/
public class AssignIndicatorAddSubAreaInstanceEdit extends AssignIndicatorAreaInstanceEdit {

    /**
     * Builds the custom controls from the deserialized area configuration and the field permission
     * settings, skipping the fields listed in AssessTableConfConstants.ADD_SUB_IGNORE_FIELD for
     * the plus/minus area key.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("conf"));
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        // 绘制加减分区的自定义控件
        DrawAreaUtils.customDrawAreaOfAssignIndicatorNoIsPreAll(args, conf, AssessTableConfConstants.ADD_SUB_IGNORE_FIELD, AssessRuleConstants.PLUS_MINUS_AREA_PK, fieldEntryEvaDtos);
    }
    @Override
    // 获得标准指标页面标识
    protected String getIndicatorPageId() {
        // Page key of the standard indicator form for plus/minus areas, supplied through the
        // superclass hook.
        return "epa_addsubareaind_assign";
    }

    @Override
    public void afterBindData(EventObject e) {
        // The superclass binds first, so the locking below starts from whatever enable state it
        // left.
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取加减分项类型的总分项配置
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("conf"));
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        checkMustInput(this.getView(), conf, AssessRuleConstants.PLUS_MINUS_AREA_PK, fieldEntryEvaDtos);
        // Copies the configured description into the model, so the tips check further down sees
        // the configuration text rather than the stored value.
        this.getModel().setValue("description", conf.get("description"));
        // Both bound controls receive the same item map built from the show parameter.
        this.getView().updateControlMetadata("minareascore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        this.getView().updateControlMetadata("maxareascore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object taskId = null;
        if (!ObjectUtils.isEmpty(this.getView().getParentView())) {
            taskId = this.getView().getParentView().getFormShowParameter().getCustomParam("taskId");
        }
        String currentNodeId = this.getView().getParentView().getPageCache().get("currentNodeId");
        String nodeId = dataEntity.getString("areaflowrunode");
        String nodeTypeId = this.getView().getParentView().getPageCache().get("nodeTypeId");
        // Reviewer edit mode needs both conditions: the parent's cached node type equals
        // INDICATOR_AUDIT and the superclass allows reviewer edits.
        boolean isEdit = HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) && super.isReviewerCanEdit();
        //非流程工单不处理锁定
        if (!ObjectUtils.isEmpty(taskId) && !isEdit) {
            BigDecimal minAreaScore = dataEntity.getBigDecimal("minareascore");
            // A bound is locked only when it is non-zero and was set at another node. For example,
            // minareascore 5 with areaflowrunode "100" and current node "200" is disabled, while
            // minareascore 0 stays editable.
            if (minAreaScore.compareTo(BigDecimal.ZERO) != 0 && !HRStringUtils.equals(currentNodeId, nodeId)) {
                this.getView().setEnable((Boolean) false, new String[]{"minareascore"});
            }
            BigDecimal maxAreaScore = dataEntity.getBigDecimal("maxareascore");
            if (maxAreaScore.compareTo(BigDecimal.ZERO) != 0 && !HRStringUtils.equals(currentNodeId, nodeId)) {
                this.getView().setEnable((Boolean) false, new String[]{"maxareascore"});
            }
        }
        // Runs after the lock above, so its later setEnable calls take precedence.
        setAreaEdit();
        if (HRStringUtils.isEmpty(dataEntity.getString("description"))) {
            this.getView().setVisible(false, new String[]{"descriptiontips"});
        } else {
            String tips = ResManager.loadKDString("描述：{0}", "AssignIndicatorAddSubAreaInstanceEdit_0",
                    "opmc-epa-formplugin", new Object[]{dataEntity.getString("description")});
            ShowConfigTipsUtils.setPanelOrControlTips(this.getView(), "descriptiontips", tips, false);
        }
        //若加减分项总分数的条件配置为空，则此区域全部为空，隐藏此区域
        DynamicObjectCollection dynamicObjectCollection =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // With no entry rows, only the blank panel is shown, and the entry panel and flexpanelap7
        // are hidden.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            this.getView().setVisible((Boolean) true, new String[]{"blanklap"});
            this.getView().setVisible((Boolean) false, new String[]{"entrylap"});
            this.getView().setVisible((Boolean) false, new String[]{"flexpanelap7"});
        } else {
            this.getView().setVisible((Boolean) false, new String[]{"blanklap"});
            this.getView().setVisible((Boolean) true, new String[]{"entrylap"});
            this.getView().setVisible((Boolean) true, new String[]{"flexpanelap7"});
        }
        AddSubAreaInstanceAfterBindDataService addSubAreaInstanceAfterBindDataService = new AddSubAreaInstanceAfterBindDataServiceImpl();
        HRPluginProxy<AddSubAreaInstanceAfterBindDataService> pluginProxy = HRPlugInProxyFactory.create(addSubAreaInstanceAfterBindDataService,
                AddSubAreaInstanceAfterBindDataService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.AddSubAreaInstanceAfterBindDataService#afterBindData", null);
        // A registered implementation replaces the default extension implementation here, and its
        // result is ignored.
        pluginProxy.callReplaceIfPresent((pluginService) -> {
            return pluginService.afterBindData(e, this.getView());
        });

    }

    /**
     * Applies three enable rules in order, and the last one that matches wins. Node ownership can
     * disable the bounds, reviewer edit mode re-enables them, and a task id disables them again
     * regardless of reviewer mode.
     */
    private void setAreaEdit() {

        // 实例页面锁定卡控
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        BigDecimal minScore = dynamicObject.getBigDecimal("minareascore");
        BigDecimal maxScore = dynamicObject.getBigDecimal("maxareascore");
        BigDecimal zero = BigDecimal.ZERO;
        // 上下限任一不为0时，按分区生成节点判断是否可编辑
        if (!ObjectUtils.isEmpty(minScore) && !ObjectUtils.isEmpty(maxScore) &&  (maxScore.compareTo(zero) != 0 || minScore.compareTo(zero) != 0)) {
            String currentNodeId = this.getView().getParentView().getPageCache().get("currentNodeId");
            // 分区由表单直接生成的，areaflowrunode = 0 or "",此种情况分区可编辑
            // currentNodeId  是指派工单的节点 ，  areaflowrunode 是加减分项的节点
            // 如果当前指派工单的节点 和 加减分项的节点 相等，那就允许编辑
            // areaflowrunode = 0 的话，是前期直接生成的规则，可以编辑， areaflowrunode = ''  直接生成的规则 可以编辑
            boolean isCurrentNodeAdd = HRObjectUtils.equals(dynamicObject.getLong("areaflowrunode"), 0L)
                    || HRStringUtils.equals(dynamicObject.getString("areaflowrunode"), currentNodeId);
            if (!isCurrentNodeAdd) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"minareascore", "maxareascore"});
            }
        }
        String nodeTypeId = this.getView().getParentView().getPageCache().get("nodeTypeId");
        boolean isEdit = HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) && super.isReviewerCanEdit();
        if (isEdit) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"minareascore", "maxareascore"});
        }
        // 查看的时候流程号存在
        if (this.getTaskId() != null) {
            // getTaskId reads this form's own show parameter, unlike afterBindData, which reads
            // the parent's.
            this.getView().setEnable(Boolean.FALSE, new String[]{"minareascore", "maxareascore"});
        }

    }

    /**
     * The extension result decides whether default handling runs. Only a first result of true
     * stops it, so an empty list or false continues below.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        //执行扩展点
        AddSubAreaInstancePropertyChangedService addSubAreaInstancePropertyChangedService = new AddSubAreaInstancePropertyChangedServiceImpl();
        HRPluginProxy<AddSubAreaInstancePropertyChangedService> pluginProxy = HRPlugInProxyFactory.create(addSubAreaInstancePropertyChangedService,
                AddSubAreaInstancePropertyChangedService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.AddSubAreaInstancePropertyChangedService#propertyChanged", null);
        List<Boolean> booleans = pluginProxy.callReplaceIfPresent((pluginService) -> {
            return pluginService.propertyChanged(args, this.getView());
        });
        if(!booleans.isEmpty() && booleans.get(0)) {
            return;
        }

        String name = args.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Both bounds are read from the model after the change, whichever field fired.
        BigDecimal minScore = dataEntity.getBigDecimal("minareascore");
        BigDecimal maxScore = dataEntity.getBigDecimal("maxareascore");
        switch (name) {
            case "minareascore":
            case "maxareascore":
                if (!ObjectUtils.isEmpty(minScore) && !ObjectUtils.isEmpty(maxScore)) {
                    // Saves when the upper bound exceeds the lower one, or when both are zero
                    // (with a tip shown first). For example, min 2 and max 5 save; min 5 and max
                    // 2, or min 3 and max 3, do nothing.
                    if (maxScore.compareTo(minScore) > 0) {
                        invokeSaveOp();
                    } else if (BigDecimal.ZERO.compareTo(maxScore) == 0 && BigDecimal.ZERO.compareTo(minScore) == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("现区域评分上下限同时为0。",
                                "AssignIndicatorAddSubAreaInstanceEdit_1", "opmc-epa-formplugin",
                                new Object[0]));
                        invokeSaveOp();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Only the "save" operation stamps the node; other operations pass through after the
        // superclass check.
        if (HRStringUtils.equals("save", operateKey)) {
            String currentNodeId = this.getView().getParentView().getPageCache().get("currentNodeId");
            // Recording the current node makes setAreaEdit later treat this area as added at that
            // node, which keeps it editable there.
            this.getModel().setValue("areaflowrunode", currentNodeId);
        }
    }
    @Override
    protected Long getTaskId() {
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        } else {
            long aLong;
            if (taskId instanceof String) {
                aLong = Long.parseLong((String) taskId);
            } else {
                aLong = (Long) taskId;
            }
            return aLong;
        }
    }
}
