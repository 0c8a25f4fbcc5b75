/*
 * Home page for personal performance result details. Before the form opens, a localized caption is
 * set. After binding, a tree list form is embedded in the epa_perfresultlistap container and its
 * page id is cached. When the user picks a file in perffilef7, the file's id is cached under
 * perfId. The embedded list then has its new operation invoked, and its actions are sent to the
 * client. afterF7Select reads the page id that afterBindData stored, so the list must be shown
 * first.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 个人绩效结果明细首页，选择绩效档案后刷新绩效结果列表
 */
public class PefResultHomePlugin extends HRDataBaseEdit implements AfterF7SelectListener {

    /**
     * Page-cache key under which the embedded list's page id is stored for later lookup.
     */
    private static final String PERF_LIST_PAGE_ID = "perfListPageId";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration, afterF7Select is never called for the file field.
        BasedataEdit perffileEdit = this.getView().getControl("perffilef7");
        // 注册监听绩效档案F7选择事件
        perffileEdit.addAfterF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("个人绩效结果明细列表", "PefResultHomePlugin_0",
                "opmc-epa-formplugin", new Object[0]));
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        showPerfResultView();
    }

    /**
     * 展现绩效结果树表格
     */
    private void showPerfResultView() {
        // The tree list form provides the tree, and the bill form id sets the list shown beneath
        // it.
        ListShowParameter showParameter = new ListShowParameter();
        // 设置树单据列表ID
        showParameter.setFormId("epa_perfresultreelist");
        // 设置树单据下级列表ID
        showParameter.setBillFormId("epa_perfresultquerylists");
        // 设置树表格打开方式为容器
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 设置树表格的容器ID（该容器为树表格动态单据所在容器）
        showParameter.getOpenStyle().setTargetKey("epa_perfresultlistap");
        // 缓存该表单ID
        getPageCache().put(PERF_LIST_PAGE_ID, showParameter.getPageId());
        // 加载树单据列表
        getView().showForm(showParameter);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // 如果绩效档案字段发生变更，刷新列表显示
        String fieldKey = ((Control) evt.getSource()).getKey();
        DynamicObject dynamicObject = this.getModel().getDataEntity().
                getDynamicObject("perffilef7");
        // The refresh runs only when the event came from perffilef7 and a file is actually set.
        if (HRStringUtils.equals("perffilef7", fieldKey) && !HRObjectUtils.isEmpty(dynamicObject)) {
            getPageCache().put("perfId", dynamicObject.getString("id"));
            String perfListPageId = getPageCache().get(PERF_LIST_PAGE_ID);
            // The embedded list's view is found by the page id cached in showPerfResultView.
            IFormView view = getView().getView(perfListPageId);
            view.invokeOperation("new");
            // Sends the embedded view's pending actions, so the client shows the result of the
            // invoked operation.
            getView().sendFormAction(view);
        }
    }
}
