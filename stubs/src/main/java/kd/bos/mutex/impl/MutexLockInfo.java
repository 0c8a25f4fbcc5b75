// Stand-in for the host platform's description of a data lock.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private String dataObjId;
    private String entityNumber;
    private String operationKey;
    private boolean strict;
    private String callSource;
    private String number;
    private String groupId;

    public MutexLockInfo() {
    }

    public MutexLockInfo(String dataObjId, String number, String groupId, String entityNumber, String operationKey,
            boolean strict, String callSource) {
        this.dataObjId = dataObjId;
        this.number = number;
        this.groupId = groupId;
        this.entityNumber = entityNumber;
        this.operationKey = operationKey;
        this.strict = strict;
        this.callSource = callSource;
    }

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

    public void setDataObjNumber(String number) {
        this.number = number;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setCallSource(String callSource) {
        this.callSource = callSource;
    }
}
