// Stand-in for the HR base app's answer which administrative organisations a user is authorised for.
package kd.hr.hbp.common.model;

import java.util.List;

public class AuthorizedOrgResult {
    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs;

    /** Stand-in constructor. */
    public AuthorizedOrgResult(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
