/*
 * Manages assessment objects of entity epa_assessobject, each linking a scheme to a performance
 * file in pmd_perffile, and reads those files through a second helper. saveAssessObject is the
 * main path: it loads the scheme's cycle fields, the files already joined and a fallback group,
 * then builds one new object per unjoined row and saves them in one batch. The two delete methods
 * use getOrgIds to expand an org map into ids and getOrgId to find each object's org. They differ
 * only in whether matching or non-matching objects are removed. Organization trees come from
 * AssessSchemeApplicationService.getAllOrgIds, and the scheme default group from
 * AssessActivityApplicationService.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 考核计划评估对象（已加入的考核对象）应用服务
 */
public class AssessObjectApplicationService {

    private static final AssessObjectApplicationService INSTANCE = new AssessObjectApplicationService();

    private static final String ENTITY_ASSESS_OBJECT = "epa_assessobject";

    private static final String ENTITY_PERF_FILE = "pmd_perffile";

    private final HRBaseServiceHelper objectHelper = new HRBaseServiceHelper(ENTITY_ASSESS_OBJECT);

    private final HRBaseServiceHelper perfFileHelper = new HRBaseServiceHelper(ENTITY_PERF_FILE);

    private AssessObjectApplicationService() {
    }

    public static AssessObjectApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 按主键加载评估对象
     */
    public DynamicObject[] loadDynamicObjectArrayByIds(Object[] ids) {
        // Arrays.asList wraps the id array so the in filter receives a list.
        return objectHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
    }

