// Stand-in for the host platform's answer which organisations a user may work in.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgs;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgs, List<Long> orgs) {
        this.allOrgs = allOrgs;
        this.orgs = orgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
