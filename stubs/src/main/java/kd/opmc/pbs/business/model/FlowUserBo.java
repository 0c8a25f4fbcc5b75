// Stand-in for the performance base services' handler of a flow node or role: a platform user and the employee record picked for it.
package kd.opmc.pbs.business.model;

import java.io.Serializable;

public class FlowUserBo implements Serializable {
    private long userId;
    private long depempId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getDepempId() {
        return depempId;
    }

    public void setDepempId(long depempId) {
        this.depempId = depempId;
    }
}
