// Stand-in for the host platform's operation service: "save" writes the rows to the run's store, "delete" removes them.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.MemoryStore;

public class OperationServiceHelper {
    /** Other operations change nothing in the store and succeed. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : dataEntities) {
            if ("save".equals(operationKey)) {
                MemoryStore.get().save(row);
            } else if ("delete".equals(operationKey)) {
                MemoryStore.get().delete(entityNumber, row.getPkValue());
            }
            pks.add(row.getPkValue());
        }
        OperationResult result = new OperationResult();
        result.setSuccessPkIds(pks);
        return result;
    }
}