    /**
     * 按主键查询评估对象
     */
    public DynamicObject[] queryListByIds(List<Long> ids) {
        return objectHelper.query(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 保存评估对象；考核组给的是id时换成考核组数据
     */
    public void save(DynamicObject[] assessObjects) {
        for (DynamicObject assessObject : assessObjects) {
            DynamicObjectRefUtils.resolve(assessObject, "assgroup", "epa_assessgroup");
        }
        objectHelper.save(assessObjects);
    }

    /**
     * 考核计划已加入的评估对象
     */
    public DynamicObject[] queryPerffileBySchemeId(Long schemeId) {
        // Reads only id, the file reference and the group; saveAssessObject and both delete
        // methods work from these three fields.
        return objectHelper.query("id,perfile,assgroup", new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /**
     * 按主键查询绩效档案
     */
    public DynamicObject[] getPerffileListByIds(List<Long> ids) {
        return perfFileHelper.query(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 符合条件的已加入评估对象数量
     */
    public int countJoinObj(List<QFilter> filters) {
        // The filter list goes through DynamicObjectRefUtils.filters before the query, and the
        // count is the length of the id-only result.
        return objectHelper.query("id", DynamicObjectRefUtils.filters(filters)).length;
    }

    /**
     * 符合条件的未加入绩效档案数量
     */
    public int countNoJoinObj(List<QFilter> filters) {
        return perfFileHelper.query("id", DynamicObjectRefUtils.filters(filters)).length;
    }

    /**
     * 组织及其下级行政组织，每个组织一项 {orgId: 组织id}（含组织本身）
     */
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        // A LinkedHashSet drops orgs reached from more than one input org and keeps first-seen
        // order: for inputs 1 and 2, where 2 is under 1, org 2 appears once.
        Set<Long> allOrgIds = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            allOrgIds.addAll(AssessSchemeApplicationService.getInstance().getAllOrgIds(orgId));
        }
        List<Map<String, Object>> result = new ArrayList<>(allOrgIds.size());
        for (Long orgId : allOrgIds) {
            // Each entry holds only the orgId key; a capacity of 2 fits that single mapping.
            Map<String, Object> map = new HashMap<>(2);
            map.put("orgId", orgId);
            result.add(map);
        }
        return result;
    }

    /**
     * 将选中的绩效档案加入考核计划：每行一个评估对象，已加入考核计划的档案跳过。
     * 行里没有考核组时，取考核活动（给了活动时）的第一个考核组，否则取考核计划的默认考核组。
     * 参与考核周期默认为考核计划的起止周期，如 2024Q1 ~ 2025Q4。
     *
     * @param schemeId 考核计划
     * @param rows     分录行：perffile、group、person、empposorgrel、employee
     * @param activity 经由考核活动加入时的考核活动，否则为null
     */
    public void saveAssessObject(Long schemeId, DynamicObjectCollection rows, DynamicObject activity) {
        DynamicObject scheme = AssessSchemeApplicationService.getInstance().queryCycleInfoById(schemeId);
        // Ids of files already in the scheme. The set also grows inside the loop, so a file
        // repeated within rows is skipped, just like a file joined earlier.
        Set<Long> joinedIds = Arrays.stream(queryPerffileBySchemeId(schemeId))
                .map(obj -> obj.getLong("perfile.id")).collect(Collectors.toSet());
        // Resolved once before the loop, because the same fallback applies to every row that has
        // no group.
        DynamicObject defaultGroup = getDefaultGroup(schemeId, activity);
        List<DynamicObject> assessObjects = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long perfFileId = row.getLong("perffile.id");
            // Set.add returns false when the id is already present, so a second row with file 5 is
            // skipped after the first one added it.
            if (!joinedIds.add(perfFileId)) {
                continue;
            }
            DynamicObject assessObject = objectHelper.generateEmptyDynamicObject();
            assessObject.set("scheme", scheme);
            // The file is loaded by its id for each row rather than taken from the row.
            assessObject.set("perfile", perfFileHelper.loadSingle(perfFileId));
            DynamicObject group = row.getDynamicObject("group");
            // A group set on the row wins; the fallback is used only when the row's group is null.
            assessObject.set("assgroup", group == null ? defaultGroup : group);
            assessObject.set("person", row.get("person"));
            assessObject.set("empposorgrel", row.get("empposorgrel"));
            assessObject.set("employee", row.get("employee"));
            // Both cycles come from the scheme's cycle fields: a startyear in 2024 with a start
            // tag named Q1 gives 2024Q1.
            assessObject.set("startcycle", getCycle(scheme, "startyear", "starttimetag"));
            assessObject.set("endcycle", getCycle(scheme, "endyear", "endtimetag"));
            assessObjects.add(assessObject);
        }
        // One save for all new objects; when every row was already joined, an empty array is
        // passed.
        objectHelper.save(assessObjects.toArray(new DynamicObject[0]));
    }

    /**
     * 考核活动中录入的评估对象同时加入考核计划（已在考核计划中的跳过）
     */
    public void saveAssessObjectWithInput(Long schemeId, DynamicObjectCollection rows, DynamicObject activity) {
        // Behaves exactly like saveAssessObject; the activity only decides the fallback group.
        saveAssessObject(schemeId, rows, activity);
    }

    /**
     * 删除组织（值为true时含下级组织）下的考核计划评估对象
     */
    public void deleteAssObjByOrgNSchemeId(Long schemeId, Map<Long, Boolean> orgMap) {
        // The map is expanded once before the scan, and each object's org is then checked against
        // the set.
        Set<Long> orgIds = getOrgIds(orgMap);
        for (DynamicObject assessObject : queryPerffileBySchemeId(schemeId)) {
            // getOrgId may load the file when the nested org is missing, so this loop can cost one
            // extra read per object.
            if (orgIds.contains(getOrgId(assessObject))) {
                objectHelper.deleteOne(assessObject.getPkValue());
            }
        }
    }

    /**
     * 删除不在适用组织范围内的考核计划评估对象：适用组织为map的组织，值为true时含其下级组织
     */
    public void deleteOrgLowerAssObjByOrgNSchemeId(Long schemeId, Map<Long, Boolean> orgMap) {
        Set<Long> orgIds = getOrgIds(orgMap);
        for (DynamicObject assessObject : queryPerffileBySchemeId(schemeId)) {
            // The reverse test of deleteAssObjByOrgNSchemeId: objects whose org is inside the set
            // are kept.
            if (!orgIds.contains(getOrgId(assessObject))) {
                objectHelper.deleteOne(assessObject.getPkValue());
            }
        }
    }

    /**
     * 评估对象所属行政组织：取其绩效档案的所属行政组织
     */
    private long getOrgId(DynamicObject assessObject) {
        // queryPerffileBySchemeId selects only the file reference, so the nested org may be
        // absent; in that case the file is loaded by id and its org is read from it.
        Object org = assessObject.get("perfile.affiliateadminorg");
        if (org == null) {
            DynamicObject perfFile = perfFileHelper.loadSingle(DynamicObjectRefUtils.toId(assessObject.get("perfile")));
            org = perfFile == null ? null : perfFile.get("affiliateadminorg");
        }
        return DynamicObjectRefUtils.toId(org);
    }

    private Set<Long> getOrgIds(Map<Long, Boolean> orgMap) {
        Set<Long> orgIds = new LinkedHashSet<>();
        orgMap.forEach((orgId, containLower) -> {
            // Boolean.TRUE.equals treats a null value like false, so that org is added alone
            // without its subordinates.
            if (Boolean.TRUE.equals(containLower)) {
                orgIds.addAll(AssessSchemeApplicationService.getInstance().getAllOrgIds(orgId));
            } else {
                orgIds.add(orgId);
            }
        });
        return orgIds;
    }

    private DynamicObject getDefaultGroup(Long schemeId, DynamicObject activity) {
        if (activity != null) {
            DynamicObjectCollection groups = activity.getDynamicObjectCollection("assgroupentry");
            // The first row of the activity's group entry is used. An activity with no group rows
            // falls back to the scheme default, just as a null activity does.
            if (!groups.isEmpty()) {
                return groups.get(0).getDynamicObject("assgroup");
            }
        }
        return AssessActivityApplicationService.getInstance().queryDefaultGroup(schemeId);
    }

    /**
     * 周期：年份 + 时间标签名称，如 2024Q1；没有年份时为空串
     */
    private static String getCycle(DynamicObject scheme, String yearKey, String tagKey) {
        Date year = scheme.getDate(yearKey);
        DynamicObject tag = scheme.getDynamicObject(tagKey);
        // If either part is missing the result is an empty string, so the start and end cycles can
        // each be empty on their own.
        if (year == null || tag == null) {
            return "";
        }
        // A new SimpleDateFormat is made on each call, and its pattern keeps only the year of the
        // date.
        return new SimpleDateFormat("yyyy").format(year) + tag.getString("name");
    }
}
