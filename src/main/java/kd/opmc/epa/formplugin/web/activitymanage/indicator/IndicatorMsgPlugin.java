/*
 * Guards and fills an indicator message panel opened with either a single task id or a batch task
 * id. preOpenForm fetches the batch's task list through an extension point and cancels opening
 * when the list is empty. afterBindData then embeds, in the "indicatorap" container, either the
 * single-indicator form for one task or the indicator workbench for several. The list comes from
 * IndicatorMsgGetTaskListServiceImpl unless an extension replaces getTaskList.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorMsgGetTaskListService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl.IndicatorMsgGetTaskListServiceImpl;

/**
 * @Description 指标消息面板
 */
public class IndicatorMsgPlugin extends HRDataBaseEdit {

    /**
     * 打开页面前的准备工作。
     *
     * @param e 打开表单参数对象
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        Object customParam = parameter.getCustomParam("batchTaskId");
        // Only batch opens are checked here; a panel opened with "taskId" alone is never
        // cancelled.
        if (null != customParam) {
            IndicatorMsgGetTaskListService indicatorMsgGetTaskListService = new IndicatorMsgGetTaskListServiceImpl();
            HRPluginProxy<IndicatorMsgGetTaskListService> pluginProxy = HRPlugInProxyFactory.create(indicatorMsgGetTaskListService, IndicatorMsgGetTaskListService.class,
                    "kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorMsgGetTaskListService#getTaskList",
                    null);
            List<List<Map<String, Object>>> taskLists = pluginProxy
                    .callReplaceIfPresent(service -> service.getTaskList(parameter));
            // Only the first element of the proxy's returned list is read. An empty or null task
            // list cancels the open and shows the localized message.
            List<Map<String, Object>> taskList = taskLists.get(0);
            if (ObjectUtils.isEmpty(taskList)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("该任务已失效或不属于当前处理人。", "IndicatorMsgPlugin_0", "opmc-epa-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object taskId = formShowParameter.getCustomParam("taskId");
        Object evalObjId = formShowParameter.getCustomParam("mask");
        Object batchTaskId = formShowParameter.getCustomParam("batchTaskId");
        // When both "taskId" and "batchTaskId" are set, "taskId" wins; with neither, nothing is
        // embedded.
        if (!ObjectUtils.isEmpty(taskId)) {
            BaseShowParameter show = new BaseShowParameter();
            show.setFormId("epa_indicator_single");
            // For a single task, the record to open comes from the "pkId" param, and the form
            // opens editable with permission checks flagged.
            show.setPkId(formShowParameter.getCustomParam("pkId"));
            show.setCustomParam("taskId", taskId);
            show.setCustomParam("isCtrlPermission", Boolean.TRUE);
            show.setStatus(OperationStatus.EDIT);
            show.getOpenStyle().setShowType(ShowType.InContainer);
            show.getOpenStyle().setTargetKey("indicatorap");
            show.setHasRight(true);
            this.getView().showForm(show);
        } else if (!ObjectUtils.isEmpty(batchTaskId)) {
            IndicatorMsgGetTaskListService indicatorMsgGetTaskListService = new IndicatorMsgGetTaskListServiceImpl();
            HRPluginProxy<IndicatorMsgGetTaskListService> pluginProxy = HRPlugInProxyFactory.create(indicatorMsgGetTaskListService, IndicatorMsgGetTaskListService.class,
                    "kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorMsgGetTaskListService#getTaskList",
                    null);
            // The task list is fetched again here rather than reused from preOpenForm.
            List<List<Map<String, Object>>> taskLists = pluginProxy
                    .callReplaceIfPresent(service -> service.getTaskList(formShowParameter));
            List<Map<String, Object>> maps = taskLists.get(0);
            if (ObjectUtils.isEmpty(maps)) {
                String tips = ResManager.loadKDString("该任务已失效或不属于当前处理人", "IndicatorMsgPlugin_1", "opmc-epa-formplugin", new Object[0]);
                // The tip goes to the parent view when there is one, with sendFormAction pushing
                // it to the client; otherwise this view shows it. The panel closes either way.
                if (getView().getParentView() != null) {
                    getView().getParentView().showTipNotification(tips);
                    getView().sendFormAction(getView().getParentView());
                } else {
                    getView().showTipNotification(tips);
                }
                this.getView().close();
                return;
            }
            // Exactly one task opens that task's evaluation object ("actEvaObjId") directly. Two
            // or more open the workbench, passing the whole list Base64-serialized plus the batch
            // id and the "mask" param under the key "evalObjId".
            if (maps.size() == 1) {
                BaseShowParameter show = new BaseShowParameter();
                show.setFormId("epa_indicator_single");
                show.setPkId(maps.get(0).get("actEvaObjId"));
                show.setCustomParam("taskId", maps.get(0).get("taskId"));
                show.setCustomParam("isCtrlPermission", Boolean.TRUE);
                show.setStatus(OperationStatus.EDIT);
                show.getOpenStyle().setShowType(ShowType.InContainer);
                show.getOpenStyle().setTargetKey("indicatorap");
                show.setHasRight(true);
                this.getView().showForm(show);
            } else {
                FormShowParameter show = new FormShowParameter();
                show.setFormId("epa_indicatorworkbench");
                show.setCustomParam("batchTaskId", batchTaskId);
                show.setCustomParam("evalObjId", evalObjId);
                show.setCustomParam("maps", SerializationUtils.serializeToBase64(maps));
                show.setStatus(OperationStatus.EDIT);
                show.getOpenStyle().setShowType(ShowType.InContainer);
                show.getOpenStyle().setTargetKey("indicatorap");
                show.setHasRight(true);
                this.getView().showForm(show);
            }
        }
    }
}
