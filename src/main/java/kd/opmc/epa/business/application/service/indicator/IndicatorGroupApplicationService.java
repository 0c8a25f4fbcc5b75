/*
 * Manages the indicator groups of an assessment activity, along with the area instances and
 * indicator rows that hang off each group. It also keeps the copies that assessment objects hold
 * in step with the group. AREA_ENTITIES maps an area registration key to a pair: the instance
 * entity at index 0 and the indicator entity at index 1. Almost every method picks its helpers
 * from that pair, and the loops over group areas skip keys that are not in the map. A group links
 * its areas through indareaconfentry rows (area, areainstance, areaconf). objectInstanceIds
 * follows that link, and then each assessment object's areaentry, to find the object-side
 * instances that the sync methods change. Copies go through withoutIds, so that each save assigns
 * new ids.
 */
package kd.opmc.epa.business.application.service.indicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 指标分组应用服务：考核活动下的指标分组，及分组的区域实例与指标
 */
public class IndicatorGroupApplicationService {

    /**
     * Shared instance returned by getInstance. The constructor is public, so callers can also
     * build their own instances, each with its own groupHelper.
     */
    private static final IndicatorGroupApplicationService INSTANCE = new IndicatorGroupApplicationService();

    /**
     * 指标分组实体
     */
    private static final String INDICATOR_GROUP = "epa_indicatorgroup";

    /**
     * 各区域（区域注册主键）的区域实例实体与指标实体
     */
    private static final Map<Long, String[]> AREA_ENTITIES = Map.of(
            AssessRuleConstants.NORM_INDCTR_AREA_PK, new String[]{"epa_genareainstance", "epa_genareaindicator"},
            AssessRuleConstants.PLUS_MINUS_AREA_PK, new String[]{"epa_addsubareains", "epa_addsubareaind"},
            AssessRuleConstants.ATTACH_AREA_PK, new String[]{"epa_attachareains", "epa_attachareaind"});

    /**
     * Helper bound to epa_indicatorgroup. It serves every group query, load, save and delete in
     * this class.
     */
    private final HRBaseServiceHelper groupHelper = new HRBaseServiceHelper(INDICATOR_GROUP);

    public IndicatorGroupApplicationService() {
    }

    public static IndicatorGroupApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * Goes through BusinessDataServiceHelper with the caller's field list, filters and ordering,
     * unlike the other group queries, which use groupHelper.
     */
    public DynamicObject[] queryIndicatorGroups(String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(INDICATOR_GROUP, selectFields, filters, orderBy);
    }

