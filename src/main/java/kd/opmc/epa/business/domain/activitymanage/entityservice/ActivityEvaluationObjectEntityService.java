/*
 * Singleton gateway to epa_actevalobj, the activity evaluation-object entity. Most methods forward
 * directly to an HRBaseServiceHelper for that entity. The save path resolves each row's id-valued
 * flow references, then calls linkFlowIns, and only then saves the whole array in one call.
 * linkFlowIns uses a second helper on pbs_flowruproc to load each flow instance and read its flow
 * definition. It records the instance on the evalflowentry row for that definition. The two
 * helpers are created once and shared by every caller.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 考核活动评估对象（epa_actevalobj）实体服务
 */
public class ActivityEvaluationObjectEntityService {

    /**
     * Created eagerly; the private constructor forces all callers through getInstance.
     */
    private static final ActivityEvaluationObjectEntityService INSTANCE = new ActivityEvaluationObjectEntityService();

    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    /**
     * Used only in linkFlowIns, to load a flow instance so its flowdefproc can be read.
     */
    private final HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");

    private ActivityEvaluationObjectEntityService() {
    }

    public static ActivityEvaluationObjectEntityService getInstance() {
        return INSTANCE;
    }

    public boolean isExists(QFilter[] filters) {
        return evalObjHelper.isExists(filters);
    }

    /**
     * 按主键加载评估对象
     */
    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return evalObjHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 评估对象的所选字段，不存在时为null
     */
    public DynamicObject queryOne(String selectFields, long id) {
        return evalObjHelper.queryOne(selectFields, id);
    }

    public DynamicObject[] queryActivityEvaluationObjectsByIds(Long[] ids) {
        return evalObjHelper.query(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 评估对象，其考核活动为存储的活动
     */
    public DynamicObject loadSingle(long id) {
        return evalObjHelper.loadSingle(id);
    }

    /**
     * Returns every evaluation object whose activity equals the given id, with no status
     * filtering.
     */
    public DynamicObject[] queryEvaObjByActivityId(long activityId) {
        return evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 保存评估对象；以id设置的目标制定流程（pbs_workflow）与流程实例（pbs_flowruproc）存为引用，流程实例记入考核环节（见 linkFlowIns）
     */
    public void save(DynamicObject[] rows) {
        // Every row is resolved and linked before anything is written, so the single save below
        // sees fully prepared rows.
        for (DynamicObject row : rows) {
            DynamicObjectRefUtils.resolve(row, "formulateflow", "pbs_workflow");
            DynamicObjectRefUtils.resolve(row, "formulateflowins", "pbs_flowruproc");
            // Runs after formulateflowins is resolved, so the instance id it reads reflects the
            // reference just set.
            linkFlowIns(row);
        }
        // One batch save for all rows. If resolving or linking throws for any row, nothing in this
        // call is saved.
        evalObjHelper.save(rows);
    }

    /**
     * 评估对象的制定与评估流程实例记在考核环节（evalflowentry）中流程定义（evalflowdef）为实例所建自的那一行的 evalflowru，
     * 没有这一行时新增；以id设置的流程定义（pbs_flowdefproc）存为引用。不保存
     */
    public void linkFlowIns(DynamicObject row) {
        // The entry collection is changed in place. This method never saves, so a caller other
        // than save must persist the row itself.
        DynamicObjectCollection flowEntry = row.getDynamicObjectCollection("evalflowentry");
        // The formulation instance is handled before the evaluation instance. If both come from
        // the same definition, the second pass finds the same entry row and its evalflowru ends up
        // holding the evaluation instance.
        for (String insField : new String[]{"formulateflowins", "evalflowins"}) {
            long procId = DynamicObjectRefUtils.toId(row.get(insField));
            // An id of 0 means no instance is set, so no load happens. A non-zero id that loads
            // nothing also leads to a null proc.
            DynamicObject proc = procId == 0L ? null : procHelper.loadSingle(procId);
            long defProcId = proc == null ? 0L : DynamicObjectRefUtils.toId(proc.get("flowdefproc"));
            // With no instance or no definition there is nothing to link, and existing entry rows
            // are left as they are.
            if (defProcId == 0L) {
                continue;
            }
            // Only the first entry row whose definition id matches is updated; any later
            // duplicates are ignored.
            DynamicObject flowRow = flowEntry.stream()
                    .filter(entryRow -> DynamicObjectRefUtils.toId(entryRow.get("evalflowdef")) == defProcId).findFirst().orElse(null);
            if (flowRow == null) {
                flowRow = flowEntry.addNew();
                // The new row gets the definition as a bare id; the resolve loop below turns it
                // into a reference.
                flowRow.set("evalflowdef", defProcId);
            }
            // The loaded instance object itself is stored, not just its id.
            flowRow.set("evalflowru", proc);
        }
        // Resolves every entry row, including ones that existed before this call, not only rows
        // touched above.
        for (DynamicObject flowRow : flowEntry) {
            DynamicObjectRefUtils.resolve(flowRow, "evalflowdef", "pbs_flowdefproc");
        }
    }

    public DynamicObject[] queryActivityEvaluationObjectById(String selectFields, List<Long> ids) {
        return evalObjHelper.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 满足条件的第一个评估对象，没有时为null
     */
    public DynamicObject loadDynamicObject(QFilter filter) {
        // Loads all matching objects and keeps the first, so for several matches the result
        // depends on the order the helper returns.
        DynamicObject[] rows = evalObjHelper.loadDynamicObjectArray(new QFilter[]{filter});
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return evalObjHelper.queryOne(selectFields, filter);
    }

    public void updateOne(DynamicObject row) {
        evalObjHelper.updateOne(row);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return evalObjHelper.query(selectFields, filters);
    }
}
