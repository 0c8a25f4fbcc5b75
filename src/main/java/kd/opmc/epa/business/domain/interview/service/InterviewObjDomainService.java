/*
 * Manages interview objects (epa_interobj rows) that evaluation objects become when they join an
 * interview activity, and moves them through the joined, in-hand and ended statuses. addInterObj
 * creates objects in the joined status with the activity's default interview flow. startInterview
 * creates a flow instance when none exists, starts it and marks the object in hand;
 * endEvaObjInterview ends the instance and marks the object ended. resetInterObj resets the
 * instance and deleteInterObj deletes it before changing or removing the object. Flow instances go
 * through one shared InterviewFlowDomainService, and after creation each status change also stamps
 * the current user and time through setModified.
 */
package kd.opmc.epa.business.domain.interview.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.interview.entity.EndInterResultBo;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

/**
 * 面谈对象（epa_interobj）领域服务：面谈对象由考核活动的评估对象（epa_actevalobj）加入面谈活动而来
 */
public class InterviewObjDomainService {

    /**
     * Eagerly built singleton; the constructor is private, so getInstance is the only entry, and
     * the helper fields below are shared by all callers.
     */
    private static final InterviewObjDomainService INSTANCE = new InterviewObjDomainService();

    /** 面谈流程在考核流程关联流程中的类型 */
    private static final String INTERVIEW_FLOW_TYPE = "3";

    /**
     * Helper bound to epa_interobj, used for the activity query, creation and deletion; the start,
     * end and reset paths load and save through InterviewObjEntityService instead.
     */
    private final HRBaseServiceHelper interObjHelper = new HRBaseServiceHelper("epa_interobj");

    private final InterviewFlowDomainService flowDomainService = InterviewFlowDomainService.getInstance();

    private InterviewObjDomainService() {
    }

    public static InterviewObjDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 面谈活动的全部面谈对象
     */
    public DynamicObject[] queryInterObj(Long interActId) {
        // addInterObj reads evalobj.id from each returned row to learn which evaluation objects
        // are already in the activity.
        return interObjHelper.query(new QFilter[]{new QFilter("interact", "=", interActId)});
    }

    /**
     * 评估对象以“待面谈”状态加入面谈活动，面谈流程取面谈活动考核流程的默认面谈流程（没有默认时取第一个）。
     * 已在本面谈活动中的评估对象不再加入。
     *
     * @return 加入的评估对象id
     */
    public Set<Long> addInterObj(DynamicObject interAct, DynamicObject[] evalObjs) {
        // joined starts with the ids already in the activity, and the loop adds each new id to it,
        // so a repeated id in evalObjs is also skipped after its first occurrence.
        Set<Long> joined = new HashSet<>();
        for (DynamicObject interObj : queryInterObj(interAct.getLong("id"))) {
            joined.add(interObj.getLong("evalobj.id"));
        }
        // Resolved once per call because every new object in the activity gets the same flow; null
        // when the workflow has no interview flows, which leaves interflow empty.
        Long flowVid = defaultInterFlow(interAct.getLong("perfworkflow.id"));
        Set<Long> added = new HashSet<>();
        for (DynamicObject evalObj : evalObjs) {
            // Set.add returns false for an id already present; for example, with evalObjs of 5, 7
            // and 5 and with 7 already joined, only one object, for 5, is created.
            if (!joined.add(evalObj.getLong("id"))) {
                continue;
            }
            // Each reference set below is a stub carrying only the primary key; ref turns an id of
            // 0 into null, so a missing performance file or person leaves that field empty.
            DynamicObject interObj = interObjHelper.generateEmptyDynamicObject();
            interObj.set("interact", ref("epa_interactconf", interAct.getLong("id")));
            interObj.set("evalobj", ref("epa_actevalobj", evalObj.getLong("id")));
            interObj.set("perffile", ref("pmd_perffile", evalObj.getLong("perffile.id")));
            interObj.set("person", ref("hrpi_person", evalObj.getLong("person.id")));
            interObj.set("perfworkflow", ref("epa_perfworkflow", interAct.getLong("perfworkflow.id")));
            interObj.set("interflow", flowVid == null ? null : ref("pbs_workflow", flowVid));
            interObj.set("interstatus", InterStatusEnum.JOINED.getStatus());
            interObjHelper.saveOne(interObj);
            // added holds only the ids actually created, so the caller can tell which inputs were
            // skipped as already joined or duplicated.
            added.add(evalObj.getLong("id"));
        }
        return added;
    }

