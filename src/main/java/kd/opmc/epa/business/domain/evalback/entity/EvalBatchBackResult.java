/*
 * Holds only the failed rollbacks; a request that does not appear in the list was saved. The list
 * starts empty and callers fill it in place through the getter.
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量退回的结果：退回失败的评估对象及原因
 */
public class EvalBatchBackResult {

    private final List<EvalBackInfoResult> failureBackInfoList = new ArrayList<>();

    public List<EvalBackInfoResult> getFailureBackInfoList() {
        return failureBackInfoList;
    }
}
