/*
 * Supports search and lookup filtering on forms driven by an interview activity, whose id arrives
 * as the "interact" custom parameter. getPerfWorkFlowId resolves that activity's performance
 * workflow id once and keeps it in the page cache, and filterF7Select uses it to restrict flow
 * lookups. assembleSchemeSearchFilter rewrites flow filters in place, so a search by flow matches
 * every historical record of that flow. The other lookups are narrowed to the activity's linked
 * activities or to the roles of the current flow node.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.pbs.business.domain.workflow.service.WorkFlowDomainService;

public class InterviewSchemeSearchUtils {
    private static final InterviewActivityConfApplication INTERVIEW_ACTIVITY_CONF_APPLICATION = InterviewActivityConfApplication.getInstance();
    private static final WorkFlowDomainService WORK_FLOW_DOMAIN_SERVICE = WorkFlowDomainService.getInstance();
    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService.getInstance();

    /**
     * A cached id from the page cache is returned at once. On a miss, the method loads the
     * activity named by "interact", stores its perfworkflow id as a string so later calls skip the
     * query, and returns it. If no activity is found, it returns 0 and caches nothing, so the next
     * call queries again.
     */
    public static Long getPerfWorkFlowId(IFormView view) {
        String perfworkflow = view.getPageCache().get("perfworkflow");
        if (HRStringUtils.isNotEmpty(perfworkflow)) {
            return Long.valueOf(perfworkflow);
        }
        Long activityId = (Long) view.getFormShowParameter().getCustomParam("interact");
        DynamicObject interviewActivityDy = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryInterviewProcessInfoById(activityId);
        if (interviewActivityDy != null) {
            long perfWorkFlowId = interviewActivityDy.getLong("perfworkflow.id");
            view.getPageCache().put("perfworkflow", String.valueOf(perfWorkFlowId));
            return perfWorkFlowId;
        }
        return 0L;
    }

    public static void assembleSchemeSearchFilter(List<QFilter> qFilters) {
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            // Only filters on interflow.id are touched; every other filter passes through
            // unchanged. A single Long value is wrapped in a list, while a List value is used as
            // it is. The filter's value is then replaced with the ids of all historical workflow
            // records for those ids, e.g. one id whose history holds three records becomes a list
            // of three ids.
            if (HRStringUtils.equals("interflow.id", next.getProperty())) {
                Object qValue = next.getValue();
                List<Long> flowIdList = new ArrayList<>(10);
                if (qValue instanceof List) {
                    flowIdList = (List) qValue;
                } else {
                    flowIdList.add((Long) qValue);
                }
                DynamicObject[] flowvidArr = WORK_FLOW_DOMAIN_SERVICE.getAllHisWorkFlowByBoids(flowIdList);
                List<Long> flowvidList = Arrays.stream(flowvidArr).map((dy) -> {
                    return dy.getLong("id");
                }).collect(Collectors.toList());
                // The QFilter object itself is changed, so the caller's list already holds the
                // rewritten filter and nothing needs to be returned.
                next.__setValue(flowvidList);
            }
        }
    }

    public static void filterF7Select(IFormView view, BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "interflow.name": {
                // Flow lookups are limited to the flowid values that queryAssFlowById returns for
                // this performance workflow with the argument "3".
                Long perfWorkFlowId = getPerfWorkFlowId(view);
                DynamicObjectCollection flowEntry = PERF_WORK_FLOW_DOMAIN_SERVICE.queryAssFlowById(perfWorkFlowId, "3");
                List<Long> flowvidList = (List) flowEntry.stream().map((dy) -> {
                    return dy.getLong("flowid");
                }).collect(Collectors.toList());
                args.addCustomQFilter(new QFilter("id", "in", flowvidList));
                break;
            }
            case "evalobj.activity.name":
            case "epa_interobj.evalobj.activity.name": {
                Long activityId = (Long) view.getFormShowParameter().getCustomParam("interact");
                DynamicObject interviewActivityDy = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryInterviewProcessInfoById(activityId);
                // When the activity cannot be loaded, no filter is added and the lookup stays
                // unrestricted. Otherwise it is narrowed to the ids held in the activity's
                // activityids multi-value field.
                if (interviewActivityDy != null) {
                    DynamicObjectCollection relActivityList = interviewActivityDy.getDynamicObjectCollection("activityids");
                    List<Long> activityIdList = (List) relActivityList.stream().map((dy) -> {
                        return dy.getLong("fbasedataid_id");
                    }).collect(Collectors.toList());
                    args.addCustomQFilter(new QFilter("id", "in", activityIdList));
                }
                break;
            }
            case "flowdefrole.rolename":
            case "flowrurole.flowdefrole.rolename": {
                Long flowNodeId = (Long) view.getFormShowParameter().getCustomParam("flownode");
                // Without a flownode custom parameter, the role lookup is left unfiltered.
                if (flowNodeId != null) {
                    args.addCustomQFilter(new QFilter("defnode", "=", flowNodeId));
                }
                break;
            }
            default:
                break;
        }

    }
}
