/*
 * Reads assessment schemes of entity epa_scheme through one shared helper and answers organization
 * questions used by the other scheme services. getAllOrgIds walks the admin-org tree in
 * haos_adminorghr one level at a time and supplies the org sets used here and in
 * AssessObjectApplicationService. The existence check chains three lookups: the org set, then the
 * scheme's activities, then whether any activity evaluation object's file belongs to one of those
 * orgs. The remaining methods are thin queries that differ in the fields they select.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/**
 * 考核计划（考核方案）应用服务
 */
public class AssessSchemeApplicationService {

    private static final AssessSchemeApplicationService INSTANCE = new AssessSchemeApplicationService();

    private static final String ENTITY_SCHEME = "epa_scheme";

    private static final String ENTITY_ADMIN_ORG = "haos_adminorghr";

    private final HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper(ENTITY_SCHEME);

    private AssessSchemeApplicationService() {
    }

    public static AssessSchemeApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 按主键查询考核计划，主键为空时返回null
     */
    public DynamicObject queryOneById(Long schemeId) {
        // Only a null key is guarded here; a key with no record is left to loadSingle.
        if (schemeId == null) {
            return null;
        }
        return schemeHelper.loadSingle(schemeId);
    }

    /**
     * 按主键查询考核计划的指定字段
     */
    public DynamicObject queryOne(String selectFields, Long schemeId) {
        return schemeHelper.queryOne(selectFields, schemeId);
    }

    /**
     * 查询考核计划（数组形式，没有时为空数组）
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        // Filtering by id instead of loading by key gives an array, which is empty when no scheme
        // matches.
        return schemeHelper.query(new QFilter[]{new QFilter("id", "=", schemeId)});
    }

    /**
     * 按主键批量查询考核计划
     */
    public DynamicObject[] getSchemeArrBySchemeIdList(List<Long> schemeIds) {
        return schemeHelper.query(new QFilter[]{new QFilter("id", "in", schemeIds)});
    }

    /**
     * 查询考核计划的周期信息：周期类型、起止年份、起止时间标签
     */
    public DynamicObject queryCycleInfoById(Long schemeId) {
        // Selects exactly the fields that getCycle in AssessObjectApplicationService reads for the
        // start and end cycles.
        return schemeHelper.queryOne("id,cycletype,startyear,endyear,starttimetag,endtimetag", schemeId);
    }

    /**
     * 查询考核计划的适用组织分录
     */
    public DynamicObject queryOrgEntryById(Long schemeId) {
        return schemeHelper.queryOne("id,orgentryentity,orgentryentity.orgbasedata,orgentryentity.iscontainlower", schemeId);
    }

    /**
     * 批量查询考核计划及其期间配置（周期类型）
     */
    public DynamicObject[] querySchemePeriodCycle(List<Long> schemeIds) {
        return schemeHelper.query("id,periodconfentity,periodconfentity.pcycletype",
                new QFilter[]{new QFilter("id", "in", schemeIds)});
    }

    /**
     * 生成考核计划某个分录的空行
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        DynamicObject scheme = schemeHelper.generateEmptyDynamicObject();
        // The empty scheme only supplies the entry's row type; the returned row is not added to
        // any collection.
        return new DynamicObject(scheme.getDynamicObjectCollection(entryKey).getDynamicObjectType());
    }

    /**
     * 组织（或其下级组织）是否有评估对象已加入该考核计划的考核活动
     *
     * @param schemeId     考核计划
     * @param orgId        组织
     * @param containSelf  是否包含组织本身
     * @param containLower 是否包含下级组织
     */
    public boolean queryOrgIsExistEvalObjInAct(Long schemeId, long orgId, boolean containSelf, boolean containLower) {
        Set<Long> orgIds = new LinkedHashSet<>();
        // The subtree is collected first, and the org itself is added or removed afterwards. With
        // containLower true and containSelf false, the tree of org 1 minus org 1 leaves only its
        // descendants. With both flags false the set is empty and the method returns false.
        if (containLower) {
            orgIds.addAll(getAllOrgIds(orgId));
        }
        if (containSelf) {
            orgIds.add(orgId);
        } else {
            orgIds.remove(orgId);
        }
        if (orgIds.isEmpty()) {
            return false;
        }
        DynamicObject[] activities = new HRBaseServiceHelper("epa_activity")
                .query("id", new QFilter[]{new QFilter("scheme", "=", schemeId)});
        // With no activities no evaluation object can match, so the second query is skipped.
        if (activities.length == 0) {
            return false;
        }
        List<Object> activityIds = Arrays.stream(activities).map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Evaluation objects are matched by the admin org of their performance file, within the
        // scheme's activities only.
        return new HRBaseServiceHelper("epa_actevalobj").isExists(new QFilter[]{
                new QFilter("activity", "in", activityIds),
                new QFilter("perffile.affiliateadminorg", "in", new ArrayList<>(orgIds))});
    }

    /**
     * 组织及其全部下级行政组织的id（含组织本身）
     */
    public List<Long> getAllOrgIds(long orgId) {
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper(ENTITY_ADMIN_ORG);
        List<Long> result = new ArrayList<>(16);
        // The root is seeded first, so it is always in the result, even when it has no children.
        result.add(orgId);
        List<Long> parents = new ArrayList<>(result);
        while (!parents.isEmpty()) {
            // One query per tree level, asking for the children of all current parents at once.
            DynamicObject[] children = orgHelper.query("id,parentorg", new QFilter[]{new QFilter("parentorg", "in", parents)});
            parents = new ArrayList<>(children.length);
            for (DynamicObject child : children) {
                long childId = child.getLong("id");
                // Only ids not yet seen are added and queued, so a loop in parentorg ends the walk
                // instead of repeating it. For root 1 with child 2 and grandchild 3, the levels
                // are [1], [2] and [3], then empty, giving [1, 2, 3].
                if (!result.contains(childId)) {
                    result.add(childId);
                    parents.add(childId);
                }
            }
        }
        return result;
    }

    /**
     * 人员对应的平台用户id，没有时为null
     */
    public Long getUserIdByPersonInfo(Long personId) {
        DynamicObject[] users = new HRBaseServiceHelper("bos_user")
                .query("id,person", new QFilter[]{new QFilter("person", "=", personId)});
        // When several users share the person, the first one returned is used.
        return users.length == 0 ? null : users[0].getLong("id");
    }

    /**
     * 考核计划界面字段的提示语，没有配置时为null
     */
    public String getTips(String key, DynamicObject scheme) {
        List<String> tips = IHRCSTipService.getInstance().getTips(ENTITY_SCHEME, key, scheme);
        // Only the first configured tip is returned; the list is expected to be non-null.
        return tips.isEmpty() ? null : tips.get(0);
    }
}
