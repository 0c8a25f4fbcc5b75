/*
 * Reads and writes evaluation data for the areas of an evaluated object. It loads the indicators
 * of a regular, plus-minus or attach area instance, loads per-indicator eval records with their
 * task, node, role and user references resolved, and saves area records. saveAreaRecord stamps the
 * modifier and the modify time, saves the area record, and then replaces that task's per-indicator
 * eval records with one record for each entry row; saveMerge and saveEvalRecordOfTask both go
 * through this same path. The area kind picks the entity name in indicatorEntity, recordEntity and
 * areaRecordHelper. Custom and sum area records use the two helpers held by the eager singleton,
 * and score ranges and performance levels are derived from the assessment form.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.EvalScoreRange;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 评估区域领域服务：区域实例的指标、各区域的评估记录、自定义区与合计区的记录。
 * <p>
 * 评估对象的区域实例（常规 epa_genareainstance、加减分 epa_addsubareains、附加 epa_attachareains）下的指标为
 * epa_genareaindicator、epa_addsubareaind、epa_attachareaind（instanceid 为实例id，按 entryseq 排）；常规区中评估方式
 * evalmode 为 20（后台录入）的是导入指标，其得分 iecs 取导入的指标成绩（epa_objimportscoreind）。
 * 某任务在某区域实例上的评估是一条区域记录（epa_genarearecord 等，表头 flowrutask、area，分录 entryentity 为各指标的评估），
 * 各指标按任务的评估记录为 epa_genevalrecord、epa_addsubevalrecord、epa_attachevalrecord（flowrutask、indicator、soe ...）。
 * 自定义区的记录为 epa_objcustomareains（flowrutask、areaconf），合计区的记录为 epa_sumevalrecord（flowrutask、actevalobj）。
 * </p>
 */
public class EvalAreaDomainService {

    private static final EvalAreaDomainService INSTANCE = new EvalAreaDomainService();

    /**
     * 常规指标区的评估方式：后台录入（导入指标）
     */
    private static final String EVAL_MODE_IMPORT = "20";

    private static final String CUSTOM_RECORD = "epa_objcustomareains";

    private static final String SUM_RECORD = "epa_sumevalrecord";

    /**
     * 指标评估记录取自区域记录表头的字段
     */
    private static final String[] EVAL_RECORD_HEAD = {"actevalobj", "assessyear", "assessperiod", "activity", "perforg",
            "flowrutask", "flowrunode", "flowrurole", "flowruproc", "area"};

    /**
     * Created once with the singleton. The indicator, record and area entities get a fresh helper
     * on each call, because their entity name depends on the area.
     */
    private final HRBaseServiceHelper customHelper = new HRBaseServiceHelper(CUSTOM_RECORD);

    private final HRBaseServiceHelper sumHelper = new HRBaseServiceHelper(SUM_RECORD);

    private EvalAreaDomainService() {
    }

    public static EvalAreaDomainService getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- 指标

