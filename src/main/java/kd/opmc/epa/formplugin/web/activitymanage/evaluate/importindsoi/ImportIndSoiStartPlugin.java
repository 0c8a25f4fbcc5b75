/*
 * Opens a start page for importing indicator scores. Before binding, it embeds a list of the
 * import-score entity in a container on this page, filtered to the selected evaluation objects,
 * and records that list's page id. The id is kept in the page cache and in this form's custom
 * params, along with the import plugin class name, so later steps can reach the embedded list.
 * When the downindicator operation finishes, the cached id is used to fetch the list view, run its
 * template export and send that view's actions out through this page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 导入考核指标成绩启动页插件
 */
public class ImportIndSoiStartPlugin extends HRDynamicFormBasePlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter parameter = new ListShowParameter();
        //动态表单类型需显示指定formId
        parameter.setFormId("bos_list");//列表
        parameter.setBillFormId("epa_objimportscoreind");
        // InContainer with target key indicatorscoreflex places the list inside that control of
        // this page.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("indicatorscoreflex");
        parameter.setHasRight(true);
        setListFilter(parameter);
        // selectIds and activity are passed through so code working on the embedded list can read
        // them from its own show parameter.
        parameter.setCustomParam("selectIds",this.getView().getFormShowParameter().getCustomParam("selectIds"));
        parameter.setCustomParam("activity",this.getView().getFormShowParameter().getCustomParam("activity"));
        //统一list页面的唯一pageid
        this.getView().showForm(parameter);
        String indicatorSoiPageId = parameter.getPageId();
        // Caching the id lets afterDoOperation find the embedded list in a later request; the same
        // id is also published as the pageId custom param.
        this.getView().getPageCache().put("indicatorSoiPageId",indicatorSoiPageId);
        this.getView().getFormShowParameter().setCustomParam("pageId",indicatorSoiPageId);
        this.getView().getFormShowParameter().setCustomParam("importPlugin","kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi.IndicatorScoreImportPlugin");

    }

    private void setListFilter(ListShowParameter parameter) {
        Object param = this.getView().getFormShowParameter().getCustomParam("selectIds");
        // The JSON round trip turns whatever the custom param holds into Long ids, e.g. [101, 102]
        // becomes [101L, 102L].
        List<Long> selectIds = JSONObject.parseArray(JSONObject.toJSONString(param), Long.class);
        // Limits list rows to those whose actevalobj is one of the selected ids.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("actevalobj", "in",selectIds));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if(HRStringUtils.equals("downindicator",operateKey)){
            String indicatorSoiPageId = this.getView().getPageCache().get("indicatorSoiPageId");
            // The cast relies on the cached id pointing at the list view shown in beforeBindData.
            ListView view = (ListView)this.getView().getView(indicatorSoiPageId);
            view.invokeOperation("export_from_impttpl_hr");
            // Pushes the list view's queued actions to the client through this page's response.
            this.getView().sendFormAction(view);

        }
    }
}