    /**
     * Matches the ids with an "in" filter. Ids that are not found simply have no row in the
     * result.
     */
    public DynamicObject[] queryIndicatorGroups(List<Object> ids) {
        return groupHelper.query(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Loads the full group row. Callers in this class treat a null result as a group that no
     * longer exists.
     */
    public DynamicObject queryIndicatorGroup(Object id) {
        return groupHelper.loadSingle(id);
    }

    /**
     * 指标分组及其指标填写指引（indicatorguide 分录：locale 语言、indguide 指引）
     */
    public DynamicObject queryIndicatorGuide(Long indicatorGroupId) {
        // Performs the same full load as queryIndicatorGroup, so the indicatorguide entry arrives
        // with the rest of the group row.
        return groupHelper.loadSingle(indicatorGroupId);
    }

    /**
     * 考核活动的评估表单，活动没有评估表单时为null
     */
    public DynamicObject queryAssessFormByActivityId(long activityId) {
        // The activity is loaded only to read its assessform reference. The result is null when
        // either the activity or that reference is missing.
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        if (activity == null || activity.getDynamicObject("assessform") == null) {
            return null;
        }
        // Reloads the form as a full row so that its areaconfentry rows are available to
        // copyIndicatorGroup.
        return new HRBaseServiceHelper("epa_assessform").loadSingle(activity.getDynamicObject("assessform").getPkValue());
    }

    /**
     * 为评估表单的一个区域新建区域实例，返回实例id
     */
    public Long initIndicatorArea(DynamicObject areaReg, Long areaConfId) {
        // The registration id picks the instance entity (index 0) from AREA_ENTITIES.
        HRBaseServiceHelper instanceHelper = new HRBaseServiceHelper(AREA_ENTITIES.get(areaReg.getLong("id"))[0]);
        DynamicObject instance = instanceHelper.generateEmptyDynamicObject();
        instance.set("area", areaReg.getLong("id"));
        instance.set("areaconf", areaConfId);
        instanceHelper.saveOne(instance);
        // The id is read after saveOne, which fills in the new key on the same object.
        return instance.getLong("id");
    }

    /**
     * 分组是否已指定给制定对象，且有对象已开启制定流程或已统一派发：对象的考核环节与环节状态是一个考核节点状态
     * （制定中、已制定或之后环节的状态；状态值只在其环节内唯一，待制定的对象尚无环节状态）
     */
    public boolean isProcessOrDistrActevalObj(Object indicatorGroupId) {
        // Loads every assessment object that points at the group. An object counts once
        // AssessNodeStatusEnum resolves its (assessnode, nodestatus) pair to a non-null value.
        // With no referencing objects, the result is false.
        return Arrays.stream(new HRBaseServiceHelper("epa_actevalobj").query("id,assessnode,nodestatus",
                        new QFilter[]{new QFilter("indigroup", "=", indicatorGroupId)}))
                .anyMatch(evalObj -> AssessNodeStatusEnum.getEnumByIdAndStatus(evalObj.getLong("assessnode"),
                        evalObj.getString("nodestatus")) != null);
    }

    /**
     * 分组是否已指定给制定对象
     */
    public boolean isRefActevalObj(Object indicatorGroupId) {
        // Checks only for a reference, whatever the status. Whenever isProcessOrDistrActevalObj is
        // true, this is true as well.
        return new HRBaseServiceHelper("epa_actevalobj").isExists(new QFilter("indigroup", "=", indicatorGroupId));
    }

    /**
     * 删除分组及其区域实例与实例下的指标
     */
    public void deleteIndicatorGroup(DynamicObject indicatorGroup) {
        // Reloads the stored group so that the deleted areas come from saved data rather than the
        // caller's possibly edited object. A group that is already gone leaves nothing to delete.
        DynamicObject stored = queryIndicatorGroup(indicatorGroup.getPkValue());
        if (stored == null) {
            return;
        }
        for (DynamicObject areaRow : stored.getDynamicObjectCollection("indareaconfentry")) {
            // Area rows whose registration is not in AREA_ENTITIES are passed over, and their
            // instance is left untouched.
            String[] entities = AREA_ENTITIES.get(areaRow.getLong("area.id"));
            if (entities == null) {
                continue;
            }
            HRBaseServiceHelper indicatorHelper = new HRBaseServiceHelper(entities[1]);
            // Each indicator of the area instance is deleted before the instance itself. The group
            // row goes last, so children are always removed before their parent.
            for (DynamicObject indicator : indicatorHelper.query(new QFilter[]{new QFilter("instanceid", "=", areaRow.getLong("areainstance"))})) {
                indicatorHelper.deleteOne(indicator.getPkValue());
            }
            new HRBaseServiceHelper(entities[0]).deleteOne(areaRow.getLong("areainstance"));
        }
        groupHelper.deleteOne(stored.getPkValue());
    }

    /**
     * 把分组复制到考核活动：名称在活动中已存在时不复制（返回id 0）；区域按活动评估表单的区域新建，
     * 源分组中同一区域配置的实例内容与指标一并复制，评估表单中没有的区域不复制并给出提示。
     *
     * @return 新分组id（未复制时为0）与给用户的提示
     */
    public Tuple<Long, List<String>> copyIndicatorGroup(DynamicObject source, Set<String> existNames, Long activityId) {
        List<String> messages = new ArrayList<>();
        String name = source.getString("name");
        // The name check comes before anything is created, so a rejected copy writes no records.
        if (existNames.contains(name)) {
            messages.add(ResManager.loadKDString("当前考核活动中已有名称为“{0}”的指标分组，不可复制。",
                    "IndicatorGroupApplicationService_0", "opmc-epa-business", name));
            return new Tuple<>(0L, messages);
        }
        DynamicObject assessForm = queryAssessFormByActivityId(activityId);
        // Without an assessment form, the target has no area list to build from, so nothing is
        // created.
        if (assessForm == null) {
            messages.add(ResManager.loadKDString("当前考核活动没有评估表单，不可复制。",
                    "IndicatorGroupApplicationService_1", "opmc-epa-business"));
            return new Tuple<>(0L, messages);
        }
        DynamicObject copy = groupHelper.generateEmptyDynamicObject();
        copy.set("name", name);
        copy.set("description", source.getString("description"));
        // The activity is set from a fresh load of activityId.
        copy.set("activity", new HRBaseServiceHelper("epa_activity").loadSingle(activityId));
        DynamicObjectCollection guides = copy.getDynamicObjectCollection("indicatorguide");
        // Guide rows are copied with their ids cleared, so they become new rows of the copied
        // group.
        for (DynamicObject guide : source.getDynamicObjectCollection("indicatorguide")) {
            guides.add(withoutIds(guide));
        }
        DynamicObjectCollection sourceAreas = source.getDynamicObjectCollection("indareaconfentry");
        DynamicObjectCollection areas = copy.getDynamicObjectCollection("indareaconfentry");
        List<Long> copiedConfs = new ArrayList<>();
        // The loop runs over the target form's areas, not the source's, so the new group's area
        // entries mirror the form.
        for (DynamicObject formArea : assessForm.getDynamicObjectCollection("areaconfentry")) {
            DynamicObject areaReg = formArea.getDynamicObject("areareg");
            // Custom area registrations get no entry in the copy at all.
            if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaReg.getLong("id"))) {
                continue;
            }
            Long confId = formArea.getLong("areaconf");
            // Matches a source area by areaconf and takes the first match.
            DynamicObject sourceArea = sourceAreas.stream().filter(a -> a.getLong("areaconf") == confId).findFirst().orElse(null);
            // For example, with form confs 11 and 12 and source confs 12 and 13: conf 11 gets a
            // new empty instance, conf 12 gets a copy of the source instance and its indicators,
            // and conf 13 ends up in a message. Each instance is saved here, before the group
            // itself is saved.
            Long instanceId = sourceArea == null ? initIndicatorArea(areaReg, confId) : copyAreaInstance(areaReg.getLong("id"), sourceArea.getLong("areainstance"));
            if (sourceArea != null) {
                copiedConfs.add(confId);
            }
            DynamicObject area = areas.addNew();
            area.set("area", areaReg);
            area.set("areainstance", instanceId);
            area.set("areaconf", confId);
        }
        // Any source area whose areaconf matched no form area adds a message naming the area. The
        // copy still goes ahead without it.
        for (DynamicObject sourceArea : sourceAreas) {
            if (!copiedConfs.contains(sourceArea.getLong("areaconf"))) {
                messages.add(ResManager.loadKDString("区域“{0}”不在当前考核活动的评估表单中，其指标未复制。",
                        "IndicatorGroupApplicationService_2", "opmc-epa-business", sourceArea.getString("area.name")));
            }
        }
        groupHelper.saveOne(copy);
        // The new id is read after saveOne, because the save assigns it.
        return new Tuple<>(copy.getLong("id"), messages);
    }