    /**
     * 区域实例的指标，按 entryseq 排；常规区不含导入指标
     */
    public DynamicObject[] queryIndicator(Long areaId, AreaRegEnum area) {
        List<DynamicObject> result = new ArrayList<>(10);
        for (DynamicObject indicator : indicators(areaId, area)) {
            // Only the regular area drops import-mode indicators; plus-minus and attach areas keep
            // every indicator whatever its evalmode. The constant is compared first, so a null
            // evalmode does not throw and counts as non-import.
            if (area != AreaRegEnum.NORM_INDCTR_AREA || !EVAL_MODE_IMPORT.equals(indicator.getString("evalmode"))) {
                result.add(indicator);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 同上；交叉评估时只取 crossIndicatorIds 中的指标
     */
    public DynamicObject[] queryIndicator(Long areaId, AreaRegEnum area, boolean isCross, List<Long> crossIndicatorIds) {
        // A non-cross call returns the very array built by the two-argument overload.
        DynamicObject[] indicators = queryIndicator(areaId, area);
        if (!isCross) {
            return indicators;
        }
        // The cross ids are converted by EvalTaskDomainService.ids. The long read from each
        // indicator is boxed, so matching uses Long.equals against that list.
        List<Long> crossIds = EvalTaskDomainService.ids(crossIndicatorIds);
        List<DynamicObject> result = new ArrayList<>(10);
        for (DynamicObject indicator : indicators) {
            if (crossIds.contains(indicator.getLong("id"))) {
                result.add(indicator);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryIndicatorById(Long indicatorId, AreaRegEnum area) {
        // Reads from the entity that indicatorEntity picks, so any area other than plus-minus or
        // attach reads the regular indicator entity.
        return new HRBaseServiceHelper(indicatorEntity(area)).loadSingle(indicatorId);
    }

    /**
     * 常规区实例的导入指标（评估方式为后台录入），得分 iecs 为导入的指标成绩（没有导入时为指标上的值）
     */
    public DynamicObject[] queryIndicatorForGen(Long areaId) {
        List<DynamicObject> result = new ArrayList<>(10);
        // Runs one epa_objimportscoreind query for each import-mode indicator found.
        for (DynamicObject indicator : indicators(areaId, AreaRegEnum.NORM_INDCTR_AREA)) {
            if (EVAL_MODE_IMPORT.equals(indicator.getString("evalmode"))) {
                DynamicObject[] imported = new HRBaseServiceHelper("epa_objimportscoreind")
                        .query(new QFilter[]{new QFilter("indicator", "=", indicator.getLong("id"))});
                // Only the first imported row is used, and a null iecs there leaves the
                // indicator's own value. The override changes the loaded object only and is never
                // saved back.
                if (imported.length > 0 && imported[0].get("iecs") != null) {
                    indicator.set("iecs", imported[0].getBigDecimal("iecs"));
                }
                result.add(indicator);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 把分录各行（导入指标除外）的指标换成库里最新的指标数据
     */
    public void syncIndicatorInfo(DynamicObjectCollection rows, AreaRegEnum area, List<Long> importIndicatorIds) {
        List<Long> importIds = EvalTaskDomainService.ids(importIndicatorIds);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(indicatorEntity(area));
        for (DynamicObject row : rows) {
            long indicatorId = DynamicObjectRefUtils.toId(row.get("indicator"));
            // A row is skipped when its indicator id is 0 or is in the import list. A load that
            // returns null also leaves the row's current indicator in place. There is one
            // loadSingle call per remaining row.
            DynamicObject indicator = indicatorId == 0L || importIds.contains(indicatorId) ? null : helper.loadSingle(indicatorId);
            if (indicator != null) {
                row.set("indicator", indicator);
            }
        }
    }

    private static DynamicObject[] indicators(Long areaId, AreaRegEnum area) {
        // Filters on instanceid, then orders the result in memory by entryseq through
        // DynamicObjectRefUtils.sort.
        DynamicObject[] indicators = new HRBaseServiceHelper(indicatorEntity(area))
                .query(new QFilter[]{new QFilter("instanceid", "=", areaId)});
        return DynamicObjectRefUtils.sort(indicators, "entryseq");
    }

    private static String indicatorEntity(AreaRegEnum area) {
        // Every area other than the two named cases, NORM_INDCTR_AREA included, maps to the
        // regular entity. A null area throws NullPointerException at the switch.
        switch (area) {
            case PLUS_MINUS_AREA:
                return "epa_addsubareaind";
            case ATTACH_AREA:
                return "epa_attachareaind";
            default:
                return "epa_genareaindicator";
        }
    }

    // ---------------------------------------------------------------- 指标评估记录

    /**
     * 各任务的这些指标中已有评估记录的：任务id -> 指标id
     */
    public Map<Long, List<Long>> queryEvalRecord(AreaRegEnum area, Long areaId, Map<Long, List<Long>> taskIndMap) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        // Runs one records query per task. Every task in the input gets a key, holding an empty
        // list when none of its indicators has a record. Keys pass through toId, as the task ids
        // in the query do.
        taskIndMap.forEach((taskId, indicatorIds) -> {
            List<Long> recorded = new ArrayList<>(10);
            for (DynamicObject record : records(area, new QFilter("flowrutask", "=", DynamicObjectRefUtils.toId(taskId)),
                    new QFilter("area", "=", areaId), new QFilter("indicator", "in", EvalTaskDomainService.ids(indicatorIds)))) {
                recorded.add(DynamicObjectRefUtils.toId(record.get("indicator")));
            }
            result.put(DynamicObjectRefUtils.toId(taskId), recorded);
        });
        return result;
    }

    /**
     * 这些任务对这些指标的评估记录：指标id -> 记录
     */
    public Map<Long, DynamicObject> queryEvalRecordByTaskIdsAndIndIds(AreaRegEnum area, List<Long> taskIds, List<Long> indicatorIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject record : records(area, new QFilter("flowrutask", "in", EvalTaskDomainService.ids(taskIds)),
                new QFilter("indicator", "in", EvalTaskDomainService.ids(indicatorIds)))) {
            // When several tasks have a record for the same indicator, each later record in query
            // order replaces the earlier one. So only one record per indicator is kept, and which
            // one depends on the query order.
            result.put(DynamicObjectRefUtils.toId(record.get("indicator")), record);
        }
        return result;
    }

    /**
     * 指标在已处理任务上的评估记录，按任务先后排
     */
    public DynamicObject[] queryEvalRecordByIndicator(Long indicatorId, AreaRegEnum area) {
        List<DynamicObject> result = new ArrayList<>(10);
        for (DynamicObject record : records(area, new QFilter("indicator", "=", indicatorId))) {
            // Reads the task status through flowrutask, which records has already resolved.
            // Records whose task is not in the PROCESSED state are dropped.
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(record.getString("flowrutask.taskstatus"))) {
                result.add(record);
            }
        }
        // Orders the kept records by the key that EvalTaskDomainService.order returns for each
        // record.
        result.sort(Comparator.comparingLong(EvalTaskDomainService::order));
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 指标的评估记录，按修改时间先后：指标id -> 记录
     */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHis(List<Long> indicatorIds, AreaRegEnum area) {
        // Sorting by modifytime before grouping puts each indicator's list in that order. The
        // LinkedHashMap keeps indicators in the order their first record appears in the sorted
        // array.
        DynamicObject[] records = DynamicObjectRefUtils.sort(
                records(area, new QFilter("indicator", "in", EvalTaskDomainService.ids(indicatorIds))), "modifytime");
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(16);
        for (DynamicObject record : records) {
            result.computeIfAbsent(DynamicObjectRefUtils.toId(record.get("indicator")), k -> new ArrayList<>(10)).add(record);
        }
        return result;
    }

    private static DynamicObject[] records(AreaRegEnum area, QFilter... filters) {
        DynamicObject[] records = new HRBaseServiceHelper(recordEntity(area)).query(filters);
        for (DynamicObject record : records) {
            // Resolves the task, the task handler, the node, the role and the modifier on every
            // loaded record, so callers can read paths such as flowrutask.taskstatus.
            EvalTaskDomainService.ref(record, "flowrutask", "pbs_flowrutask");
            EvalTaskDomainService.ref(record, "flowrutask.handler", "bos_user");
            EvalTaskDomainService.ref(record, "flowrunode", "pbs_flowrunode");
            EvalTaskDomainService.ref(record, "flowrurole", "pbs_flowrurole");
            EvalTaskDomainService.ref(record, "modifier", "bos_user");
        }
        return records;
    }

    private static String recordEntity(AreaRegEnum area) {
        // Follows the same mapping as indicatorEntity: every area other than plus-minus and attach
        // uses the regular eval record entity.
        switch (area) {
            case PLUS_MINUS_AREA:
                return "epa_addsubevalrecord";
            case ATTACH_AREA:
                return "epa_attachevalrecord";
            default:
                return "epa_genevalrecord";
        }
    }

    // ---------------------------------------------------------------- 区域记录

    public boolean isExistsAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaRegId) {
        // The registered area id picks the area record entity through
        // AreaRegEnum.get(...).getEvalObjAreaPageIdOfEval, and the task and area ids are then
        // matched inside that entity.
        return areaRecordHelper(areaRegId).isExists(areaRecordFilters(taskId, areaId));
    }

    public void deleteAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaRegId) {
        HRBaseServiceHelper helper = areaRecordHelper(areaRegId);
        for (DynamicObject record : helper.query(areaRecordFilters(taskId, areaId))) {
            // Deletes matching area records one at a time. The per-indicator eval records of that
            // task and area are not touched here.
            helper.deleteOne(record.getPkValue());
        }
    }

    /**
     * 保存区域记录（修改人、修改时间为当前）
     */
    public void saveAreaRecord(DynamicObject record, Long areaRegId) {
        // The stamps are set before saveOne, and saveEvalRecord then rebuilds the eval records
        // from this same object. If that second step fails, the area record is already saved.
        record.set("modifier", RequestContext.get().getCurrUserId());
        record.set("modifytime", new Date());
        areaRecordHelper(areaRegId).saveOne(record);
        saveEvalRecord(record, AreaRegEnum.get(areaRegId));
    }

    /**
     * 任务在各区域（常规、加减分、附加）上已保存的区域记录写成各指标的评估记录（提交时调用）
     */
    public void saveEvalRecordOfTask(Long taskId) {
        // Only these three area kinds are expanded into per-indicator eval records. Custom and sum
        // records are not.
        for (AreaRegEnum area : new AreaRegEnum[]{AreaRegEnum.NORM_INDCTR_AREA, AreaRegEnum.PLUS_MINUS_AREA, AreaRegEnum.ATTACH_AREA}) {
            for (DynamicObject record : areaRecordHelper(area.getAreaPkId()).query(new QFilter[]{new QFilter("flowrutask", "=", taskId)})) {
                // Each saved area record is expanded again, replacing the eval records already
                // written for that task and area.
                saveEvalRecord(record, area);
            }
        }
    }

    /**
     * 用区域记录的分录行替换该任务在该区域实例上的各指标评估记录：一行一条，指标为行上指标的id，评估值取行上的字段
     * （行上 ind 开头的任务、节点等冗余字段除外），任务、节点、角色、流程、区域实例、评估对象等取区域记录表头的id，
     * 修改人、修改时间为当前
     */
    private static void saveEvalRecord(DynamicObject areaRecord, AreaRegEnum area) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(recordEntity(area));
        // The old records for the task and area instance are deleted first, so saving twice does
        // not duplicate them, and a row removed from the entry also loses its eval record.
        for (DynamicObject old : helper.query(areaRecordFilters(DynamicObjectRefUtils.toId(areaRecord.get("flowrutask")),
                DynamicObjectRefUtils.toId(areaRecord.get("area"))))) {
            helper.deleteOne(old.getPkValue());
        }
        for (DynamicObject row : areaRecord.getDynamicObjectCollection("entryentity")) {
            DynamicObject record = helper.generateEmptyDynamicObject();
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                String key = property.getName();
                // The name indicator also starts with ind, so it is skipped here and set below as
                // an id.
                if (!"id".equals(key) && !"seq".equals(key) && !key.startsWith("ind")) {
                    record.set(key, row.get(key));
                }
            }
            // The header values are set after the row copy, so they win over any row field with
            // the same name; references are stored as their ids.
            for (String key : EVAL_RECORD_HEAD) {
                Object value = areaRecord.get(key);
                record.set(key, value instanceof DynamicObject ? DynamicObjectRefUtils.toId(value) : value);
            }
            record.set("indicator", DynamicObjectRefUtils.toId(row.get("indicator")));
            record.set("modifier", RequestContext.get().getCurrUserId());
            record.set("modifytime", new Date());
            helper.saveOne(record);
        }
    }

    /**
     * 合并评估的常规区记录按任务分开保存：分录各行按其任务（indflowrutask）分组，每个任务一条区域记录
     * （原记录删除），区域得分 ssr 按计分方式算（加权：得分×指标权重%之和；合计：得分之和）
     */
    public void saveMergeGenAreaRecord(DynamicObject record, String scoreCalcWay) {
        // Any scoreCalcWay other than the WEIGHT value, null included, sums the scores without
        // weights.
        saveMerge(record, AreaRegEnum.NORM_INDCTR_AREA, ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay));
    }

    /**
     * 合并评估的加减分区记录按任务分开保存，区域得分为得分之和
     */
    public void saveMergeAddSubAreaRecord(DynamicObject record) {
        saveMerge(record, AreaRegEnum.PLUS_MINUS_AREA, false);
    }

    private void saveMerge(DynamicObject record, AreaRegEnum area, boolean weighted) {
        Map<Long, List<DynamicObject>> rowsByTask = new LinkedHashMap<>(16);
        for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
            // The LinkedHashMap keeps the tasks in the order their first row appears in the merged
            // entry.
            rowsByTask.computeIfAbsent(DynamicObjectRefUtils.toId(row.get("indflowrutask")), k -> new ArrayList<>(10)).add(row);
        }
        long areaId = DynamicObjectRefUtils.toId(record.get("area"));
        rowsByTask.forEach((taskId, rows) -> {
            // Existing area records for that task and area are deleted first. The merged input
            // record itself is never saved under its own id.
            deleteAreaRecordByTaskAndAreaId(taskId, areaId, area.getAreaPkId());
            DynamicObject taskRecord = record.copy();
            // Id 0 makes each copy save as its own record, apart from the merged one.
            taskRecord.set("id", 0L);
            taskRecord.set("flowrutask", taskId);
            // The node, role and process come from the group's first row; the other rows of that
            // task are not read for them.
            taskRecord.set("flowrunode", rows.get(0).get("indflowrunode"));
            taskRecord.set("flowrurole", rows.get(0).get("indflowrurole"));
            taskRecord.set("flowruproc", rows.get(0).get("indflowruproc"));
            DynamicObjectCollection entry = taskRecord.getDynamicObjectCollection("entryentity");
            // Cleared before refilling, so the copy keeps only this task's rows.
            entry.clear();
            BigDecimal ssr = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                entry.add(row.copy());
                // A null soe counts as 0. In weighted mode, rows with soe 80 and weight 30 and
                // with soe 90 and weight 70 add 24 and 63, giving an ssr of 87. Each term keeps 10
                // decimals, rounded HALF_UP, and weighted mode needs indicator.weight on every
                // row.
                BigDecimal soe = row.getBigDecimal("soe") == null ? BigDecimal.ZERO : row.getBigDecimal("soe");
                ssr = ssr.add(weighted ? soe.multiply(row.getBigDecimal("indicator.weight"))
                        .divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP) : soe);
            }
            // Strips the 10-decimal padding, so 87.0000000000 is stored as 87.
            taskRecord.set("ssr", ssr.stripTrailingZeros());
            // Goes through saveAreaRecord, so the new copy is stamped and its eval records are
            // rebuilt from the copied rows.
            saveAreaRecord(taskRecord, area.getAreaPkId());
        });
    }

    private static HRBaseServiceHelper areaRecordHelper(Long areaRegId) {
        return new HRBaseServiceHelper(AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfEval());
    }

    private static QFilter[] areaRecordFilters(Long taskId, Long areaId) {
        return new QFilter[]{new QFilter("flowrutask", "=", taskId), new QFilter("area", "=", areaId)};
    }

    // ---------------------------------------------------------------- 自定义区

    /**
     * 评估对象在该自定义区配置上最后修改的记录，没有时为null
     */
    public DynamicObject queryLastCustomAreaRecordByObj(Long actEvalObjId, long confId) {
        // confId is a primitive long, so a caller cannot pass null for it.
        return last(customHelper.query(new QFilter[]{new QFilter("actevalobj", "=", actEvalObjId), new QFilter("areaconf", "=", confId)}));
    }

    /**
     * 自定义区各字段的权限：字段编码 -> {fielddisplayitem, fieldmodifyitem, fieldmustinputitem}；配置中的字段可见，
     * 任务待处理或处理中时可修改，必录取配置的 ismustinput
     */
    public Map<String, Object> queryCustomAreaPerm(Long taskId, Long confId) {
        Map<String, Object> perms = new LinkedHashMap<>(16);
        DynamicObject conf = new HRBaseServiceHelper("epa_customareaconf").loadSingle(confId);
        // A missing conf gives an empty map, not null.
        if (conf == null) {
            return perms;
        }
        DynamicObject task = EvalTaskDomainService.getInstance().queryTask(taskId);
        String status = task == null ? null : task.getString("taskstatus");
        // A missing task has a null status and counts as not open, which leaves every field
        // read-only.
        boolean open = FlowRuTaskStatusEnum.WAITING.getCode().equals(status) || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status);
        for (DynamicObject field : conf.getDynamicObjectCollection("entryentity")) {
            Map<String, Boolean> perm = new HashMap<>(4);
            // Each field gets its own map. If two fields share an area field number, the later
            // perm replaces the earlier one but keeps the earlier key's position in the
            // LinkedHashMap.
            perm.put("fielddisplayitem", Boolean.TRUE);
            perm.put("fieldmodifyitem", open);
            perm.put("fieldmustinputitem", field.getBoolean("ismustinput"));
            perms.put(field.getString("areafield.number"), perm);
        }
        return perms;
    }

    /**
     * 自定义区记录保存后记下修改人、修改时间（前序角色的记录是否更新按它比较）
     */
    public void saveUpdateCustomArea(DynamicObject record) {
        // If the record already exists in the store, the stored copy is the one stamped and saved,
        // so edits on the passed-in object are not written. The passed-in object is saved only
        // when no stored copy is found.
        DynamicObject stored = customHelper.loadSingle(record.getPkValue());
        DynamicObject target = stored == null ? record : stored;
        target.set("modifier", RequestContext.get().getCurrUserId());
        target.set("modifytime", new Date());
        customHelper.saveOne(target);
    }

    // ---------------------------------------------------------------- 合计区

    /**
     * 评估对象在该任务上的合计区记录，没有时为null
     */
    public DynamicObject querySumAreaEvalRecord(Long actEvalObjId, Long taskId) {
        return last(sumHelper.query(new QFilter[]{new QFilter("actevalobj", "=", actEvalObjId), new QFilter("flowrutask", "=", taskId)}));
    }

    /**
     * 评估对象的合计区记录（任务、节点、角色、处理人为库里的数据），按任务先后排
     */
    public DynamicObject[] querySumAreaEvalRecord(long actEvalObjId) {
        DynamicObject[] records = sumHelper.query(new QFilter[]{new QFilter("actevalobj", "=", actEvalObjId)});
        for (DynamicObject record : records) {
            // Resolves the same references as records, except modifier.
            EvalTaskDomainService.ref(record, "flowrutask", "pbs_flowrutask");
            EvalTaskDomainService.ref(record, "flowrutask.handler", "bos_user");
            EvalTaskDomainService.ref(record, "flowrunode", "pbs_flowrunode");
            EvalTaskDomainService.ref(record, "flowrurole", "pbs_flowrurole");
        }
        List<DynamicObject> sorted = new ArrayList<>(List.of(records));
        // Ordered by the key that EvalTaskDomainService.order returns for each record, as for the
        // indicator records.
        sorted.sort(Comparator.comparingLong(EvalTaskDomainService::order));
        return sorted.toArray(new DynamicObject[0]);
    }

    public boolean isExistsSumAreaRecordByTaskId(Long taskId) {
        return sumHelper.isExists(new QFilter[]{new QFilter("flowrutask", "=", taskId)});
    }

    public void deleteSumAreaRecordByTaskId(Long taskId) {
        // Deletes every sum record of the task, whatever evaluated object it belongs to.
        for (DynamicObject record : sumHelper.query(new QFilter[]{new QFilter("flowrutask", "=", taskId)})) {
            sumHelper.deleteOne(record.getPkValue());
        }
    }

    public void saveSumAreaRecord(DynamicObject record) {
        // Saved as given, with no modifier or modify-time stamp, unlike area records.
        sumHelper.saveOne(record);
    }

    /**
     * 评估对象的评分范围 {minscore, maxscore}：评估表开启总分限制时为限制的上下限，否则为评估表分数体系的上下限
     */
    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        DynamicObject evalObj = new HRBaseServiceHelper("epa_actevalobj").loadSingle(actEvalObjId);
        // A missing object gives activity id 0, and a missing activity leaves assessForm null;
        // both are still passed on to EvalScoreRange.
        long activityId = evalObj == null ? 0L : DynamicObjectRefUtils.toId(evalObj.get("activity"));
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        DynamicObject assessForm = activity == null ? null : assessForm(DynamicObjectRefUtils.toId(activity.get("assessform")));
        Tuple<BigDecimal, BigDecimal> range = new EvalScoreRange().getEvalScoreRange(activityId, assessForm);
        Map<String, BigDecimal> result = new HashMap<>(4);
        // A null range or a null bound falls back to 0, so a returned 0 can be either a real bound
        // or no data.
        result.put("minscore", range == null || range.item1 == null ? BigDecimal.ZERO : range.item1);
        result.put("maxscore", range == null || range.item2 == null ? BigDecimal.ZERO : range.item2);
        return result;
    }

    /**
     * 总分对应的绩效等级：评估表合计等级（sumperflevel）中分数区间 [minscore, maxscore] 含该分的等级的序号，没有时为null
     */
    public String calculateLevel(Long assessFormId, BigDecimal score) {
        DynamicObject assessForm = assessForm(assessFormId);
        long perfLevelId = assessForm == null ? 0L : DynamicObjectRefUtils.toId(assessForm.get("sumperflevel"));
        DynamicObject perfLevel = perfLevelId == 0L ? null : new HRBaseServiceHelper("hbss_perflevel").loadSingle(perfLevelId);
        if (perfLevel == null || score == null) {
            return null;
        }
        // Entries are checked in entry order, and the first closed range that holds the score
        // wins. A score of 85 against the ranges [90,100] and [80,89.99] matches the second entry
        // and returns its seq. A score on a shared boundary goes to the earlier entry, and an
        // entry missing either bound is skipped.
        for (DynamicObject level : perfLevel.getDynamicObjectCollection("entryentity")) {
            BigDecimal min = level.getBigDecimal("minscore");
            BigDecimal max = level.getBigDecimal("maxscore");
            if (min != null && max != null && score.compareTo(min) >= 0 && score.compareTo(max) <= 0) {
                return level.getString("seq");
            }
        }
        return null;
    }

    /**
     * 评估表（分数体系为库里的数据）
     */
    public DynamicObject assessForm(long assessFormId) {
        DynamicObject assessForm = new HRBaseServiceHelper("epa_assessform").loadSingle(assessFormId);
        if (assessForm != null) {
            // The scoresystem reference is resolved only when the form was found.
            EvalTaskDomainService.ref(assessForm, "scoresystem", "hbss_scoresystem");
        }
        return assessForm;
    }

    /**
     * 最后修改的记录（按修改时间、id），没有时为null
     */
    private static DynamicObject last(DynamicObject[] records) {
        // Sorts by modifytime and then by id and takes the final element, so a tie on time goes to
        // the id that sorts last. An empty query gives null.
        DynamicObject[] sorted = DynamicObjectRefUtils.sort(records, "modifytime,id");
        return sorted.length == 0 ? null : sorted[sorted.length - 1];
    }
}
