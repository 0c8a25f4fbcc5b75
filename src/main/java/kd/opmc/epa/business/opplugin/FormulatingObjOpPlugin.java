/*
 * For the urging key only, collects each selected evaluation object's formulation process instance
 * id, asks the service to urge those instances, and reports the returned failures through
 * FlowTaskOpPlugin.addErrors.
 */
package kd.opmc.epa.business.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.domain.evalmanage.service.EvalManageDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 制定中评估对象的操作：催办（urging）其制定流程实例中待处理、处理中的任务
 */
public class FormulatingObjOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Every other operation key returns without touching the operation result.
        if (!"urging".equals(e.getOperationKey())) {
            return;
        }
        List<Long> procIds = new ArrayList<>();
        for (DynamicObject evalObj : e.getDataEntities()) {
            // Adds one id per selected object, so two objects on the same instance put that
            // instance in the list twice.
            procIds.add(DynamicObjectRefUtils.toId(evalObj.get("formulateflowins")));
        }
        FlowTaskOpPlugin.addErrors(getOperationResult(), EvalManageDomainService.getInstance().urgeInstances(procIds));
    }
}
