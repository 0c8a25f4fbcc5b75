// Stand-in for the host platform's permission service: answers from what the run grants.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static boolean all;
    private static final Set<String> GRANTS = new HashSet<>();
    private static final Map<String, List<Long>> ORG_GRANTS = new HashMap<>();

    /** Stand-in member: every permission is granted. */
    public static synchronized void grantAll() {
        all = true;
    }

    /** Stand-in member: grants one permission item on an entity of an app. */
    public static synchronized void grant(String app, String entity, String permItem) {
        GRANTS.add(app + "|" + entity + "|" + permItem);
    }

    /** Stand-in member: grants the item only in these organisations (the item itself counts as granted). */
    public static synchronized void grantOrgs(String app, String entity, String permItem, List<Long> orgIds) {
        grant(app, entity, permItem);
        ORG_GRANTS.put(app + "|" + entity + "|" + permItem, new ArrayList<>(orgIds));
    }

    /** Stand-in member: nothing granted. */
    public static synchronized void reset() {
        all = false;
        GRANTS.clear();
        ORG_GRANTS.clear();
    }

    public static synchronized boolean checkPermission(long userId, String app, String entity, String permItem) {
        return all || GRANTS.contains(app + "|" + entity + "|" + permItem);
    }

    /** Whether the item is granted on the entity in any app. */
    public static synchronized boolean hasPermission(long userId, String entity, String permItem) {
        return all || GRANTS.stream().anyMatch(g -> g.endsWith("|" + entity + "|" + permItem));
    }

    /** All organisations when the item is granted without organisations, the granted ones when limited, none otherwise. */
    public static synchronized HasPermOrgResult getAllPermOrgs(Long userId, String app, String entity, String permItem) {
        List<Long> orgs = all ? null : ORG_GRANTS.get(app + "|" + entity + "|" + permItem);
        if (orgs != null) {
            return new HasPermOrgResult(false, new ArrayList<>(orgs));
        }
        return new HasPermOrgResult(checkPermission(userId, app, entity, permItem), new ArrayList<>());
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String app, String entity, String permItem) {
        return getAllPermOrgs(userId, app, entity, permItem);
    }

    /** All organisations when everything is granted, none otherwise. */
    public static synchronized HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(all, new ArrayList<>());
    }
}
