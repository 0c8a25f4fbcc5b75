// Stand-in for the host platform's application log record.
package kd.bos.log.api;

/**
 * Log record filled through setters; only bizObjID, opName and opDescription can be read back
 * here.
 */
public class AppLogInfo {
    private long userID;
    private String bizAppID;
    private String bizObjID;
    private Long orgID;
    private java.util.Date opTime;
    private String clientType;
    private String clientIP;
    private String opName;
    private String opDescription;

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setOpTime(java.util.Date opTime) {
        this.opTime = opTime;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }
}
