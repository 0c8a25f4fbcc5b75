/*
 * Reads and writes the per-node settings on epa_dynamicpermission records bound to an execute
 * scheme, and converts between the stored contententry and scopeentry rows and the two maps of the
 * config VO, which are keyed by node id. insertDynamicPermission and batchSave find a scheme's
 * record with the same query on excutescheme plus bindtype "1". updateDynamicPermission and
 * batchSave send the VO maps through writeSettings, which replaces only the nodes present as map
 * keys. getDynamicPermissions rebuilds the maps from the rows and then lets PresetPermissionUtils
 * fill the rest. Reference fields are written as id-only stubs built by ref and read back as full
 * rows by row.
 */
package kd.opmc.epa.business.application.service.dynpermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;

/**
 * 执行计划（及考核活动）的动态权限配置服务
 * <p>
 * 动态权限（epa_dynamicpermission）记下按节点保存过的设置：contententry（node 节点，区域及其 fieldentry 字段）与
 * scopeentry（node 节点，评分内容 scorecontent、展示范围 scoreshowarea）。没有保存过设置的节点按预置权限
 * （PresetPermissionUtils）给出。
 * </p>
 */
public class DynPermissionConfigService {

    /**
     * 绑定到执行计划的动态权限
     */
    private static final String BIND_TYPE_EXECUTE_SCHEME = "1";

    /**
     * 内容区域设置分录，其字段子分录
     */
    private static final String CONTENT_ENTRY = "contententry";

    /**
     * Nested under each contententry row rather than the permission itself; writeSettings and
     * contentArea reach it through one area row at a time.
     */
    private static final String FIELD_ENTRY = "fieldentry";

    /**
     * 评估范围设置分录
     */
    private static final String SCOPE_ENTRY = "scopeentry";

    /**
     * One helper per service instance, shared by every method here; row builds fresh helpers for
     * the referenced entities instead.
     */
    private final HRBaseServiceHelper permissionHelper = new HRBaseServiceHelper("epa_dynamicpermission");

    /**
     * 按配置生成执行计划的动态权限：执行计划原有的动态权限被新配置替换，
     * 新权限的创建时间与修改时间相同（表示未被人工调整），生成的权限id写回配置。
     * 新权限还没有保存过的节点设置，各节点取预置权限（见 getDynamicPermissions）
     */
    public void insertDynamicPermission(DynamicPermissionConfigVO... configVOs) {
        // One timestamp for the whole call, so each permission created here gets identical
        // createtime and modifytime.
        Date now = new Date();
        for (DynamicPermissionConfigVO configVO : configVOs) {
            DynamicObject executeScheme = configVO.getExcuteScheme();
            // Every record already bound to this scheme is deleted before the new one is saved. If
            // the same scheme appears twice in configVOs, the second pass deletes the record saved
            // by the first.
            DynamicObject[] olds = permissionHelper.query("id", new QFilter[]{
                    new QFilter("excutescheme", "=", executeScheme.getPkValue()),
                    new QFilter("bindtype", "=", BIND_TYPE_EXECUTE_SCHEME)});
            for (DynamicObject old : olds) {
                permissionHelper.deleteOne(old.getPkValue());
            }
            // The new object has no contententry or scopeentry rows, so each node gets its
            // settings from presets until updateDynamicPermission writes some.
            DynamicObject permission = permissionHelper.generateEmptyDynamicObject();
            permission.set("number", configVO.getPermissionNumber());
            permission.set("name", configVO.getPermissionName());
            permission.set("excutescheme", ref("epa_executescheme", executeScheme));
            permission.set("assessform", ref("epa_assessform", configVO.getAssessForm()));
            permission.set("perfworkflow", ref("epa_perfworkflow", configVO.getPerfWorkflow()));
            permission.set("bindtype", BIND_TYPE_EXECUTE_SCHEME);
            permission.set("creator", RequestContext.get().getCurrUserId());
            permission.set("createtime", now);
            permission.set("modifytime", now);
            // The id is read after saving and stored in the VO, so the caller can go on to
            // getDynamicPermissions or updateDynamicPermission for this record.
            permissionHelper.saveOne(permission);
            configVO.setPermissionId(permission.getLong("id"));
        }
    }

