/*
 * Shows the evaluation history of one indicator in the "viewdetailap" area once the form's data is
 * bound. The indicator ids and area are read as JSON from the parent view's page cache, and the
 * task id is copied from the parent's show parameters into this form's own.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;

public class ActEvalObjViewDetailPlugin extends HRDynamicFormBasePlugin {

    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService
            .getInstance();
    /**
     * The largest int value, passed to showEvaluationList as the role count so the limit is as
     * high as an int allows.
     */
    private static final int MAX_ROLE_COUNT = Integer.MAX_VALUE;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String areaMarker = (String) this.getView().getFormShowParameter().getCustomParam("areaMarker");
        String indicatorIdsStr = getView().getParentView().getPageCache().get("indicatorIds");
        // Without cached indicator ids nothing is shown, and the task id is not copied either.
        if(indicatorIdsStr==null){
            return ;
        }
        String taskId = (String) getView().getParentView().getFormShowParameter().getCustomParam("taskId");
        getView().getFormShowParameter().setCustomParam("taskId",taskId);
        List<Long> indicatorIds = (List<Long>) SerializationUtils.fromJsonString(indicatorIdsStr,List.class);
        String indctrAreaStr = getView().getParentView().getPageCache().get("indctrArea");
        AreaRegEnum indctrArea =(AreaRegEnum) SerializationUtils.fromJsonString(indctrAreaStr,AreaRegEnum.class);
        Map<Long,List<DynamicObject>> recordHisMap = APP_SERVICE.queryIndicatorEvalRecordHisDesc(indicatorIds,indctrArea);
        // Only the first id's history is used, so the list must hold at least one id. An id with
        // no history leaves the area as it is.
        List<DynamicObject> hisList = recordHisMap.get(indicatorIds.get(0));
        if(!ObjectUtils.isEmpty(hisList)){
            IndicatorDetailUtils.showEvaluationList(hisList,getView(),"viewdetailap",MAX_ROLE_COUNT,areaMarker);
            // Pushes the area just filled to the client.
            getView().updateView("viewdetailap");
        }

    }

}