    /**
     * 分组区域实例的字段改了之后，分组各考核对象在该区域的实例取同一值
     */
    public void updateObjIndicatorArea(Long areaPk, long groupInstanceId, String field, Object value) {
        // Only object-side instances are changed. Instances that cannot be loaded are skipped, and
        // each of the others is saved on its own.
        HRBaseServiceHelper instanceHelper = new HRBaseServiceHelper(AREA_ENTITIES.get(areaPk)[0]);
        for (Long objInstanceId : objectInstanceIds(groupInstanceId)) {
            DynamicObject instance = instanceHelper.loadSingle(objInstanceId);
            if (instance != null) {
                instance.set(field, value);
                instanceHelper.saveOne(instance);
            }
        }
    }

    /**
     * 分组的指标（实例分录行，其id为分组指标id）是否已有考核对象持有其副本
     */
    public boolean queryObjIndicatorAreaEntry(Long areaPk, DynamicObject groupIndicatorRow) {
        // Looks for any row in the area's indicator entity whose srcindicator equals this
        // indicator's key. The lookup is not limited to one group's objects.
        return new HRBaseServiceHelper(AREA_ENTITIES.get(areaPk)[1]).isExists(new QFilter("srcindicator", "=", groupIndicatorRow.getPkValue()));
    }