    /**
     * 基础资料字段存的引用（只带主键），没有数据时为空
     */
    private static DynamicObject ref(String entity, DynamicObject data) {
        // A null input clears the field, e.g. a VO without a perf workflow saves an empty
        // perfworkflow reference.
        if (data == null) {
            return null;
        }
        // Only the primary key is carried over; no other property of data is copied onto the stub.
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", data.getPkValue());
        return ref;
    }

    /**
     * 补全缓存中（commonRegion，键为cacheKey）权限配置的内容区域：nodeId为空时所有节点，否则只该节点；
     * 内容区域为空的节点按评估表单的区域补全，写回缓存。缓存中没有配置时返回null。
     */
    public DynamicPermissionConfigVO getDynamicPermissionsWithNode(String cacheKey, String assessFormId, Long nodeId) {
        // The VO is kept as fastjson text in commonRegion, so each call reparses it, and changes
        // made here are seen by other callers only after the put below.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
        String json = cache.get(cacheKey);
        if (json == null || json.isEmpty()) {
            return null;
        }
        DynamicPermissionConfigVO configVO = JSON.parseObject(json, DynamicPermissionConfigVO.class);
        // Without an assess form nothing can be completed, so the parsed VO is returned unchanged
        // and the cache is not rewritten.
        if (assessFormId == null || assessFormId.isEmpty()) {
            return configVO;
        }
        // With nodeId null, only nodes that are already keys of the content map are checked. With
        // a nodeId, that node is checked and is added to the map if it was missing.
        List<Long> nodeIds = nodeId == null ? new ArrayList<>(configVO.getContentAreaEntriesMap().keySet())
                : Collections.singletonList(nodeId);
        for (Long id : nodeIds) {
            // Only an absent or empty area list is filled; a node holding at least one area keeps
            // its list as it is.
            if (configVO.getContentAreaEntriesMap().getOrDefault(id, Collections.emptyList()).isEmpty()) {
                // Long.parseLong throws NumberFormatException if assessFormId is not a decimal
                // number.
                configVO.getContentAreaEntriesMap().put(id, PresetPermissionUtils
                        .processResultAndCompleteContentAreaExcludeSummary(configVO, Long.parseLong(assessFormId), id));
            }
        }
        // The entry is written back with a one-day expiry even when no node needed filling, which
        // renews its lifetime on every call that has a form id.
        cache.put(cacheKey, JSON.toJSONString(configVO), 1, TimeUnit.DAYS);
        return configVO;
    }