    /**
     * 面谈活动中面谈状态不在所给状态中的面谈对象
     */
    public DynamicObject[] queryByActAndNotEqualInterflowins(String selectFields, Long interActId, String[] interStatus) {
        // selectFields limits the loaded fields; the second filter keeps only objects of the
        // activity whose interstatus is not one of the given codes.
        return interObjHelper.query(selectFields, new QFilter[]{new QFilter("interact", "=", interActId),
                new QFilter("interstatus", "not in", interStatus)});
    }

    /**
     * 为面谈对象按面谈流程预建流程实例（先删掉原有的实例），返回 面谈对象id -> 实例id；流程没有节点时没有该对象
     */
    public Map<Long, Long> preCreateProcessInstance(DynamicObject[] interObjs, Long flowVid) {
        Map<Long, Long> instances = new HashMap<>(16);
        for (DynamicObject interObj : interObjs) {
            // A linked instance is deleted before the new one is made, so each object keeps at
            // most one instance; 0 means nothing is linked.
            long oldInstance = interObj.getLong("interflowins.id");
            if (oldInstance != 0L) {
                flowDomainService.deleteInstance(oldInstance);
            }
            // A null result means no instance was made and the object is left out of the map, so
            // callers must not assume every input id is a key.
            Long instance = flowDomainService.createInstance(interObj.getLong("id"), flowVid);
            if (instance != null) {
                instances.put(interObj.getLong("id"), instance);
            }
        }
        return instances;
    }

