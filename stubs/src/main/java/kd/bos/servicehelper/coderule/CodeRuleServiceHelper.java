// Stand-in for the host platform's numbering service: the next numbers are the entity's stored row count + 1, 2, ...
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class CodeRuleServiceHelper {
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return getBatchNumber(rule.getEntityNumber(), data, null, 1)[0];
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return getBatchNumber(entityNumber, data, orgId, 1)[0];
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        int stored = MemoryStore.get().all(entityNumber).size();
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            // The platform applies the configured code rule; here, with 4 stored rows and a count
            // of 2, the numbers are 005 and 006.
            numbers[i] = String.format("%03d", stored + i + 1);
        }
        return numbers;
    }
}
