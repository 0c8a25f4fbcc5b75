/*
 * Manages execution schemes of entity epa_executescheme under an assessment scheme through one
 * shared helper. The list queries filter by scheme and optional name text, then pass their rows
 * through DynamicObjectRefUtils.sort on the time tag number. batchSave turns every reference field
 * named in REFS into a bare object that carries only its id, then saves all rows in one batch, so
 * callers may set either ids or loaded objects.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 考核执行计划（考核计划执行方案）应用服务
 */
public class ExecuteSchemeApplicationService {

    private static final ExecuteSchemeApplicationService INSTANCE = new ExecuteSchemeApplicationService();

    /**
     * 执行计划的基础资料字段及其引用实体
     */
    private static final String[][] REFS = {
            {"scheme", "epa_scheme"},
            {"timetag", "hbss_timestamp"},
            {"assessscope", "epa_objectscope"},
            {"assessform", "epa_assessform"},
            {"perfworkflow", "epa_perfworkflow"},
            {"org", "bos_org"},
            {"adminorg", "haos_adminorghr"},
            {"creator", "bos_user"},
            {"mprule", "epa_mprule"},
    };

    private final HRBaseServiceHelper executeSchemeHelper = new HRBaseServiceHelper("epa_executescheme");

    private ExecuteSchemeApplicationService() {
    }

    public static ExecuteSchemeApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核计划下的全部执行计划，按时间标签编码排序
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return queryListBySchemeId(schemeId, null);
    }

    /**
     * 考核计划下的执行计划，按时间标签编码排序；searchText不为空时只取名称包含它的
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId, String searchText) {
        QFilter filter = new QFilter("scheme", "=", schemeId);
        // Blank or whitespace-only text adds no condition; otherwise the trimmed text is matched
        // anywhere in the name, so " Q1 " becomes %Q1%.
        if (searchText != null && !searchText.trim().isEmpty()) {
            filter.and(new QFilter("name", "like", "%" + searchText.trim() + "%"));
        }
        return DynamicObjectRefUtils.sort(executeSchemeHelper.query(new QFilter[]{filter}), "timetag.number");
    }

    /**
     * 按主键查询执行计划
     */
    public DynamicObject queryBySchemeId(Long executeSchemeId) {
        return executeSchemeHelper.loadSingle(executeSchemeId);
    }

    public DynamicObject queryOne(String selectFields, Long executeSchemeId) {
        return executeSchemeHelper.queryOne(selectFields, executeSchemeId);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        // The helper's rows are handed to DynamicObjectRefUtils.sort with the caller's orderBy
        // string.
        return DynamicObjectRefUtils.sort(executeSchemeHelper.query(selectFields, filters), orderBy);
    }

    public int count(QFilter[] filters) {
        // Counts by reading ids only and taking the array length.
        return executeSchemeHelper.query("id", filters).length;
    }

    /**
     * 符合条件的执行计划（含评估对象范围），用于排除已使用的范围
     */
    public DynamicObject[] queryScopeList(QFilter[] filters) {
        return executeSchemeHelper.query("id,assessscope", filters);
    }

    public void deleteById(Long executeSchemeId) {
        executeSchemeHelper.deleteOne(executeSchemeId);
    }

    public DynamicObject generateEmpty() {
        return executeSchemeHelper.generateEmptyDynamicObject();
    }

    /**
     * 批量保存执行计划；基础资料字段存为引用（只带主键），给的是id或数据都可以，id为0时为空
     */
    public void batchSave(DynamicObjectCollection executeSchemes) {
        for (DynamicObject executeScheme : executeSchemes) {
            for (String[] ref : REFS) {
                // toId is applied whether the field holds an id or an object, and a zero result
                // leaves the field null.
                long id = DynamicObjectRefUtils.toId(executeScheme.get(ref[0]));
                DynamicObject value = null;
                if (id != 0L) {
                    // A new object of the referenced entity with only id set, so other fields of a
                    // previously loaded value are not carried over.
                    value = new DynamicObject(ref[1]);
                    value.set("id", id);
                }
                executeScheme.set(ref[0], value);
            }
        }
        executeSchemeHelper.save(executeSchemes.toArray(new DynamicObject[0]));
    }
}
