// Stand-in for the performance base services' domain service of running workflow instances (see FlowRuStore).
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class FlowRuProcDomainService {
    private static final FlowRuProcDomainService INSTANCE = new FlowRuProcDomainService();

    public static FlowRuProcDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * Stops each instance that has not ended (procstatus not finished/stopped): it becomes stopped and its tasks that are
     * not handled yet ("10"/"20"/"30"/"50"/"90") expire ("60") with the reason; code "1". A missing or ended instance
     * gives code "0" "流程实例已结束". One result per id, its dataId the id.
     */
    public List<FlowCommonResultBo> stopProcess(List<Long> ruProcIds, String reason) {
        List<FlowCommonResultBo> results = new ArrayList<>();
        List<String> pending = List.of(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(), FlowRuTaskStatusEnum.PENDING.getCode());
        for (Long procId : ruProcIds) {
            DynamicObject proc = FlowRuStore.PROCS.queryOne(procId);
            String status = proc == null ? null : proc.getString("procstatus");
            if (proc == null || FlowRuProcStatusEnum.FINISHED.getCode().equals(status) || FlowRuProcStatusEnum.STOPPED.getCode().equals(status)) {
                results.add(new FlowCommonResultBo("0", "流程实例已结束", procId));
                continue;
            }
            proc.set("procstatus", FlowRuProcStatusEnum.STOPPED.getCode());
            FlowRuStore.PROCS.saveOne(proc);
            for (DynamicObject task : FlowRuStore.tasks(new QFilter("flowruproc", "=", procId))) {
                if (pending.contains(task.getString("taskstatus"))) {
                    task.set("reason", reason);
                    FlowRuStore.setStatus(task, FlowRuTaskStatusEnum.EXPIRED);
                }
            }
            results.add(new FlowCommonResultBo("1", null, procId));
        }
        return results;
    }
}