    /**
     * 启动面谈：待面谈的对象按其面谈流程启动（没有实例时先建），第一个节点的任务待处理，对象变为面谈中。
     * 结果 total、success、fail 和失败原因 msgList。
     */
    public Map<String, Object> startInterview(List<Long> interObjIds) {
        // Ids that no longer match a row are simply absent from the array; they are counted after
        // the loop.
        DynamicObject[] interObjs = InterviewObjEntityService.getInstance().queryInterviewobjsById("", interObjIds);
        List<String> msgList = new ArrayList<>();
        int success = 0;
        for (DynamicObject interObj : interObjs) {
            String name = interObj.getString("perffile.name");
            long flowVid = interObj.getLong("interflow.id");
            // Only joined objects can start, so an object already in hand or ended is reported
            // instead of being started twice.
            if (!InterStatusEnum.JOINED.getStatus().equals(interObj.getString("interstatus"))) {
                msgList.add(ResManager.loadKDString("{0}：面谈对象不是待面谈状态，不能启动。", "InterviewObjDomainService_0",
                        "opmc-epa-business", name));
                continue;
            }
            // A flowVid of 0 means no interview flow is set; the node check runs before any
            // instance is created, so a flow without nodes never gets an instance here.
            if (flowVid == 0L || flowDomainService.queryFlowNodes(flowVid).length == 0) {
                msgList.add(ResManager.loadKDString("{0}：面谈流程未设置或没有节点，不能启动。", "InterviewObjDomainService_1",
                        "opmc-epa-business", name));
                continue;
            }
            long instance = interObj.getLong("interflowins.id");
            // A new instance is saved on the object before starting, so a later retry after a
            // failed start reuses it instead of creating another.
            if (instance == 0L) {
                instance = preCreateProcessInstance(new DynamicObject[]{interObj}, flowVid).get(interObj.getLong("id"));
                interObj.set("interflowins", instance);
                InterviewObjEntityService.getInstance().save(new DynamicObject[]{interObj});
            }
            // A non-empty result lists the roles without a handler; the object is then counted as
            // failed and keeps the joined status, while its instance stays linked.
            List<String> rolesWithoutHandler = flowDomainService.startInstance(instance);
            if (!rolesWithoutHandler.isEmpty()) {
                msgList.add(ResManager.loadKDString("{0}：角色“{1}”未设置处理人，不能启动。", "InterviewObjDomainService_2",
                        "opmc-epa-business", name, String.join("、", rolesWithoutHandler)));
                continue;
            }
            interObj.set("interstatus", InterStatusEnum.HAVE_IN_HAND.getStatus());
            setModified(interObj);
            InterviewObjEntityService.getInstance().save(new DynamicObject[]{interObj});
            success++;
        }
        // For example, 5 ids with 3 found and 2 started give total 5, success 2, fail 3, plus one
        // message saying 2 objects no longer exist; fail therefore includes missing ids.
        int missing = interObjIds.size() - interObjs.length;
        if (missing > 0) {
            msgList.add(ResManager.loadKDString("{0}条面谈对象已不存在。", "InterviewObjDomainService_3", "opmc-epa-business", missing));
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("total", interObjIds.size());
        result.put("success", success);
        result.put("fail", interObjIds.size() - success);
        result.put("msgList", msgList);
        return result;
    }

    /**
     * 结束面谈：面谈活动中面谈中的对象变为已结束，其流程中未完成的任务失效
     */
    public EndInterResultBo endEvaObjInterview(List<Long> interObjIds, Long interActId) {
        DynamicObject[] interObjs = InterviewObjEntityService.getInstance().queryInterviewobjsById("", interObjIds);
        List<String> failMessages = new ArrayList<>();
        int success = 0;
        for (DynamicObject interObj : interObjs) {
            // interActId is unboxed for this comparison, so it must not be null; an object of
            // another activity is rejected the same way as one that is not in hand.
            if (interObj.getLong("interact.id") != interActId
                    || !InterStatusEnum.HAVE_IN_HAND.getStatus().equals(interObj.getString("interstatus"))) {
                failMessages.add(ResManager.loadKDString("{0} {1}：面谈对象不在面谈中，不能结束。", "InterviewObjDomainService_4",
                        "opmc-epa-business", interObj.getString("perffile.name"), interObj.getString("perffile.billno")));
                continue;
            }
            long instance = interObj.getLong("interflowins.id");
            // An object that never got an instance only changes status.
            if (instance != 0L) {
                flowDomainService.endInstance(instance);
            }
            interObj.set("interstatus", InterStatusEnum.ENDED.getStatus());
            setModified(interObj);
            InterviewObjEntityService.getInstance().save(new DynamicObject[]{interObj});
            success++;
        }
        // fail counts every id not ended, including missing ones; for example, 4 ids with 1
        // missing and 2 ended give success 2 and fail 2.
        int fail = interObjIds.size() - success;
        if (interObjs.length < interObjIds.size()) {
            failMessages.add(ResManager.loadKDString("{0}条面谈对象已不存在。", "InterviewObjDomainService_3", "opmc-epa-business",
                    interObjIds.size() - interObjs.length));
        }
        // All failure messages are joined with newlines into one string.
        return new EndInterResultBo(interObjIds.size(), success, fail, String.join("\n", failMessages));
    }

    /**
     * 重置面谈：面谈对象回到待面谈，其流程实例回到未启动；面谈表单的填写内容和设置的处理人保留
     */
    public void resetInterObj(List<Long> interObjIds) {
        // No status check is made here: every object found goes back to joined, and missing ids
        // are skipped silently.
        for (DynamicObject interObj : InterviewObjEntityService.getInstance().queryInterviewobjsById("", interObjIds)) {
            long instance = interObj.getLong("interflowins.id");
            if (instance != 0L) {
                // The instance is reset rather than deleted, so a later startInterview reuses it
                // instead of creating a new one.
                flowDomainService.resetInstance(instance);
            }
            interObj.set("interstatus", InterStatusEnum.JOINED.getStatus());
            setModified(interObj);
            InterviewObjEntityService.getInstance().save(new DynamicObject[]{interObj});
        }
    }

    /**
     * 删除面谈对象及其流程实例
     */
    public void deleteInterObj(DynamicObject[] interObjs) {
        // The instance id is read and its instance deleted before the row is removed.
        for (DynamicObject interObj : interObjs) {
            long instance = interObj.getLong("interflowins.id");
            if (instance != 0L) {
                flowDomainService.deleteInstance(instance);
            }
            interObjHelper.deleteOne(interObj.getLong("id"));
        }
    }

    private static void setModified(DynamicObject interObj) {
        interObj.set("modifier", RequestContext.get().getCurrUserId());
        interObj.set("modifytime", new Date());
    }

    /**
     * Returns the flowvid of the first flow marked default, else that of the first flow, else
     * null; flows A (not default) and B (default) give B, while A and C with neither default give
     * A.
     */
    private static Long defaultInterFlow(long perfWorkFlowId) {
        Long first = null;
        for (DynamicObject flow : PerfWorkFlowDomainService.getInstance().queryAssFlowById(perfWorkFlowId, INTERVIEW_FLOW_TYPE)) {
            if (flow.getBoolean("isdefaultflow")) {
                return flow.getLong("flowvid");
            }
            if (first == null) {
                first = flow.getLong("flowvid");
            }
        }
        return first;
    }

    /**
     * 基础资料字段存的引用（只带主键），主键为0时为空
     */
    private static DynamicObject ref(String entity, long id) {
        // getLong yields 0 for an empty reference, so 0 becomes null and the field stays empty
        // instead of pointing at a row with id 0.
        if (id == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }
}