    /**
     * 删除分组指标在各考核对象实例中的副本，并把这些实例余下指标的序号（entryseq）重排为 1..n
     */
    public void deleteAndUpdateSeqObjIndicatorAreaEntry(Long areaPk, long groupInstanceId, Long groupIndicatorId) {
        // Works through each object instance of the group area in turn: first it drops the copies,
        // then it renumbers whatever remains.
        HRBaseServiceHelper indicatorHelper = new HRBaseServiceHelper(AREA_ENTITIES.get(areaPk)[1]);
        for (Long objInstanceId : objectInstanceIds(groupInstanceId)) {
            // Numbering restarts at 1 for each object instance.
            int seq = 0;
            for (DynamicObject indicator : indicatorHelper.query(new QFilter[]{new QFilter("instanceid", "=", objInstanceId)})) {
                // Only copies of this group indicator are deleted. The object's own rows and
                // copies of other indicators stay.
                if (groupIndicatorId.equals(indicator.getLong("srcindicator"))) {
                    indicatorHelper.deleteOne(indicator.getPkValue());
                }
            }
            // Queries again after the deletes, so that the renumbering sees only the rows that
            // remain.
            DynamicObject[] left = indicatorHelper.query(new QFilter[]{new QFilter("instanceid", "=", objInstanceId)});
            // The rows are sorted by their current entryseq so that the relative order is kept.
            // For example, the remaining values 1, 3, 4 become 1, 2, 3. Only the rows whose number
            // changes are saved.
            Arrays.sort(left, Comparator.comparingInt(i -> i.getInt("entryseq")));
            for (DynamicObject indicator : left) {
                if (indicator.getInt("entryseq") != ++seq) {
                    indicator.set("entryseq", seq);
                    indicatorHelper.saveOne(indicator);
                }
            }
        }
    }

