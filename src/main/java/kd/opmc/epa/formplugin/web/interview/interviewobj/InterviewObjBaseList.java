/*
 * List plugin for interview objects. It limits the person filter picker to one business-field
 * code, pins the personal columns, and sets the list's background and grip. After each "refresh"
 * it also refreshes the parent view and pushes that action to the client, so a parent form's
 * totals follow the list.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;

/**
 * 面谈对象列表插件
 */
public class InterviewObjBaseList extends HRDataBaseList {

    private static final Log LOG = LogFactory.getLog(InterviewObjBaseList.class);

    private static final String PERFFILE_PMDPERSON_NAME = "perffile.pmdperson.name";

    /**
     * Code compared against "bussinessfield.number" when the person filter's picker opens.
     */
    private static final String BUSSINESSFIELD_NUMBER = "105010_S";

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 个人档案人员字段的过滤
        if (PERFFILE_PMDPERSON_NAME.equals(fieldName)) {
            // 增加过滤条件，业务字段编码 = '105010_S'
            List<QFilter> qFilters = args.getQfilters();
            // Adds to the framework-supplied filter list, so the condition applies alongside any
            // filters already present.
            qFilters.add(new QFilter("bussinessfield.number", "=", BUSSINESSFIELD_NUMBER));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("refresh".equals(operateKey)) {
            // Runs only after the list's own refresh has completed.
            this.refreshCount();
        }
    }

    private void refreshCount() {
        IFormView parentView = this.getView().getParentView();
        // A list opened without a parent view skips the parent refresh.
        if (!ObjectUtils.isEmpty(parentView)) {
            parentView.invokeOperation("refresh");
            // The parent's refresh is issued from this list's request, so the parent's actions are
            // sent explicitly to reach the client.
            getView().sendFormAction(parentView);
        }
    }

    /**
     * 字段 是否固定列
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 个人相关的字段固定
        List<String> fixedColumnList = Arrays.asList("fseq", "person.headsculpture", "perffile.name", "perffile.billno");
        LOG.info("InterObjBaseList.beforeCreateListColumns fixedColumnList : {}", fixedColumnList);
        fixedColumnList.forEach(column -> {
            LOG.info("InterObjBaseList.beforeCreateListColumns  column : {}", column);
            // Columns missing from the current list layout are skipped, not created.
            if (args.getListColumn(column) != null){
                LOG.info("InterObjBaseList.beforeCreateListColumns  args.getListColumn(column) != null : {}", column);
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 设置列表的背景颜色
        BosListUtil.setListBgColor(this.getView(), "#ffffff");
        BosListUtil.setGripAndMargin(this.getView());
    }

}
