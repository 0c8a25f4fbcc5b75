// Stand-in for the host platform's operation service run without a form: a bill operation writes its data entities to the
// run's store.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.FormRegistry;
import kd.bos.servicehelper.MemoryStore;

public class OperationServiceImpl {
    private static final String NOT_STORED = "数据不存在或已被删除：";
    private static final String WHEN = "when";

    /** The operation on the stored rows of the entity with these pks (a pk not stored fails it). */
    public OperationResult localInvokeOperation(String operateKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = MemoryStore.get().find(entityNumber, pk);
            if (row == null) {
                OperationResult result = new OperationResult();
                result.setSuccess(false);
                result.setMessage(NOT_STORED + pk);
                return result;
            }
            rows.add(row);
        }
        return localInvokeOperation(operateKey, rows.toArray(new DynamicObject[0]), option);
    }

    /**
     * "delete" removes the data entities, any other operation saves them - after writing the fields that the forms file
     * gives the operation for the row's entity ("operations": key -> field -> value, "${name}" = the option's
     * variable); it fails (nothing written) when one of them is no longer stored or, when the operation's entry holds
     * "when" (field -> required value, not written), a row's field value differs from the required one.
     */
    public OperationResult localInvokeOperation(String operateKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject row : dataEntities) {
            if (MemoryStore.get().find(row.getDataEntityType().getName(), row.getPkValue()) == null) {
                result.setSuccess(false);
                result.setMessage(NOT_STORED + row.getPkValue());
                return result;
            }
            if (fields(row, operateKey).get(WHEN) instanceof Map<?, ?> when) {
                for (Map.Entry<?, ?> required : when.entrySet()) {
                    if (!String.valueOf(required.getValue()).equals(row.getString(String.valueOf(required.getKey())))) {
                        result.setSuccess(false);
                        result.setMessage(row.getPkValue() + ": 数据状态不允许执行该操作");
                        return result;
                    }
                }
            }
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : dataEntities) {
            if ("delete".equals(operateKey)) {
                MemoryStore.get().delete(row.getDataEntityType().getName(), row.getPkValue());
            } else {
                fields(row, operateKey).forEach((field, value) -> {
                    if (!WHEN.equals(field)) {
                        row.set(field, value instanceof String text && text.matches("\\$\\{.+}")
                                ? option.getVariableValue(text.substring(2, text.length() - 1), null) : value);
                    }
                });
                MemoryStore.get().save(row);
            }
            pks.add(row.getPkValue());
        }
        result.setSuccessPkIds(pks);
        return result;
    }

    /** The fields that the forms file gives the operation for the row's entity (none when it gives none). */
    private static Map<String, Object> fields(DynamicObject row, String operateKey) {
        FormRegistry.FormDef form = FormRegistry.get(row.getDataEntityType().getName());
        Map<String, Object> fields = form == null ? null : form.operations.get(operateKey);
        return fields == null ? Map.of() : fields;
    }
}
