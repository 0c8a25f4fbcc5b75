// Stand-in for the performance base services' result of a batch task operation: a code ("1" all done, "-1" some failed) and
// why each failed one failed.
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.Map;

public class FlowValidateResultBo {
    private final String code;
    private final Map<Long, String> validateMap;

    /** Stand-in constructor. */
    public FlowValidateResultBo(String code, Map<Long, String> validateMap) {
        this.code = code;
        this.validateMap = validateMap;
    }

    public String getCode() {
        return code;
    }

    public Map<Long, String> getValidateMap() {
        return validateMap;
    }

    /** The failure reasons joined by "；" ("" when none failed). */
    public String getMessage() {
        return String.join("；", validateMap.values());
    }
}