    /**
     * 分组的考核对象在该区域的实例中是否已有同名的自有指标（不是分组指标的副本）
     */
    public boolean checkNameIndicatorAreaEntry(Long areaPk, long groupInstanceId, String name) {
        // Rows of the attach area carry their name in keyactname, while the other areas use
        // indctrname.
        String nameField = AssessRuleConstants.ATTACH_AREA_PK.equals(areaPk) ? "keyactname" : "indctrname";
        HRBaseServiceHelper indicatorHelper = new HRBaseServiceHelper(AREA_ENTITIES.get(areaPk)[1]);
        for (Long objInstanceId : objectInstanceIds(groupInstanceId)) {
            for (DynamicObject indicator : indicatorHelper.query(new QFilter[]{new QFilter("instanceid", "=", objInstanceId)})) {
                // A srcindicator of 0 marks a row the object added itself, so copies of group
                // indicators never count as a clash. The method returns on the first match.
                if (indicator.getLong("srcindicator") == 0L && name.equals(indicator.getString(nameField))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 新的分组指标复制到分组各考核对象在该区域的实例中，排在其最后
     */
    public void addObjIndicatorAreaEntry(Long areaPk, long groupInstanceId, DynamicObject indicator) {
        HRBaseServiceHelper indicatorHelper = new HRBaseServiceHelper(AREA_ENTITIES.get(areaPk)[1]);
        for (Long objInstanceId : objectInstanceIds(groupInstanceId)) {
            // A fresh copy is made for each object instance, so every save creates a separate row.
            DynamicObject copy = withoutIds(indicator);
            copy.set("instanceid", objInstanceId);
            copy.set("srcindicator", indicator.getPkValue());
            // The new row goes last: with 3 existing rows it gets entryseq 4. This matches the
            // next number only while the sequences run 1..n, and
            // deleteAndUpdateSeqObjIndicatorAreaEntry restores that after deletions.
            copy.set("entryseq", indicatorHelper.query(new QFilter[]{new QFilter("instanceid", "=", objInstanceId)}).length + 1);
            indicatorHelper.saveOne(copy);
        }
    }

    /**
     * 改过的分组指标：各考核对象的副本取其字段值（id、实例、序号、来源指标除外）
     */
    public void updateObjIndicatorAreaEntry(Long areaPk, DynamicObject indicator) {
        HRBaseServiceHelper indicatorHelper = new HRBaseServiceHelper(AREA_ENTITIES.get(areaPk)[1]);
        // These fields tie each copy to its own instance, position and source, so they are never
        // overwritten.
        List<String> kept = List.of("id", "instanceid", "entryseq", "srcindicator");
        for (DynamicObject copy : indicatorHelper.query(new QFilter[]{new QFilter("srcindicator", "=", indicator.getPkValue())})) {
            // Copies the value of every property of the group indicator's type by name, leaving
            // out the kept fields.
            for (IDataEntityProperty p : new ArrayList<>(indicator.getDataEntityType().getProperties())) {
                if (!kept.contains(p.getName())) {
                    copy.set(p.getName(), indicator.get(p.getName()));
                }
            }
            indicatorHelper.saveOne(copy);
        }
    }

    /**
     * 分组各考核对象的区域实例取分组区域实例的分值、权重及分值上下限
     */
    public void updateEvalObjByIndicGroupId(long indicatorGroupId) {
        // A missing group means there is nothing to push down.
        DynamicObject group = queryIndicatorGroup(indicatorGroupId);
        if (group == null) {
            return;
        }
        for (DynamicObject groupArea : group.getDynamicObjectCollection("indareaconfentry")) {
            String[] entities = AREA_ENTITIES.get(groupArea.getLong("area.id"));
            if (entities == null) {
                continue;
            }
            HRBaseServiceHelper instanceHelper = new HRBaseServiceHelper(entities[0]);
            // The group instance is loaded once per area. If it is missing, every object instance
            // of that area is skipped.
            DynamicObject groupInstance = instanceHelper.loadSingle(groupArea.getLong("areainstance"));
            for (Long objInstanceId : objectInstanceIds(groupArea.getLong("areainstance"))) {
                DynamicObject instance = instanceHelper.loadSingle(objInstanceId);
                if (groupInstance == null || instance == null) {
                    continue;
                }
                // Only these four score and weight fields are synced. The other instance fields
                // keep the object's own values.
                for (String field : new String[]{"areascore", "areaweight", "minareascore", "maxareascore"}) {
                    instance.set(field, groupInstance.get(field));
                }
                instanceHelper.saveOne(instance);
            }
        }
    }

    /**
     * 分组区域实例所属分组的各考核对象（epa_actevalobj 的 indigroup）在该区域（同一 areaconf）的实例id（areaentry 的 areains）
     */
    private List<Long> objectInstanceIds(long groupInstanceId) {
        List<Long> ids = new ArrayList<>();
        // Finds the groups that have an area row pointing at this instance.
        for (DynamicObject group : groupHelper.query(new QFilter[]{new QFilter("indareaconfentry.areainstance", "=", groupInstanceId)})) {
            // Reads the areaconf of that row, falling back to 0 if no row matches.
            long confId = group.getDynamicObjectCollection("indareaconfentry").stream()
                    .filter(a -> a.getLong("areainstance") == groupInstanceId).findFirst().map(a -> a.getLong("areaconf")).orElse(0L);
            // Object instances are matched on areaconf rather than on the area registration, so
            // each object contributes its instance for this same area configuration.
            for (DynamicObject evalObj : new HRBaseServiceHelper("epa_actevalobj").query(new QFilter[]{new QFilter("indigroup", "=", group.getPkValue())})) {
                for (DynamicObject objArea : evalObj.getDynamicObjectCollection("areaentry")) {
                    if (objArea.getLong("areaconf") == confId) {
                        ids.add(objArea.getLong("areains"));
                    }
                }
            }
        }
        return ids;
    }

    /**
     * 复制区域实例及其指标，返回新实例id
     */
    private Long copyAreaInstance(Long areaRegId, long instanceId) {
        String[] entities = AREA_ENTITIES.get(areaRegId);
        HRBaseServiceHelper instanceHelper = new HRBaseServiceHelper(entities[0]);
        // Saves a copy of the source instance with ids cleared, so it gets a new key before the
        // indicators are pointed at it.
        DynamicObject instance = withoutIds(instanceHelper.loadSingle(instanceId));
        instanceHelper.saveOne(instance);
        HRBaseServiceHelper indicatorHelper = new HRBaseServiceHelper(entities[1]);
        for (DynamicObject indicator : indicatorHelper.query(new QFilter[]{new QFilter("instanceid", "=", instanceId)})) {
            // The indicator copies keep every field, entryseq included, except their ids and the
            // instance link.
            DynamicObject copy = withoutIds(indicator);
            copy.set("instanceid", instance.getLong("id"));
            indicatorHelper.saveOne(copy);
        }
        return instance.getLong("id");
    }

    /**
     * 行的副本，其自身与分录行的id清空（保存时取新id）
     */
    private static DynamicObject withoutIds(DynamicObject row) {
        // The copy is cleared rather than the row, so the source row keeps its ids.
        DynamicObject copy = row.copy();
        clearIds(copy);
        return copy;
    }

    /**
     * Clears the row's id, then recurses into every entry collection, so nested entry rows at any
     * depth get new ids when saved.
     */
    private static void clearIds(DynamicObject row) {
        row.set("id", null);
        // Takes a snapshot of the property list before iterating over it.
        for (IDataEntityProperty p : new ArrayList<>(row.getDataEntityType().getProperties())) {
            if (row.get(p.getName()) instanceof DynamicObjectCollection rows) {
                rows.forEach(IndicatorGroupApplicationService::clearIds);
            }
        }
    }
}
