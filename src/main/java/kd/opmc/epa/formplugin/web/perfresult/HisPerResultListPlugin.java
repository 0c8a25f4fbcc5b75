/*
 * Configures the list of historical personal performance results. setFilter limits the rows to
 * those whose datasource equals the HIS_PERRESULT code and sorts them by newest change.
 * beforeCreateListColumns drops the columns named in HIDE_SET before the grid is built.
 * afterBindData hides two toolbar buttons. packageData hides the revise operation on rows that
 * carry a datastatus property. The framework calls each hook separately, and the hooks share only
 * the constant keys.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.common.enums.activitymanage.DataSourceEnum;

/**
 * 个人绩效结果历史数据 - 列表
 * 基础 - 绩效结果列表
 */
public class HisPerResultListPlugin extends HRDataBaseList {

    /**
     * Field key compared against the HIS_PERRESULT code in setFilter.
     */
    private static final String DATA_SOURCE = "datasource";
    private static final String OP_REVISE = "revise";
    // 列表中需要隐藏的列
    private static final Set<String> HIDE_SET = new HashSet<>(Arrays.asList(
            "index", "issyspreset", "description", "enable", "changedescription"));

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "versionchangecomparebtn", "insertdatabtn");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The list is edited in place. Removing through the iterator avoids the
        // ConcurrentModificationException that a for-each loop calling columns.remove would throw.
        List<IListColumn> columns = args.getListColumns();
        Iterator<IListColumn> iterator = columns.iterator();
        while (iterator.hasNext()) {
            IListColumn column = iterator.next();
            if (HIDE_SET.contains(column.getListFieldKey())) {
                iterator.remove();
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        Object source = event.getSource();
        if (source instanceof ListOperationColumnDesc) {
            // Only rows that carry datastatus are changed.
            if (event.getRowData().containsProperty("datastatus")) {
                // 含数据状态的行，隐藏修订操作
                List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
                operationColItems.stream().filter(opItem ->
                        OP_REVISE.equals(opItem.getOperationKey())).forEach(opItem ->
                        opItem.setVisible(false));
                super.packageData(event);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();
        // The filter is added to the list that super.setFilter has already filled, so the filters
        // set by the base class are kept.
        QFilter qFilter = new QFilter(DATA_SOURCE, "=",
                DataSourceEnum.HIS_PERRESULT.getCode());
        qFilters.add(qFilter);
        // Rows are sorted by modifytime with the newest first, and rows with the same modifytime
        // are ordered by createtime with the newest first.
        event.setOrderBy("modifytime desc,createtime desc");
    }
}
