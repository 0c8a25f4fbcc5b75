// Stand-in for the host platform's operation service: "save" writes the rows to the run's store, "delete" removes them,
// an operation that the forms file gives the entity ("operations": key -> field -> value) writes those fields and saves.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.FormRegistry;
import kd.bos.servicehelper.MemoryStore;

public class OperationServiceHelper {
    /**
     * Other operations change nothing in the store and succeed. A field value "${name}" of an operation in the forms
     * file is the option's variable of that name.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        FormRegistry.FormDef form = FormRegistry.get(entityNumber);
        Map<String, Object> fields = form == null ? null : form.operations.get(operationKey);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : dataEntities) {
            if ("save".equals(operationKey)) {
                MemoryStore.get().save(row);
            } else if ("delete".equals(operationKey)) {
                MemoryStore.get().delete(entityNumber, row.getPkValue());
            } else if (fields != null) {
                fields.forEach((field, value) -> row.set(field, value instanceof String text && text.matches("\\$\\{.+}")
                        ? option.getVariableValue(text.substring(2, text.length() - 1), null) : value));
                MemoryStore.get().save(row);
            }
            pks.add(row.getPkValue());
        }
        OperationResult result = new OperationResult();
        result.setSuccessPkIds(pks);
        return result;
    }

    /** The operation on the stored rows of the entity with these pks (pks not stored are left out). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = MemoryStore.get().find(entityNumber, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return executeOperate(operationKey, entityNumber, rows.toArray(new DynamicObject[0]), option);
    }
}