    /**
     * 动态权限的配置：执行计划、评估表单、绩效流程，各节点的内容区域与评估范围（保存过的，其余节点预置）；
     * nodeIds不为空时只给这些节点。动态权限不存在时返回null。
     */
    public DynamicPermissionConfigVO getDynamicPermissions(Long permissionId, List<Long> nodeIds) {
        // A null id returns null without any query.
        DynamicObject permission = permissionId == null ? null : permissionHelper.loadSingle(permissionId);
        if (permission == null) {
            return null;
        }
        DynamicPermissionConfigVO configVO = new DynamicPermissionConfigVO();
        configVO.setPermissionId(permission.getLong("id"));
        configVO.setPermissionNumber(permission.getString("number"));
        configVO.setPermissionName(permission.getString("name"));
        // row turns each stored id stub into the full row of its entity, so callers get loaded
        // base data.
        configVO.setExcuteScheme(row("epa_executescheme", permission.get("excutescheme")));
        configVO.setAssessForm(row("epa_assessform", permission.get("assessform")));
        configVO.setPerfWorkflow(row("epa_perfworkflow", permission.get("perfworkflow")));
        // Rows are grouped by their node column in stored order. Before completion, a node is a
        // key only if it has at least one stored row.
        for (DynamicObject areaRow : permission.getDynamicObjectCollection(CONTENT_ENTRY)) {
            configVO.getContentAreaEntriesMap().computeIfAbsent(areaRow.getLong("node"), node -> new ArrayList<>(10))
                    .add(contentArea(areaRow));
        }
        for (DynamicObject scopeRow : permission.getDynamicObjectCollection(SCOPE_ENTRY)) {
            ScopeAreaEntry scope = new ScopeAreaEntry();
            scope.setScoreContentId(scopeRow.getLong("scorecontent"));
            scope.setScoreShowAreaId(scopeRow.getLong("scoreshowarea"));
            scope.setSeq(scopeRow.getInt("seq"));
            configVO.getScopeAreaEntriesMap().computeIfAbsent(scopeRow.getLong("node"), node -> new ArrayList<>(10)).add(scope);
        }
        // Runs only after both maps hold the stored rows, so it can tell which nodes already have
        // saved settings.
        PresetPermissionUtils.completeNodeSettings(configVO);
        // Filtering comes after completion, so nodeIds can select preset nodes too. retainAll on
        // keySet removes entries from the maps themselves: an empty list removes every node, and
        // null keeps them all.
        if (nodeIds != null) {
            configVO.getContentAreaEntriesMap().keySet().retainAll(nodeIds);
            configVO.getScopeAreaEntriesMap().keySet().retainAll(nodeIds);
        }
        return configVO;
    }

    /**
     * 保存配置（按permissionId）中给出的节点的设置：这些节点原有的设置被替换，其余节点不变；记下修改人与修改时间。
     * 配置带评估表单、绩效流程时一并更新。
     */
    public void updateDynamicPermission(DynamicPermissionConfigVO configVO) {
        // When the id matches no record, the method returns without saving and without an error.
        DynamicObject permission = permissionHelper.loadSingle(configVO.getPermissionId());
        if (permission == null) {
            return;
        }
        // Loaded reference fields hold full rows; they are replaced with id-only stubs, the same
        // form insertDynamicPermission saves.
        refs(permission);
        // A null form or workflow in the VO keeps the stored reference, whereas batchSave clears
        // it.
        if (configVO.getAssessForm() != null) {
            permission.set("assessform", ref("epa_assessform", configVO.getAssessForm()));
        }
        if (configVO.getPerfWorkflow() != null) {
            permission.set("perfworkflow", ref("epa_perfworkflow", configVO.getPerfWorkflow()));
        }
        // Only nodes that are keys in the VO maps are rewritten; e.g. a VO holding only node 4
        // leaves the rows of every other node untouched.
        writeSettings(permission, configVO);
        permission.set("modifier", RequestContext.get().getCurrUserId());
        permission.set("modifytime", new Date());
        permissionHelper.saveOne(permission);
    }

