/*
 * Singleton data access for interview objects (epa_interobj): queryInterviewobjsById loads chosen
 * fields for a list of ids, and save turns id-only reference fields into rows before one batch
 * save.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 面谈对象（epa_interobj）实体服务
 */
public class InterviewObjEntityService {

    private static final InterviewObjEntityService INSTANCE = new InterviewObjEntityService();

    private final HRBaseServiceHelper interObjHelper = new HRBaseServiceHelper("epa_interobj");

    private InterviewObjEntityService() {
    }

    public static InterviewObjEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 按主键查询面谈对象，已不存在的不在结果中
     */
    public DynamicObject[] queryInterviewobjsById(String selectFields, List<Long> ids) {
        // selectFields is passed straight to the helper as its field list, so it must name fields
        // of epa_interobj.
        return interObjHelper.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 保存面谈对象；面谈流程、流程实例、修改人中放的id换成引用的数据行
     */
    public void save(DynamicObject[] interObjs) {
        // Every object is resolved first, so the single save call below sees all three references
        // as rows.
        for (DynamicObject interObj : interObjs) {
            DynamicObjectRefUtils.resolve(interObj, "interflow", "pbs_workflow");
            DynamicObjectRefUtils.resolve(interObj, "interflowins", "pbs_flowruproc");
            DynamicObjectRefUtils.resolve(interObj, "modifier", "bos_user");
        }
        interObjHelper.save(interObjs);
    }
}
