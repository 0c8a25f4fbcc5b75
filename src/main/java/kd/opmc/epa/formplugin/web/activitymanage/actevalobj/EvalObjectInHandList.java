/*
 * Shows the in-progress assessment objects of the current activity, and adapts list filters and
 * display for node fields. setFilter excludes exited objects and restricts rows to the activity
 * from the "activity" custom parameter. A replacement data provider turns node status codes into
 * display text on each loaded row. It also rewrites user filters on "passessnode" and on
 * Chinese-text node status into id-based in-filters. The filter container's search click does the
 * same passessnode rewrite, and the assessstaus filter defaults to the parent's "assessstaus"
 * parameter. After "assessexit", the parent's joined tab and this list are refreshed.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;

/**
 * @describe:在办
 */
public class EvalObjectInHandList extends EvalObjBaseList {

    /**
     * Service used to resolve selected nodes into node ids.
     */
    private final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATIONSERVICE = AssessActivityApplicationService.getInstance();

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);

        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");

        List<QFilter> qFilters = evt.getQFilters();
        // Exited objects are left out, and rows are limited to the activity id passed by the
        // parent.
        QFilter qFilter = new QFilter("assessstaus", QCP.not_equals, AssessStausEnum.Exited.getStatus());
        qFilter.and(new QFilter("activity", QCP.equals, activityId));
        qFilters.add(qFilter);

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // Both overrides run inside this list's own data query, so the status text and the
        // rewritten filters apply to every page it loads.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                // 查询结果
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page is returned unchanged.
                if (rows.isEmpty()) {
                    return rows;
                }

                for (DynamicObject row : rows) {

                    // 节点id
                    Long nodeId = row.getLong("assessnode.id");
                    // 节点当前状态
                    String nodestatus = row.getString("nodestatus");
                    // Rows with an empty status, or with a node id and status pair that
                    // getEnumByIdAndStatus does not know, keep their raw value; known pairs get
                    // the enum's text.
                    if (!HRStringUtils.isEmpty(nodestatus)) {
                        // 节点状态处理
                        AssessNodeStatusEnum statusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(nodeId, nodestatus);
                        if (statusEnum != null) {
                            String statusName = statusEnum.getText();
                            row.set("nodestatus", statusName);
                        }
                    }
                }
                return rows;
            }

            @Override
            public List<QFilter> getQFilters() {
                List<QFilter> qFilterList = super.getQFilters();

                // isset lets only the first node status condition be translated in each call;
                // later status conditions are skipped through the continue.
                boolean isset = false;
                // Indexed loop: after a removal, --i revisits the element that moved into slot i,
                // and filters appended at the end are visited too.
                for (int i = 0; i < qFilterList.size(); i++) {
                    QFilter qFilter = qFilterList.get(i);
                    String property = qFilter.getProperty();
                    // A passessnode value is either one Long or a list of ids. The nodes are
                    // queried, and their "node.id" values replace the filter as an assessnode.id
                    // in-filter. Example: value 7 gives queryNode([7]) and then "assessnode.id in"
                    // the returned node ids.
                    if (property.contains("passessnode")) {
                        qFilterList.remove(i);
                        --i;

                        // 根据所选节点查询节点信息
                        DynamicObject[] passessNodeDyn = null;
                        if (qFilter.getValue() instanceof  Long) {
                            List<Long> passnodelist = new ArrayList<> ();
                            passnodelist.add((Long)qFilter.getValue());
                            passessNodeDyn  = ASSESS_ACTIVITY_APPLICATIONSERVICE.queryNode(passnodelist);
                        } else
                            passessNodeDyn = ASSESS_ACTIVITY_APPLICATIONSERVICE.queryNode((List<Long>)qFilter.getValue());

                        qFilterList.add(new QFilter("assessnode.id", QCP.in,
                                Arrays.stream(passessNodeDyn).map(data -> data.getLong("node.id")).collect(Collectors.toList())));
                    }

                    List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                    if (property.contains("nodestatus") || !nests.isEmpty()) {
                        if(isset){
                            continue;
                        }
                        // The % signs that a like-search adds are stripped. Only a value
                        // containing CJK Unified Ideographs is treated as a display name and
                        // swapped for "nodestatus in" the ids that getNodeIdByName returns; other
                        // values stay as typed.
                        if (qFilter.getValue() != null && property.contains("nodestatus")) {
                            String nodeName = qFilter.getValue().toString().replace("%", "");


                            String regex = "[\\u4E00-\\u9FFF]+";
                            Pattern pattern = Pattern.compile(regex);

                            Matcher matcher = pattern.matcher(nodeName);

                            if (matcher.find()) {
                                qFilterList.remove(i);
                                --i;

                                List nodeIds = AssessNodeStatusEnum.getNodeIdByName(nodeName, qFilter);

                                qFilterList.add(new QFilter("nodestatus", QCP.in, nodeIds));
                                isset = Boolean.TRUE;
                            }
                        }
                        // A compound filter can hold the status condition in a nest. That nest is
                        // removed, and the translated in-filter is joined onto the parent filter
                        // with the nest's own operator.
                        for (int j = 0; j < nests.size(); j++) {
                            QFilter.QFilterNest nest = nests.get(j);
                            QFilter qFilter2 = nest.getFilter();
                            // !isset stops translation once one status condition, top-level or
                            // nested, has been replaced.
                            if (qFilter2.getValue() != null && qFilter2.getProperty().contains("nodestatus") && !isset) {
                                String nodeName = qFilter2.getValue().toString().replace("%", "");


                                String regex = "[\\u4E00-\\u9FFF]+";
                                Pattern pattern = Pattern.compile(regex);

                                Matcher matcher = pattern.matcher(nodeName);

                                if (matcher.find()) {
                                    List nodeIds = AssessNodeStatusEnum.getNodeIdByName(nodeName, qFilter2);
                                    // 将节点状态 置为 id 进行过滤
                                    QFilter qFilter3 = new QFilter("nodestatus", QCP.in, nodeIds);
                                    nest.remove();
                                    // An OR nest is rejoined with or; any other operator is
                                    // rejoined with and.
                                    if ("OR".equalsIgnoreCase(nest.getOp())) {
                                        qFilter.or(qFilter3);
                                    } else {
                                        qFilter.and(qFilter3);
                                    }
                                    isset = Boolean.TRUE;
                                }
                            }
                        }
                    } else {
                        // Filters with neither a status property nor nests pass through unchanged.
                        continue;
                    }
                }
                return qFilterList;
            }
        });
    }

    /**
     * Adds configured tips to the node name and node status columns, using the model's data
     * entity.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();

        for (IListColumn listColumn : columns) {
            DynamicObject dy =getModel().getDataEntity();
            if (HRStringUtils.equals("assessnode.name", listColumn.getListFieldKey()) && listColumn instanceof ListColumn) {
                ShowConfigTipsUtils.showListColumnTips((ListColumn) listColumn, "assessnode", "epa_actevalobj",dy);
            } else if(HRStringUtils.equals("nodestatus", listColumn.getListFieldKey()) && listColumn instanceof ListColumn) {
                ShowConfigTipsUtils.showListColumnTips((ListColumn) listColumn, "nodestatus", "epa_actevalobj",dy);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // After an exit, the parent refreshes its joined tab, its pending actions are sent, and
        // then this list reloads.
        if ("assessexit".equals(operateKey)) {
            this.getView().getParentView().invokeOperation("refreshjoinedtab");
            this.getView().sendFormAction(this.getView().getParentView());
            getView().invokeOperation("refresh");
        }

    }

    /**
     * Applies the same passessnode-to-assessnode.id conversion to the filters of a search click.
     * It builds a new list in the original order, with every other filter copied as is.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter> list = args.getFilterParameter().getQFilters();
        List<QFilter> newQFlist = new ArrayList<> ();
        for (QFilter qFilter: list) {
            String property = qFilter.getProperty();
            if (property.contains("passessnode")) {

                // 根据所选节点查询节点信息
                DynamicObject[] passessNodeDyn = null;
                if (qFilter.getValue() instanceof  Long) {
                    List<Long> passnodelist = new ArrayList<> ();
                    passnodelist.add((Long)qFilter.getValue());
                    passessNodeDyn  = ASSESS_ACTIVITY_APPLICATIONSERVICE.queryNode(passnodelist);
                } else
                    passessNodeDyn = ASSESS_ACTIVITY_APPLICATIONSERVICE.queryNode((List<Long>)qFilter.getValue());

                newQFlist.add(new QFilter("assessnode.id", QCP.in,
                        Arrays.stream(passessNodeDyn).map(data -> data.getLong("node.id")).collect(Collectors.toList())));
            }
            else
                newQFlist.add(qFilter);
        }

        args.getFilterParameter().setQFilters(newQFlist);
    }
    /**
     * Sets the default value of the assessstaus filter column to the "assessstaus" custom
     * parameter of the parent form.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream().map(
                commonFilterCol -> (CommonFilterColumn) commonFilterCol
        ).collect(Collectors.toList());

        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "assessstaus")) {
                commonFilterColumn.getComboItems();
                String assessstaus = (String)this.getView().getParentView().getFormShowParameter().getCustomParam("assessstaus");
                commonFilterColumn.setDefaultValue(assessstaus);
            }
        }

    }
}
