// Stand-in for the HR base app's base data configuration: no entity of a run is configured with an audit step.
package kd.hr.hbp.business.util;

public class HRBaseDataConfigUtil {
    /** Whether the entity's base data is audited before it takes effect. */
    public static boolean getAudit(String entityNumber) {
        return false;
    }
}
