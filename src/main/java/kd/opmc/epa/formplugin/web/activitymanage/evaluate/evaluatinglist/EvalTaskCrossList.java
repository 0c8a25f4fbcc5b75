/*
 * Fills four display columns of an evaluation task list with cross information fetched once per
 * page. beforePackageData gathers the primary keys of the current page's rows and replaces
 * taskCrossInfo with the service's result for those ids. packageData then looks up each cell's row
 * in that map and sets the formatted value for the areaname, indicatorname, rolestatus and
 * roleturnoversort columns.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;

/**
 * 评估任务交叉信息列表插件
 *
 */
public class EvalTaskCrossList extends HRDataBaseList {

    private final static ActEvalObjManageApplicationService OBJ_MANAGE_APPLICATION = ActEvalObjManageApplicationService.getInstance();

    /**
     * Maps a row's primary key to its cross information for the page being packaged; it is shared
     * between the two callbacks.
     */
    private Map<Long, TaskCrossBo> taskCrossInfo = new HashMap<>(16);

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // An empty page skips the query and leaves the previous page's map in place.
        if (!pageData.isEmpty()) {
            List<Object> idList = pageData.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            taskCrossInfo.clear();
            taskCrossInfo = OBJ_MANAGE_APPLICATION.queryTaskCrossInfo(idList);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        Object source = e.getSource();
        // With no cross information loaded, every column keeps its default value.
        if (ObjectUtils.isEmpty(taskCrossInfo)) {
            return;
        }
        String key = ((AbstractColumnDesc) source).getFieldKey();
        TaskCrossBo taskCrossBo = taskCrossInfo.get(e.getRowData().getPkValue());
        // Columns other than the four listed keep their default value.
        switch (key) {
            case "areaname":
                e.setFormatValue(taskCrossBo.getAreaName());
                break;
            case "indicatorname":
                e.setFormatValue(taskCrossBo.getIndicatorName());
                break;
            case "rolestatus":
                e.setFormatValue(taskCrossBo.getRoleStatus());
                break;
            case "roleturnoversort":
                e.setFormatValue(taskCrossBo.getRoleTurnoverSort());
                break;
        }

    }
}
