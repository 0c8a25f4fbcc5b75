// Stand-in for the host platform's request context: the current user and session of the run.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Stand-in setter: the user of the run. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return "tenant";
    }

    public String getGlobalSessionId() {
        return "session-" + currUserId;
    }

    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }

    public Lang getLang() {
        return Lang.get();
    }
}