    /**
     * 批量设置：每个执行计划的动态权限（绑定执行计划的那条，没有时新建）取批量配置的评估表单、绩效流程与全部节点设置，
     * 编码与名称取自各计划的属性；记下修改人与修改时间。
     */
    public void batchSave(DynamicPermissionBatchVo batchVo) {
        // The same VO supplies the form, workflow and node settings for every scheme; only number
        // and name differ per scheme.
        DynamicPermissionConfigVO configVO = batchVo.getPermissionConfigVO();
        Date now = new Date();
        for (BatchPermissionProperInfo properInfo : batchVo.getProperInfos()) {
            DynamicObject executeScheme = properInfo.getExecuteScheme();
            DynamicObject[] olds = permissionHelper.query("id", new QFilter[]{
                    new QFilter("excutescheme", "=", executeScheme.getPkValue()),
                    new QFilter("bindtype", "=", BIND_TYPE_EXECUTE_SCHEME)});
            DynamicObject permission;
            // Only the first matching record is reused; any further records bound to the same
            // scheme are left as they are.
            if (olds.length > 0) {
                permission = permissionHelper.loadSingle(olds[0].getPkValue());
                // Both entries are cleared first, so the rows are rebuilt from the batch VO alone.
                // A node missing from it ends with no rows, unlike in updateDynamicPermission,
                // where such rows stay.
                permission.getDynamicObjectCollection(CONTENT_ENTRY).clear();
                permission.getDynamicObjectCollection(SCOPE_ENTRY).clear();
            } else {
                // Creator and createtime are set only on a new record; a reused record keeps its
                // original values.
                permission = permissionHelper.generateEmptyDynamicObject();
                permission.set("bindtype", BIND_TYPE_EXECUTE_SCHEME);
                permission.set("creator", RequestContext.get().getCurrUserId());
                permission.set("createtime", now);
            }
            permission.set("number", properInfo.getPermissionNumber());
            permission.set("name", properInfo.getPermissionName());
            permission.set("excutescheme", ref("epa_executescheme", executeScheme));
            // A null form or workflow clears the field here through ref.
            permission.set("assessform", ref("epa_assessform", configVO.getAssessForm()));
            permission.set("perfworkflow", ref("epa_perfworkflow", configVO.getPerfWorkflow()));
            writeSettings(permission, configVO);
            permission.set("modifier", RequestContext.get().getCurrUserId());
            permission.set("modifytime", now);
            permissionHelper.saveOne(permission);
        }
    }

    /**
     * 节点设置写入动态权限：配置中给出的节点原有的行被替换
     */
    private static void writeSettings(DynamicObject permission, DynamicPermissionConfigVO configVO) {
        // For content and then scope, rows whose node is a key of the matching map are removed
        // first. New rows are then appended in map order, with every value, seq included, copied
        // as the VO gives it.
        DynamicObjectCollection contentRows = permission.getDynamicObjectCollection(CONTENT_ENTRY);
        // Removal depends only on keys, so a key mapped to an empty list deletes that node's rows
        // and adds none.
        contentRows.removeIf(row -> configVO.getContentAreaEntriesMap().containsKey(row.getLong("node")));
        for (Map.Entry<Long, List<ContentAreaEntry>> node : new LinkedHashMap<>(configVO.getContentAreaEntriesMap()).entrySet()) {
            for (ContentAreaEntry area : node.getValue()) {
                DynamicObject areaRow = contentRows.addNew();
                areaRow.set("node", node.getKey());
                areaRow.set("areapageid", area.getAreapageId());
                areaRow.set("areapageinsid", area.getAreapageInsId());
                areaRow.set("areapageinsname", area.getAreapageInsname());
                areaRow.set("areadisplay", area.getAreaDisplay());
                areaRow.set("areamodify", area.getAreaModify());
                areaRow.set("displaysetting", area.getAreaDisplaySetting());
                areaRow.set("updatesetting", area.getAreaUpdateSetting());
                areaRow.set("seq", area.getSeq());
                // Field rows are created under the area row just added, so each area gets its own
                // field list.
                DynamicObjectCollection fieldRows = areaRow.getDynamicObjectCollection(FIELD_ENTRY);
                for (ContentFieldEntry field : area.getFieldEntries()) {
                    DynamicObject fieldRow = fieldRows.addNew();
                    fieldRow.set("areafieldid", field.getAreaFieldId());
                    fieldRow.set("areafieldinsid", field.getAreaFieldInsId());
                    fieldRow.set("areafieldname", field.getAreaFieldName());
                    fieldRow.set("fielddisplay", field.getFieldDisplay());
                    fieldRow.set("fieldmodify", field.getFieldModify());
                    fieldRow.set("fieldmustinput", field.getFieldMustInput());
                    fieldRow.set("fielddisplaysetting", field.getFieldDisplaySetting());
                    fieldRow.set("fieldupdatesetting", field.getFieldUpdateSetting());
                    fieldRow.set("fieldrequiredsetting", field.getFieldRequiredSetting());
                    fieldRow.set("seq", field.getSeq());
                }
            }
        }
        DynamicObjectCollection scopeRows = permission.getDynamicObjectCollection(SCOPE_ENTRY);
        // Scope rows are handled apart from content rows, so a node can have its content replaced
        // while its scope rows stay, or the other way round.
        scopeRows.removeIf(row -> configVO.getScopeAreaEntriesMap().containsKey(row.getLong("node")));
        for (Map.Entry<Long, List<ScopeAreaEntry>> node : configVO.getScopeAreaEntriesMap().entrySet()) {
            for (ScopeAreaEntry scope : node.getValue()) {
                DynamicObject scopeRow = scopeRows.addNew();
                scopeRow.set("node", node.getKey());
                scopeRow.set("scorecontent", scope.getScoreContentId());
                scopeRow.set("scoreshowarea", scope.getScoreShowAreaId());
                scopeRow.set("seq", scope.getSeq());
            }
        }
    }

