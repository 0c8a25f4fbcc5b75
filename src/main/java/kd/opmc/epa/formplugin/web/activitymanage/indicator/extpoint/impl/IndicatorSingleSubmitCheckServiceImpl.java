/*
 * Runs the pre-submit checks for one indicator record and cancels the operation when a check
 * fails. checkSingleIndicatorSubmit reads node and area settings from the page cache and checks
 * for duplicate indicator names. It then checks whether the linked task has expired, and finally
 * runs one of two rule sets chosen by the node flags. getTaskId supplies the task id, and each
 * failure shows messages on the view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleSubmitCheckService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * @description: 单个节点提交提交前验证
 */
public class IndicatorSingleSubmitCheckServiceImpl implements IndicatorSingleSubmitCheckService {

    private static final Log LOG = LogFactory.getLog(IndicatorSingleSubmitCheckServiceImpl.class);

    private static final ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE =
            ActEvalObjManageDomainService.getInstance();

    private static final ActivityEvaluationObjectApplicationService APP_SERVICE =
            ActivityEvaluationObjectApplicationService.getInstance();
    private static final ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE =
            ActivityEvaluationObjectDomainService.getInstance();

    private static final String CHECK_EXPIRED = "checkExpired";

    @Override
    public boolean checkSingleIndicatorSubmit(BeforeDoOperationEventArgs args, IFormPlugin formPlugin, IFormView view, boolean isIndicatorLastNode, boolean canEdit) {
        DynamicObject billObj = view.getModel().getDataEntity();
        // The list holds only the current bill's primary key, which must be a Long, so the
        // list-based services below check a single record.
        List<Long> objIds = new ArrayList<>(16);
        objIds.add((Long) billObj.getPkValue());
        String attachAreaConfIdStr = view.getPageCache().get("attachAreaConfId");
        String currentNodeIdStr = view.getPageCache().get("currentNodeId");
        // Without a current node id in the page cache the index stays 0; the area config id below
        // also defaults to 0.
        int index = 0;
        if(!HRStringUtils.isEmpty(currentNodeIdStr)){
            Long nodeId = Long.parseLong(currentNodeIdStr);
            index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
        }

        long attachAreaConfId = 0;
        if (!HRStringUtils.isEmpty(attachAreaConfIdStr)) {
            attachAreaConfId = Long.parseLong(attachAreaConfIdStr);
        }

        // A non-empty result names the area with duplicate indicator names. The submit is
        // cancelled but the method goes on, so later checks may add more notifications.
        String duAreaName = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.checkIndicatorNameInArea(objIds, attachAreaConfId,index);
        if(!HRStringUtils.isEmpty(duAreaName)){
            String duText = ResManager.loadKDString("{0}中有重复名称的指标，请修改", "IndicatorSingleSubmitCheckServiceImpl_1",
                    "opmc-epa-formplugin", duAreaName);
            view.showTipNotification(duText);
            args.setCancel(true);
        }
        // A null or zero task id means no task was passed, so the expiry check is skipped.
        Long taskId = getTaskId(view);
        if (taskId != null && taskId != 0) {
            DynamicObject task = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.getTask(taskId);
            int taskStatus = task.getInt("taskstatus");
            // The enum code is a string, so it is parsed before being compared with the task's
            // integer status.
            if (Integer.parseInt(FlowRuTaskStatusEnum.EXPIRED.getCode()) == taskStatus) {
                String text = ResManager.loadKDString("该任务处理失败\r\n失败原因可能有以下2点：\r\n" +
                                "1、该任务已被同一处理角色处理人处理，提交失效\r\n2、您当前任务处理权限已被修改", "IndicatorSingleSubmitCheckServiceImpl_2",
                        "opmc-epa-formplugin");
                // Shows a message whose confirm reply goes to the given form plugin under the
                // CHECK_EXPIRED key, rather than a plain tip.
                view.showMessage(text, "", MessageTypes.Default
                        , new ConfirmCallBackListener(CHECK_EXPIRED, formPlugin));
                args.setCancel(true);
            }
        }
        String nodeTypeId = view.getPageCache().get("nodeTypeId");
        // Cases: a non-last node that is not indicator-audit, or is indicator-audit but not
        // editable, takes the area and surpass rules. An editable indicator-audit node, or any
        // last node, takes the plain submit rules.
        if (!isIndicatorLastNode && (!HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) || !canEdit)) {
            LOG.info("checkAreaEqual {}", objIds);
            List<String> areaMsgList = APP_SERVICE.checkAreaEqual(objIds);
            LOG.info("checkAreaEqual result {} ", areaMsgList);
            if (!ObjectUtils.isEmpty(areaMsgList)) {
                for (String msg : areaMsgList) {
                    view.showTipNotification(msg);
                }
                args.setCancel(true);
                // Returns early, so the surpass check runs only after the area check passes.
                return args.isCancel();
            }
            LOG.info("checkSurpassSubmitIndicator {}", objIds);
            List<String> msgList = APP_SERVICE.checkSurpassSubmitIndicator(objIds);
            LOG.info("checkSurpassSubmitIndicator result {} ", msgList);
            if (!ObjectUtils.isEmpty(msgList)) {
                for (String msg : msgList) {
                    view.showTipNotification(msg);
                }
                args.setCancel(true);
            }
        } else {
            LOG.info("checkSubmitIndicator {}", objIds);
            List<String> msgList = APP_SERVICE.checkSubmitIndicator(objIds);
            LOG.info("checkSubmitIndicator result {} ", msgList);
            if (!ObjectUtils.isEmpty(msgList)) {
                for (String msg : msgList) {
                    view.showTipNotification(msg);
                }
                args.setCancel(true);
            }
        }
        // This method never clears the cancel flag, so a failure in any earlier step makes the
        // result true even when later rules pass.
        return args.isCancel();
    }

    /**
     * Returns null when there are no show parameters or no taskId custom parameter. A String value
     * is parsed and any other value must be a Long, e.g. "42" and 42L both give 42.
     */
    private Long getTaskId(IFormView view) {
        if (ObjectUtils.isEmpty(view.getFormShowParameter())) {
            return null;
        }
        Object taskId = view.getFormShowParameter().getCustomParam("taskId");
        LOG.info("taskId: {}", taskId);
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        long aLong;
        if (taskId instanceof String) {
            aLong = Long.parseLong((String) taskId);
        } else {
            aLong = (Long) taskId;
        }
        return aLong;
    }
}
