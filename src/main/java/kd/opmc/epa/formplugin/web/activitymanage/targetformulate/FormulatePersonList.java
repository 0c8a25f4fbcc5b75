/*
 * Narrows a list of formulation-flow role rows to the flow node, node position, activity and
 * formulate flow passed in by the opening form. It also adds each role's runtime status to the
 * role name. beforePackageData looks up the status of every row on the current page and caches it
 * by id in roleIdStatusMap. packageData then reads that cache when it formats the role-name
 * column, so the lookup has to run first for each page. A Yes answer to the closeView confirmation
 * closes the parent view, and three identity columns are pinned when the list columns are created.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;

public class FormulatePersonList extends FormulateBaseList {

    /**
     * Shared service for runtime flow roles, used here only to read rolestatus by id.
     */
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    /**
     * Maps row id to role status code. beforePackageData fills it for each page and packageData
     * reads it; entries from earlier pages stay in the map.
     */
    private Map<Long, String> roleIdStatusMap = new HashMap<>(16);

    @Override
    public void setFilter(SetFilterEvent event) {

        // All four filters are added to the same list, so a row must match the node, node index,
        // activity and formulate flow at once. Each value is cast from the custom params, so the
        // opening form must pass Long values and an Integer for nodeseq.
        Long nodeId = (Long) this.getView().getFormShowParameter().getCustomParam("flownode");
        QFilter nodeFilter = new QFilter("epa_actevalobj.formulateflowins.currentnode.flownodedef", "=", nodeId);

        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeseq");
        QFilter nodeIndexFilter = new QFilter("flowrunode.index", "=", nodeIndex);

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter activityFilter = new QFilter("activity", "=", activityId);

        Long evalFlowId = (Long) this.getView().getFormShowParameter().getCustomParam("formulateflow");
        QFilter evalFlowFilter = new QFilter("epa_actevalobj.formulateflow", "=", evalFlowId);

        event.getQFilters().add(nodeFilter);
        event.getQFilters().add(activityFilter);
        event.getQFilters().add(evalFlowFilter);
        event.getQFilters().add(nodeIndexFilter);
        // Rows with the highest task status come first.
        event.setOrderBy("taskstatus desc");
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // Row ids double as role ids, because the role query below filters on these same values.
        List<Long> roleIds = pageData.stream().map((row) -> row.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", roleIds);
        DynamicObject[] roleList = FLOW_RU_ROLE_ENTITY_SERVICE.query("rolestatus", new QFilter[]{qFilter});
        // If no roles are found, the map is left unchanged.
        if (ObjectUtils.isEmpty(roleList)) {
            return;
        }
        for (DynamicObject role : roleList) {
            this.roleIdStatusMap.put(role.getLong("id"), role.getString("rolestatus"));
        }
    }

    /**
     * 响应packageData事件.
     * <p>
     * 将绑定到list模型之前，该方法将会被调用，开发者可以修改或补充list模型，定制模型数据集合。
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);

        DynamicObject rowData = evt.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
        String fieldKey = source.getFieldKey();
        if (HRStringUtils.equals(fieldKey, "flowdefrole.rolename")) {
            // The cached status code is turned into its enum for the display text. For example, a
            // formatted value "X" becomes "X（text）" with full-width parentheses.
            final String roleStatus = this.roleIdStatusMap.get(rowData.getLong("id"));
            final FlowRuRoleStatusEnum rolestatus = FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(roleStatus);
            String value = evt.getFormatValue() + "（" + rolestatus.getText() + "）";
            evt.setFormatValue(new LocaleString(value));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            // Only a Yes answer closes the parent view; any other result leaves both views open.
            if (MessageBoxResult.Yes == result) {
                // The parent view is closed, and its form actions are then sent so the close
                // reaches it.
                getView().getParentView().close();
                getView().sendFormAction(getView().getParentView());
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<String> fixedColumnList = Arrays
                .asList("epa_actevalobj.person.headsculpture", "epa_actevalobj.perffile.name", "epa_actevalobj.perffile.billno");
        fixedColumnList.forEach(column -> {
            // The null check skips any column this list does not show, so the pinned set can name
            // columns that are absent.
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }
}
