/*
 * Reads and writes assessment-group records of entity epa_assessgroup through one
 * HRBaseServiceHelper, held by a single instance that is created when the class loads. Queries
 * filter by object scope or by scheme, and only the scope query can reorder its result. Before
 * saving, saveOne passes the scope and scheme fields through DynamicObjectRefUtils.resolve.
 * changeDefaultGroup and deleteByScopeId are built on the file's own queries, so they act on
 * exactly the rows those queries return.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 考核组应用服务
 */
public class AssessGroupApplicationService {

    /**
     * The private constructor keeps this the only instance, so every caller shares the same
     * helper.
     */
    private static final AssessGroupApplicationService INSTANCE = new AssessGroupApplicationService();

    private final HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("epa_assessgroup");

    private AssessGroupApplicationService() {
    }

    public static AssessGroupApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 评估对象范围下的考核组
     *
     * @param defaultFirst true时默认考核组排在最前，其余按编码排序
     * @param scopeId      评估对象范围
     */
    public DynamicObject[] queryListByScopeId(boolean defaultFirst, Long scopeId) {
        DynamicObject[] groups = groupHelper.query(new QFilter[]{new QFilter("objectscope", "=", scopeId)});
        // The order string is applied only when defaultFirst is true; with false the rows come
        // back in query order, which is why deleteByScopeId passes false.
        return defaultFirst ? DynamicObjectRefUtils.sort(groups, "isdefault desc,number") : groups;
    }

    /**
     * 考核计划下的考核组
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return groupHelper.query(new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /**
     * 考核计划下的考核组及其评估对象范围
     */
    public DynamicObject[] queryObjectScopeListBySchemeId(Long schemeId) {
        return groupHelper.query("id,name,isdefault,objectscope", new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    public DynamicObject queryById(Long groupId) {
        return groupHelper.loadSingle(groupId);
    }

    public int count(QFilter[] filters) {
        // Counts by fetching only the id column and taking the array length, so every matching row
        // is still read.
        return groupHelper.query("id", filters).length;
    }

    public DynamicObject generateEmpty() {
        return groupHelper.generateEmptyDynamicObject();
    }

    /**
     * 保存考核组；评估对象范围、考核计划给的是id时换成对应数据
     */
    public Object saveOne(DynamicObject group) {
        DynamicObjectRefUtils.resolve(group, "objectscope", "epa_objectscope");
        DynamicObjectRefUtils.resolve(group, "scheme", "epa_scheme");
        return groupHelper.saveOne(group);
    }

    /**
     * 将考核组设为考核计划的默认考核组，计划内其它考核组取消默认
     */
    public void changeDefaultGroup(Long groupId, Long schemeId) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject group : queryListBySchemeId(schemeId)) {
            // Only the row whose id equals groupId is marked default; if groupId is not in the
            // scheme, every group ends up non-default.
            boolean isDefault = groupId.equals(group.getLong("id"));
            // Only rows whose flag actually flips are collected. Moving the default therefore
            // saves two rows, the old default turned off and the new one turned on, not every
            // group in the scheme.
            if (group.getBoolean("isdefault") != isDefault) {
                group.set("isdefault", isDefault);
                changed.add(group);
            }
        }
        groupHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * 删除评估对象范围下的全部考核组
     */
    public void deleteByScopeId(Long scopeId) {
        for (DynamicObject group : queryListByScopeId(false, scopeId)) {
            // Deletes one row per call, by the primary key of each group the scope query returned.
            groupHelper.deleteOne(group.getPkValue());
        }
    }
}
