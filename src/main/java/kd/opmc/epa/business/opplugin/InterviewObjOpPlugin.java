/*
 * For the reset key only, passes the selected interview object ids to the interview service in a
 * single call.
 */
package kd.opmc.epa.business.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;

/**
 * 面谈对象的操作：重置（reset）面谈对象回到待面谈，面谈表单的填写内容和设置的处理人保留
 */
public class InterviewObjOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any other key is ignored.
        if (!"reset".equals(e.getOperationKey())) {
            return;
        }
        List<Long> interObjIds = new ArrayList<>();
        for (DynamicObject interObj : e.getDataEntities()) {
            interObjIds.add(interObj.getLong("id"));
        }
        // Nothing checks the service's outcome here, and no error is added to the operation
        // result.
        InterviewObjDomainService.getInstance().resetInterObj(interObjIds);
    }
}
