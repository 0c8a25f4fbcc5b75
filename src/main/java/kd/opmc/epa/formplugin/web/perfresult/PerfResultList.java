/*
 * Customizes the performance-result list. Hyperlinks on three detail columns open the matching
 * detail form as a read-only modal, passing the row's primary key as perfResultId. The query, the
 * pmdorg F7 lookups and the filter panel are narrowed to the orgs the current user may access,
 * recomputed by getHasPermOrgResult on each use, and rows from the historical data source are
 * excluded. Columns are rearranged so identifying columns are frozen and status sits just before
 * datasource. When shown inside a parent view, the openperffilef7 operation clicks the parent's
 * perffilef7 field, and closing the epa_perfresultreelist form also closes its parent.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.common.enums.activitymanage.DataSourceEnum;

/**
 * <p>描述: 绩效结果列表</p>
 */
public class PerfResultList extends HRDataBaseList {

    /**
     * Maps a clicked column's field name to the detail form id opened for it; the keys are the
     * same three names tested in billListHyperLinkClick.
     */
    private static final Map<String, String> DETAIL_MAP = new HashMap<>();

    static {
        DETAIL_MAP.put("epa_rankresult_rankdetail", "epa_rankresultdetail");
        DETAIL_MAP.put("epa_levelresult_leveldetail", "epa_levelresultdetail");
        DETAIL_MAP.put("epa_overallresult_overalldetail", "epa_overallresultdetail");
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();
        // Only these three columns are intercepted; links in other columns keep the behavior of
        // super.
        if (Objects.equals(fieldName, "epa_rankresult_rankdetail")
                || Objects.equals(fieldName, "epa_levelresult_leveldetail")
                || Objects.equals(fieldName, "epa_overallresult_overalldetail")) {
            // Cancelling stops the default opening of the row's own bill, so only the detail form
            // appears.
            args.setCancel(true);
            ListSelectedRow currentRow = event.getCurrentRow();
            BaseShowParameter showParameter = new BaseShowParameter();
            // The form id is looked up from the field name, so each detail column opens its own
            // detail form.
            showParameter.setFormId(DETAIL_MAP.get(event.getFieldName()));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            // The detail form reads perfResultId when it creates its data (RankResultDetailEdit
            // does so in afterCreateNewData) to load this result.
            showParameter.setCustomParam("perfResultId", currentRow.getPrimaryKeyValue());
            this.getView().showForm(showParameter);
        }
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // The version change compare button is hidden again after every bind.
        getView().setVisible(false, "versionchangecomparebtn");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // The operation runs in this list view but acts on the parent form: it clicks the parent's
        // perffilef7 basedata control, and sendFormAction passes the parent's pending action along
        // with this view's response.
        if (HRStringUtils.equals(operateKey, "openperffilef7")) {
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            // Without a parent view nothing extra happens, and the operation itself is not
            // cancelled in either case.
            if (!ObjectUtils.isEmpty(parentView)) {
                BasedataEdit baseData = (BasedataEdit) parentView.getControl("perffilef7");
                baseData.click();
                view.sendFormAction(parentView);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        String formId = getView().getFormShowParameter().getFormId();
        // Only for the epa_perfresultreelist form id: closing this list also closes its parent
        // view, again sent through sendFormAction.
        if ("epa_perfresultreelist".equals(formId)) {
            IFormView view = this.getView();
            IFormView homeView = view.getParentView();
            if (!ObjectUtils.isEmpty(homeView)) {
                homeView.close();
                view.sendFormAction(homeView);
            }
        }

    }


    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();
        // Rows whose datasource equals the historical-result code are always excluded, independent
        // of user filters.
        QFilter qFilter = new QFilter("datasource", "!=", DataSourceEnum.HIS_PERRESULT.getCode());
        qFilters.add(qFilter);
        HasPermOrgResult result = getHasPermOrgResult();
        // Users with all-org permission see every row; otherwise the main org filter keeps only
        // rows whose pmdorg is among the permitted org ids.
        if (!result.hasAllOrgPerm()) {
            event.setMainOrgQFilter(new QFilter("pmdorg", "in", result.getHasPermOrgs()));
        }
        // Newest modification first; rows with equal modify times are ordered by creation time,
        // newest first.
        event.setOrderBy("modifytime desc,createtime desc");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Any of the three pmdorg fields in the filter container gets the same org restriction,
        // applied to the lookup's id field.
        if (HRStringUtils.equals("pmdorg.name", fieldName) || "pmdorg.id".equals(fieldName)
                || "pmdorg.number".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            HasPermOrgResult result = getHasPermOrgResult();
            if (!result.hasAllOrgPerm()) {
                qFilters.add(new QFilter("id", "in", result.getHasPermOrgs()));
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Columns to freeze; a key missing from the list is skipped by the null check.
        List<String> fixedColumnList = Arrays.asList("fseq",
                "number",
                "perffilef7.number",
                "person.number",
                "person.name");

        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
        List<IListColumn> listColumns = args.getListColumns();
        // Status is removed before datasource is searched, then reinserted at datasource's index,
        // i.e. directly in front of it. For example [number, datasource, status] becomes [number,
        // datasource], the index is 1, and the result is [number, status, datasource]. Without a
        // datasource column the index is the list size, so status goes last.
        IListColumn statusColumn = args.getListColumn("status");
        if (statusColumn != null) {
            listColumns.remove(statusColumn);
            int dataSourceIndex = this.getDataSourceIndex(listColumns);
            listColumns.add(dataSourceIndex, statusColumn);
        }
        args.setListColumns(listColumns);
    }

    /**
     * Returns the first column whose field key is datasource, or the list size when there is none,
     * which makes add() append.
     */
    private int getDataSourceIndex(List<IListColumn> listColumns) {
        int index = listColumns.size();
        for (int i = 0; i < listColumns.size(); i++) {
            if (listColumns.get(i).getListFieldKey().equals("datasource")) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Adds status as both a scheme filter and a common filter; the common one offers the fixed
     * A/B/C items with multiple selection.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //方案过滤栏新增过滤条件
        SchemeFilterColumn dataStatusSchemeColumn = new SchemeFilterColumn();
        dataStatusSchemeColumn.setKey("status");
        dataStatusSchemeColumn.setCaption(new LocaleString(ResManager.loadKDString("数据状态", "PerfResultList_0",
                "opmc-epa-formplugin", new Object[0])));
        dataStatusSchemeColumn.setFieldName("status");
        dataStatusSchemeColumn.setType("text");
        args.addFilterColumn(dataStatusSchemeColumn);

        CommonFilterColumn dataStatusColumn = new CommonFilterColumn();
        dataStatusColumn.setKey("status");
        dataStatusColumn.setCaption(new LocaleString(ResManager.loadKDString("数据状态", "PerfResultList_0",
                "opmc-epa-formplugin", new Object[0])));
        dataStatusColumn.setFieldName("status");
        dataStatusColumn.setType("text");
        List<ComboItem> combos = buildComboItems();
        dataStatusColumn.setComboItems(combos);
        dataStatusColumn.setMulti(true);
        args.addFilterColumn(dataStatusColumn);


        // Users with all-org permission keep the default org choices; only restricted users get
        // org combos built from their permitted orgs.
        HasPermOrgResult result = getHasPermOrgResult();
        if (result.hasAllOrgPerm()) {
            return;
        }
        initOrg(args, result);
    }

    /**
     * Queried anew on every call, so setFilter, the F7 hook and filter init each ask the
     * permission service separately.
     */
    private HasPermOrgResult getHasPermOrgResult() {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "36", "24E05ECYZ6K0", "epa_performanceresult", "47150e89000000ac");
    }

    /**
     * Loads bos_org_structure rows for the permitted orgs in view 36 and turns each into a combo
     * item whose id and value are the org id as text and whose caption is the org name.
     */
    private void initOrg(FilterContainerInitArgs args, HasPermOrgResult result) {
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org_structure");
        QFilter viewFilter = new QFilter("view", "=", 36L);
        QFilter orgFilter = new QFilter("org", "in", result.getHasPermOrgs());
        DynamicObject[] orgs = orgHelper.query("id, name, org",
                new QFilter[]{orgFilter, viewFilter});

        List<ComboItem> orgCombos = new ArrayList<>(10);
        for (DynamicObject org : orgs) {
            if (org != null) {
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(org.getLong("org.id")));
                item.setCaption(new LocaleString(org.getString("org.name")));
                item.setValue(String.valueOf(org.getLong("org.id")));
                orgCombos.add(item);
            }
        }

        // Every scheme filter column is cast to SchemeFilterColumn; those on org.name or
        // org.number get the permitted-org items.
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream()
                .map(filterFilterCol -> ((SchemeFilterColumn) filterFilterCol)).collect(Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "org.name") || HRStringUtils.equals(fieldName, "org.number")) {
                schemeFilterColumn.setComboItems(orgCombos);
            }
        }

        // In the common filter panel only the pmdorg.name column gets the permitted-org items.
        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream()
                .map(commonFilterCol -> ((CommonFilterColumn) commonFilterCol)).collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "pmdorg.name")) {
                commonFilterColumn.setComboItems(orgCombos);
            }

        }

    }

    /**
     * Status choices with values A, B and C and captions loaded through ResManager under resource
     * keys PerfResultList_1 to PerfResultList_3; the expected size of 16 is only a capacity hint.
     */
    private List<ComboItem> buildComboItems() {
        List<ComboItem> combos = Lists.newArrayListWithExpectedSize(16);
        ComboItem temp = new ComboItem();
        temp.setCaption(new LocaleString(ResManager.loadKDString("暂存", "PerfResultList_1", "opmc-epa-formplugin",
                new Object[0])));
        temp.setValue("A");
        combos.add(temp);

        ComboItem submit = new ComboItem();
        submit.setCaption(new LocaleString(ResManager.loadKDString("已提交", "PerfResultList_2", "opmc-epa-formplugin",
                new Object[0])));
        submit.setValue("B");
        combos.add(submit);

        ComboItem audit = new ComboItem();
        audit.setCaption(new LocaleString(ResManager.loadKDString("已审核", "PerfResultList_3", "opmc-epa-formplugin",
                new Object[0])));
        audit.setValue("C");
        combos.add(audit);
        return combos;
    }

    /**
     * Empties, in place, the values chosen in the common filter on pmd_perffilef7.org.name, if any
     * were chosen.
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
        List<Object> commonFilterValue = ((FilterColumnSetFilterEvent) args).getCommonFilterValue(
                "pmd_perffilef7.org.name");
        if (!ObjectUtils.isEmpty(commonFilterValue)) {
            commonFilterValue.clear();
        }
    }
}
