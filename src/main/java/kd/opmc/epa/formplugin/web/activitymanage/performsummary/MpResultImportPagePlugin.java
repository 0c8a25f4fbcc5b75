/*
 * Hosts the result import page. Before binding, it opens the result list inside the "mpresultflex"
 * container and forwards the selection, activity and node index to it. It records the list's page
 * id in its own cache and in its show parameters, and names the import plugin class. On the
 * "downloaddata" operation it finds the list view by that cached id and runs the list's export
 * operation.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class MpResultImportPagePlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The list uses the generic list form bound to the result list entity, whose list plugin
        // applies the activity filter.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("epa_mpresultimportlist");
        // 显示在界面中
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("mpresultflex");
        parameter.setHasRight(true);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 设置自定义参数
        parameter.setCustomParam("selectIds", formShowParameter.getCustomParam("selectIds"));
        parameter.setCustomParam("activity", formShowParameter.getCustomParam("activity"));
        parameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
        getView().showForm(parameter);

        // 缓存当前导入页面的pageId
        String mpResultImportPageId = parameter.getPageId();
        // The page id is cached so that afterDoOperation, which runs in a later request, can
        // locate the embedded list view.
        getView().getPageCache().put("mpResultImportPageId", mpResultImportPageId);
        // 传入列表页面的pageId
        formShowParameter.setCustomParam("pageId", mpResultImportPageId);
        // 自定义导入处理逻辑
        formShowParameter.setCustomParam("importPlugin", "kd.opmc.epa.formplugin.web.activitymanage.performsummary.MpResultImportPlugin");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 操作标识
        String operateKey = args.getOperateKey();
        // Only "downloaddata" is handled; other operations keep the base behaviour.
        if (HRStringUtils.equals("downloaddata", operateKey)) {
            // 获取缓存的列表页面pageId
            String mpResultImportPageId = getView().getPageCache().get("mpResultImportPageId");
            // 获取指标结果导入导出列表页面视图
            ListView view = (ListView) getView().getView(mpResultImportPageId);
            // 调用指标结果导入导出列表页面导出逻辑
            view.invokeOperation("export_from_impttpl_hr");
            //更新当前界面
            getView().sendFormAction(view);
        }
    }



}
