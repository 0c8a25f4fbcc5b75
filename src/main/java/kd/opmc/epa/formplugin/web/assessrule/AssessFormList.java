/*
 * Drives the assessment form list. It freezes the sequence, number and name columns and hides
 * three toolbar buttons after every bind. When the list is opened with custom parameter "option"
 * equal to "showhisversion", it also hides the copy and revise actions in the operation column.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 【系统预制】评估表单列表插件
 *
 */
public class AssessFormList extends HRDataBaseList {
    private static final String FSEQ = "fseq";
    private static final String VERSION_CHANGE_COMPARE_BTN = "versionchangecomparebtn";
    private static final String INSERT_DATA_BTN = "insertdatabtn";
    private static final String OP_SHOW_HIS_VERSION = "showhisversion";
    private static final String DATA_VERSION_STATUS = "datastatus";
    private static final String OP_COPY = "his_copy";
    private static final String OP_REVISE = "revise";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 动态列表添加前冻结指定列
        List<String> fixedColumnList = Arrays.asList(FSEQ, "number", "name");
        // Each of the three keys must exist as a list column, because setFixed is called on the
        // lookup result without a check.
        fixedColumnList.forEach(column -> args.getListColumn(column).setFixed(true));
    }


    /**
     * 列表数据绑定后触发
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every bind, so the buttons stay hidden after a refresh as well.
        this.getView().setVisible(false, new String[]{VERSION_CHANGE_COMPARE_BTN, INSERT_DATA_BTN, OP_COPY});
    }

    @Override
    public void packageData(PackageDataEvent event) {
        // 获取自定义参数
        String option = (String) getView().getFormShowParameter().getCustomParam("option");
        // 非查看历史版本时按默认处理
        if (!HRStringUtils.equals(option, OP_SHOW_HIS_VERSION)) {
            super.packageData(event);
            return;
        }

        // In history mode, only operation-column cells of rows that have "datastatus" reach
        // super.packageData. Every other cell skips the base packaging entirely.
        if (event.getSource() instanceof ListOperationColumnDesc && event.getRowData().containsProperty(DATA_VERSION_STATUS)) {

            // The operation column's format value is its list of action items. Items are hidden by
            // operation key before the base class packages them.
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
            operationColItems.stream().filter(opItem -> {
                return OP_COPY.equals(opItem.getOperationKey());
            }).forEach(opItem -> {
                opItem.setVisible(false);
            });
            operationColItems.stream().filter(opItem -> {
                return OP_REVISE.equals(opItem.getOperationKey());
            }).forEach(opItem -> {
                opItem.setVisible(false);
            });
            super.packageData(event);
        }
    }


}
