/*
 * Customizes the performance workflow list: it limits rows to records whose activityid is null or
 * 0, and it strips several items from operation columns before the columns are built. After data
 * binding it hides two toolbar buttons and shows the upgrade button only when the upgrade
 * parameter's isupgrade flag is true. When the "upgrade" operation finishes, a success opens the
 * epa_upgradepage form in a new main tab, and a failure shows the operation result. Each behavior
 * lives in its own framework callback, and the callbacks share only the static services and
 * button-key constants.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.upgradeparam.UpgradeParamApplicationService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;

/**
 * @Description  绩效考核 列表
 */
public class PerfWorkFlowList extends HRDataBaseList {
    /**
     * Service instances are obtained once when the class loads and are shared by every instance of
     * this list.
     */
    private static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();
    private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService.getInstance();
    private static final UpgradeParamApplicationService UPGRADE_PARAM_APPLICATION_SERVICE = UpgradeParamApplicationService.getInstance();
    /**
     * Toolbar control keys. The first two are hidden on every bind, while the visibility of
     * UPGRADE_BTN follows the upgrade parameter.
     */
    private static final String VERSION_CHANGE_COMPARE_BTN = "versionchangecomparebtn";
    private static final String INSERT_DATA_BTN = "insertdatabtn";
    private static final String UPGRADE_BTN = "tblupgrade";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button needs a click listener registered on this list.
        this.addClickListeners(UPGRADE_BTN);
    }
    @Override
    public void setFilter(SetFilterEvent evt) {
        // The base filters are applied first. The null-or-zero activityid condition is then
        // appended to the filter list the event already holds.
        super.setFilter(evt);
        // 创建过滤条件
        QFilter activityIdFilter = new QFilter("activityid", "is null",null)
                .or(new QFilter("activityid", "=", 0));
        // 获取现有的过滤条件列表
        List<QFilter> qFilters = evt.getQFilters();
        // 添加新的过滤条件到已有的过滤条件列表中
        qFilters.add(activityIdFilter);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the upgrade operation gets extra handling; any other key gets only the base
        // behavior.
        if ("upgrade".equals(operateKey)){
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                // On success the upgrade form opens in edit status as a new main tab; on failure
                // the result's messages are shown and no form opens.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("epa_upgradepage");
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(formShowParameter);
            }else {
                getView().showOperationResult(operationResult);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // These two buttons are hidden every time, whatever data is bound.
        getView().setVisible(false, VERSION_CHANGE_COMPARE_BTN, INSERT_DATA_BTN);
        //控制“升级”按钮是否显示
        DynamicObject upgradeParamObj = UPGRADE_PARAM_APPLICATION_SERVICE.getUpgradeParam();
        // The isupgrade boolean decides the upgrade button: true shows it, false hides it.
        boolean isupgrade = upgradeParamObj.getBoolean("isupgrade");
        getView().setVisible(isupgrade, UPGRADE_BTN);
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // Every operation column loses its revise, his_copy, changebed and cancelchange items
        // before columns are created; other column types are left as they are.
        for (IListColumn listColumn : listColumns) {
            if (listColumn instanceof ListOperationColumn) {
                ListOperationColumn listOperationColumn = (ListOperationColumn) listColumn;
                // 移除不需要显示的操作列按钮
                List<String> removeKeys = Arrays.asList("revise", "his_copy", "changebed", "cancelchange");
                listOperationColumn.getOperationColItems().removeIf(e -> removeKeys.contains(e.getOperationKey()));
            }
        }
    }
}
