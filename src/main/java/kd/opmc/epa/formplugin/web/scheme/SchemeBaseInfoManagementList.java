/*
 * Limits the assessment-management list to schemes whose manager assignments include the current
 * user, by adding an id filter on top of the base list filters.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;

/**
 * <p>
 * 考核管理 - 主界面管理
 * </p>
 */
public class SchemeBaseInfoManagementList extends HRDataBaseList {

    private static final AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE =
        AssignManagerApplicationService.getInstance();

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();
        //考核管理主界面仅展示考核管理人指定的方案
        long sysUserId = RequestContext.get().getCurrUserId();
        // The ids come from the manager-assignment service for the current user; the list shows
        // only schemes in this set.
        List<Long> ids = ASSIGN_MANAGER_APPLICATION_SERVICE.querySchmeIdsByUserId(sysUserId);
        QFilter qFilter = new QFilter("id", "in", ids);
        qFilters.add(qFilter);
    }
}
