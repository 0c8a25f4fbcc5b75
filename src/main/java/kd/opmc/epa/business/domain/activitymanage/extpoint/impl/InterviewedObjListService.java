/*
 * Default page parameters for opening an interview object from the completed-interview list. It
 * builds a view-only show parameter in a new main tab and tags it with custom parameters.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IInterviewedObjListService;

/**
 * 默认实现：在新页签中只读打开面谈对象的面谈记录（从已完成列表进入，不带任务）
 */
public class InterviewedObjListService implements IInterviewedObjListService {

    @Override
    public BaseShowParameter getInterObjInfoPage(String formId, Long interObjId, String pageId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        // The id is set both as the primary key here and as a string custom parameter below. A
        // null id becomes the text "null" in that custom parameter.
        parameter.setPkId(interObjId);
        parameter.setPageId(pageId);
        // View status keeps the record read-only when opened from this list.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("pkId", String.valueOf(interObjId));
        // The flag is the string "true", not a boolean, so any reader has to compare it as text.
        parameter.setCustomParam("InteredList", "true");
        return parameter;
    }
}