    /**
     * Reverses the column mapping of writeSettings for one area row, keeping the field rows in
     * stored order.
     */
    private static ContentAreaEntry contentArea(DynamicObject areaRow) {
        ContentAreaEntry area = new ContentAreaEntry();
        area.setAreapageId(areaRow.getLong("areapageid"));
        area.setAreapageInsId(areaRow.getLong("areapageinsid"));
        area.setAreapageInsname(areaRow.getString("areapageinsname"));
        area.setAreaDisplay(areaRow.getBoolean("areadisplay"));
        area.setAreaModify(areaRow.getBoolean("areamodify"));
        area.setAreaDisplaySetting(areaRow.getString("displaysetting"));
        area.setAreaUpdateSetting(areaRow.getString("updatesetting"));
        area.setSeq(areaRow.getInt("seq"));
        for (DynamicObject fieldRow : areaRow.getDynamicObjectCollection(FIELD_ENTRY)) {
            ContentFieldEntry field = new ContentFieldEntry();
            field.setAreaFieldId(fieldRow.getLong("areafieldid"));
            field.setAreaFieldInsId(fieldRow.getLong("areafieldinsid"));
            field.setAreaFieldName(fieldRow.getString("areafieldname"));
            field.setFieldDisplay(fieldRow.getBoolean("fielddisplay"));
            field.setFieldModify(fieldRow.getBoolean("fieldmodify"));
            field.setFieldMustInput(fieldRow.getBoolean("fieldmustinput"));
            field.setFieldDisplaySetting(fieldRow.getString("fielddisplaysetting"));
            field.setFieldUpdateSetting(fieldRow.getString("fieldupdatesetting"));
            field.setFieldRequiredSetting(fieldRow.getString("fieldrequiredsetting"));
            field.setSeq(fieldRow.getInt("seq"));
            area.getFieldEntries().add(field);
        }
        return area;
    }

    /**
     * 基础资料字段存回只带主键的引用（读出时是引用的整行）
     */
    private static void refs(DynamicObject permission) {
        // Each loaded value is a full row; ref keeps only its primary key, and a null reference
        // stays null.
        permission.set("excutescheme", ref("epa_executescheme", permission.getDynamicObject("excutescheme")));
        permission.set("assessform", ref("epa_assessform", permission.getDynamicObject("assessform")));
        permission.set("perfworkflow", ref("epa_perfworkflow", permission.getDynamicObject("perfworkflow")));
    }

    /**
     * 引用的那一行（库里没有时只带主键），没有引用时为null
     */
    private static DynamicObject row(String entity, Object value) {
        // A toId result of 0 is taken as no reference, so an unset field comes back as null.
        long id = DynamicObjectRefUtils.toId(value);
        if (id == 0L) {
            return null;
        }
        // Each call builds a helper and does one load, so getDynamicPermissions makes three such
        // lookups.
        DynamicObject row = new HRBaseServiceHelper(entity).loadSingle(id);
        // If the referenced record is gone, a stub with only the id is returned, so callers still
        // see which id was stored.
        if (row == null) {
            row = new DynamicObject(entity);
            row.set("id", id);
        }
        return row;
    }
}
