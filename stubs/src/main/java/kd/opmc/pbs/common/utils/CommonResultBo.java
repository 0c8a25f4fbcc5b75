// Stand-in for the performance base services' result of a batch step: a code (1 done), a summary and the errors per
// main task and user.
package kd.opmc.pbs.common.utils;

import java.util.Map;

public class CommonResultBo {
    private final int code;
    private final String sumResult;
    private final Map<Long, Map<Long, String>> erroMsgMap;

    public CommonResultBo(int code, String sumResult, Map<Long, Map<Long, String>> erroMsgMap) {
        this.code = code;
        this.sumResult = sumResult;
        this.erroMsgMap = erroMsgMap;
    }

    public int getCode() {
        return code;
    }

    public String getSumResult() {
        return sumResult;
    }

    public Map<Long, Map<Long, String>> getErroMsgMap() {
        return erroMsgMap;
    }
}
