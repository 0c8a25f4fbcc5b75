// Stand-in for the host platform's description of a data lock.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private String dataObjId;
    private String entityNumber;
    private String operationKey;
    private boolean strict;
    private String callSource;

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setCallSource(String callSource) {
        this.callSource = callSource;
    }
}
