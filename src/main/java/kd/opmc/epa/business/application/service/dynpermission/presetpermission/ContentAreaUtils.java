/*
 * Builds the preset permission of content areas for one assessment node: each area becomes a
 * ContentAreaEntry with one ContentFieldEntry per template field row. processOthersArea walks the
 * form's area entries and matches each one to its template in AreaCollBO, while empInfoArea and
 * summaryArea build the two areas kept outside that loop. All three go through areaEntry, which
 * asks fieldModify about each field and derives the area's modify flag from its fields. At the
 * review node, editing also depends on the flow node's first role, read once per processOthersArea
 * call.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.per.AllFieldEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 内容区域（评估表单的区域及其字段）在考核节点上的预置权限。
 * <p>
 * 权限设置页面的区域（areapageid）：1 基本情况区（员工信息），2 考核评价区（常规指标区），3 加减分区，4 附件区，
 * 5 汇总信息区，6 自定义区；区域实例（areapageinsid）是区域模板的id，字段实例（areafieldinsid）是模板字段分录的id。
 * 预置：区域与模板中显示的字段可见；基本情况区只可查看；目标制定（1）的制定节点、审核人可编辑的审核节点可修改指标区；
 * 绩效评估（4）的评分节点可修改评估得分与说明、附件区与自定义区，批量汇总/调整节点只可修改汇总信息区；
 * 结果确认（8）与完成考核只可查看。可修改的评估得分、加减分得分、总分、指标名称、权重为必填。
 * </p>
 */
public final class ContentAreaUtils {

    /**
     * 基本情况区
     */
    public static final long EMP_INFO_AREA = 1L;

    /**
     * 考核评价区（常规指标区）
     */
    public static final long NORMAL_AREA = 2L;

    /**
     * 加减分区
     */
    public static final long PLUS_MINUS_AREA = 3L;

    /**
     * 附件区
     */
    public static final long ATTACH_AREA = 4L;

    /**
     * 汇总信息区
     */
    public static final long SUMMARY_AREA = 5L;

    /**
     * 自定义区
     */
    public static final long CUSTOM_AREA = 6L;

    /**
     * 考核节点：目标制定
     */
    public static final long TARGET_FORMULATE = 1L;

    /**
     * 考核节点：绩效评估
     */
    public static final long EVALUATE = 4L;

    /**
     * 评估时填写的字段
     */
    private static final List<Long> EVAL_FIELDS = Arrays.asList(FieldEnum.EVALSCORE.getValue(),
            FieldEnum.EVALDESC.getValue(), FieldEnum.PLUSEVALSCORE.getValue(), FieldEnum.PLUSEVALDESC.getValue());

    /**
     * 可修改时必填的字段
     */
    private static final List<Long> REQUIRED_FIELDS = Arrays.asList(FieldEnum.EVALSCORE.getValue(),
            FieldEnum.PLUSEVALSCORE.getValue(), AllFieldEnum.SUM_OSE.getValue(), AllFieldEnum.NORAML_WEIGHT.getValue(),
            AllFieldEnum.NORAML_NAME.getValue());

    /**
     * 批量调整节点在汇总信息区多出的调整字段：字段id与名称（名称后是资源标识）
     */
    private static final Object[][] ADJUST_FIELDS = {
            {AllFieldEnum.SUM_ADJUSTSCORE.getValue(), "调整分:PermissionSettings_1"},
            {AllFieldEnum.SUM_ADJUSTSDESC.getValue(), "调整说明:PermissionSettings_2"},
            {AllFieldEnum.SUM_ADJUSTRANK.getValue(), "总等级:PermissionSettings_3"}};

    /**
     * Only static helpers; no instances are made.
     */
    private ContentAreaUtils() {
    }

    /**
     * 评估表单区域分录中的区域（常规指标、加减分项、附件、自定义）在节点上的预置权限，按分录顺序追加到areaEntries，
     * 序号接着已有的区域编
     *
     * @param areaEntries    结果
     * @param areaColls      评估表单区域分录（areareg、areaconf）
     * @param activityNodeId 考核节点（1、4、8，完成考核1500000000000000000）
     * @param areaCollBO     区域模板
     * @param flowDefNodeId  流程节点，没有时为0
     * @param nodeTypeId     流程节点类型，没有时为0
     */
    public static void processOthersArea(List<ContentAreaEntry> areaEntries, DynamicObjectCollection areaColls,
                                         long activityNodeId, AreaCollBO areaCollBO, long flowDefNodeId, long nodeTypeId) {
        // Looked up once before the loop, because every area of the call shares the same flow
        // node.
        boolean reviewerCanEdit = reviewerCanEdit(flowDefNodeId);
        for (DynamicObject area : areaColls) {
            long areaReg = DynamicObjectRefUtils.toId(area.get("areareg"));
            long confId = DynamicObjectRefUtils.toId(area.get("areaconf"));
            DynamicObject conf = null;
            long areaPageId = 0L;
            // Only these four area kinds get a page id. An area of any other kind, or one whose
            // areaconf id is not among its kind's templates, leaves conf null and is skipped
            // without using a sequence number.
            if (areaReg == AreaEnum.NORMINDCTR.getValue()) {
                conf = find(areaCollBO.getNormalCollection(), confId);
                areaPageId = NORMAL_AREA;
            } else if (areaReg == AreaEnum.PLUSMINUS.getValue()) {
                conf = find(areaCollBO.getPlusCollection(), confId);
                areaPageId = PLUS_MINUS_AREA;
            } else if (areaReg == AreaEnum.ATTACH.getValue()) {
                conf = find(areaCollBO.getAttachCollection(), confId);
                areaPageId = ATTACH_AREA;
            } else if (areaReg == AreaEnum.CUSTOM.getValue()) {
                conf = find(areaCollBO.getCustomCollection(), confId);
                areaPageId = CUSTOM_AREA;
            }
            if (conf == null) {
                continue;
            }
            // A custom name on the template wins; otherwise the registered area's name is used.
            String name = conf.getString("areacustname");
            if (name == null || name.isEmpty()) {
                name = area.getString("areareg.name");
            }
            // seq is size()+1 after the earlier appends; e.g. if the list already holds the
            // employee info area as 1, the first area added here gets 2, and skipped areas leave
            // no gaps.
            areaEntries.add(areaEntry(areaPageId, conf, name, activityNodeId, nodeTypeId, reviewerCanEdit,
                    areaEntries.size() + 1));
        }
    }

    /**
     * 基本情况区（员工信息配置 epa_empinfoconf）的预置权限：只可查看
     */
    public static ContentAreaEntry empInfoArea(DynamicObject empInfoConf, String name, long activityNodeId, int seq) {
        // Node type 0 and reviewer edit false are passed, but fieldModify returns false for this
        // page id before it looks at either, so every field and the area come out read only.
        return areaEntry(EMP_INFO_AREA, empInfoConf, name, activityNodeId, 0L, false, seq);
    }

    /**
     * 汇总信息区（合计配置 epa_sumconf）的预置权限；批量调整节点多出调整分、调整说明、总等级三个字段
     */
    public static ContentAreaEntry summaryArea(DynamicObject sumConf, String name, long activityNodeId, long nodeTypeId, int seq) {
        // Reviewer editing is off here. In fieldModify that flag matters only at target
        // formulation, where the summary area already returns false earlier, so it has no effect
        // here.
        ContentAreaEntry areaEntry = areaEntry(SUMMARY_AREA, sumConf, name, activityNodeId, nodeTypeId, false, seq);
        // The three adjust fields follow the template's fields, with sequence numbers continuing
        // from them: a template with 5 fields gives 6, 7 and 8. Having no template row, they get
        // instance id 0 and are shown and modifiable but not required.
        if (activityNodeId == EVALUATE && NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeId)) {
            for (Object[] adjust : ADJUST_FIELDS) {
                ContentFieldEntry field = fieldEntry((Long) adjust[0], 0L, (String) adjust[1], true, true, false,
                        areaEntry.getFieldEntries().size() + 1);
                areaEntry.getFieldEntries().add(field);
            }
            // Set directly because areaEntry derived the area flags before the adjust fields were
            // added; without this, an area with no shown template field would stay read only.
            areaEntry.setAreaModify(true);
            areaEntry.setAreaUpdateSetting("1");
        }
        return areaEntry;
    }

    /**
     * 一个区域：模板（entryentity 中的 areafield、fieldcustname、isshow）的字段按分录顺序，显示取模板的isshow（没有时显示）
     */
    private static ContentAreaEntry areaEntry(long areaPageId, DynamicObject conf, String name, long activityNodeId,
                                              long nodeTypeId, boolean reviewerCanEdit, int seq) {
        List<ContentFieldEntry> fields = new ArrayList<>(10);
        boolean areaModify = false;
        for (DynamicObject row : conf.getDynamicObjectCollection("entryentity")) {
            long fieldId = DynamicObjectRefUtils.toId(row.get("areafield"));
            String fieldName = row.getString("fieldcustname");
            if (fieldName == null || fieldName.isEmpty()) {
                fieldName = row.getString("areafield.name");
            }
            // A missing isshow counts as shown. A field can be modifiable only if it is shown, and
            // required only if it is modifiable and listed in REQUIRED_FIELDS.
            boolean display = row.get("isshow") == null || row.getBoolean("isshow");
            boolean modify = display && fieldModify(areaPageId, fieldId, activityNodeId, nodeTypeId, reviewerCanEdit);
            // seq runs 1, 2, 3 in template row order; the instance id is the id of the template's
            // entry row.
            fields.add(fieldEntry(fieldId, row.getLong("id"), fieldName, display, modify,
                    modify && REQUIRED_FIELDS.contains(fieldId), fields.size() + 1));
            // One modifiable field makes the whole area modifiable; e.g. a normal area at an
            // evaluate-score node whose eval score field is shown ends with areaModify true and
            // update setting "1".
            areaModify |= modify;
        }
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        areaEntry.setAreapageId(areaPageId);
        areaEntry.setAreapageInsId(conf.getLong("id"));
        areaEntry.setAreapageInsname(name);
        // The area is shown even when every one of its fields is hidden.
        areaEntry.setAreaDisplay(true);
        areaEntry.setAreaModify(areaModify);
        areaEntry.setAreaDisplaySetting("1");
        areaEntry.setAreaUpdateSetting(areaModify ? "1" : "0");
        areaEntry.setSeq(seq);
        areaEntry.setFieldEntries(fields);
        return areaEntry;
    }

    /**
     * Each flag is mirrored as a setting string: true becomes "1" and false becomes "0".
     */
    private static ContentFieldEntry fieldEntry(long fieldId, long fieldInsId, String name, boolean display, boolean modify,
                                                boolean required, int seq) {
        ContentFieldEntry field = new ContentFieldEntry();
        field.setAreaFieldId(fieldId);
        field.setAreaFieldInsId(fieldInsId);
        field.setAreaFieldName(name);
        field.setFieldDisplay(display);
        field.setFieldModify(modify);
        field.setFieldMustInput(required);
        field.setFieldDisplaySetting(display ? "1" : "0");
        field.setFieldUpdateSetting(modify ? "1" : "0");
        field.setFieldRequiredSetting(required ? "1" : "0");
        field.setSeq(seq);
        return field;
    }

    /**
     * 字段在节点上是否可修改（规则见类说明）
     */
    private static boolean fieldModify(long areaPageId, long fieldId, long activityNodeId, long nodeTypeId,
                                       boolean reviewerCanEdit) {
        // Checked first: employee info is not modifiable at any node.
        if (areaPageId == EMP_INFO_AREA) {
            return false;
        }
        // At target formulation, the summary, attachment and custom areas and the four eval fields
        // stay read only. Other fields are modifiable at the formulate node type, or at the audit
        // node type only when reviewers may edit.
        if (activityNodeId == TARGET_FORMULATE) {
            if (areaPageId == SUMMARY_AREA || areaPageId == ATTACH_AREA || areaPageId == CUSTOM_AREA
                    || EVAL_FIELDS.contains(fieldId)) {
                return false;
            }
            // && binds tighter than ||, so reviewerCanEdit gates only the audit node type.
            return NodeTypeConstants.INDICATOR_FORMULATE.equals(nodeTypeId)
                    || NodeTypeConstants.INDICATOR_AUDIT.equals(nodeTypeId) && reviewerCanEdit;
        }
        // At evaluation, batch nodes may edit only the summary area. Score and score-audit nodes
        // may edit the eval fields in the normal and plus-minus areas and all of the attachment
        // and custom areas, but not the summary area.
        if (activityNodeId == EVALUATE) {
            if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeTypeId) || NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeId)) {
                return areaPageId == SUMMARY_AREA;
            }
            if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeTypeId) || NodeTypeConstants.EVALUATE_AUDIT.equals(nodeTypeId)) {
                if (areaPageId == NORMAL_AREA || areaPageId == PLUS_MINUS_AREA) {
                    return EVAL_FIELDS.contains(fieldId);
                }
                return areaPageId == ATTACH_AREA || areaPageId == CUSTOM_AREA;
            }
        }
        // Every other case is read only, including every activity node other than 1 and 4 and any
        // node type not named above.
        return false;
    }

    /**
     * 流程节点的第一个角色是否允许审核人编辑
     */
    private static boolean reviewerCanEdit(long flowDefNodeId) {
        // 0 means there is no flow node, so no role lookup is made.
        if (flowDefNodeId == 0L) {
            return false;
        }
        DynamicObject[] roles = FlowDefRoleEntityService.getInstance().getDefRoleByDefNodeId(flowDefNodeId);
        // Only the first role returned is consulted; if there is no role at all, editing is not
        // allowed.
        return roles.length > 0 && roles[0].getBoolean("reviewercanedit");
    }

    /**
     * Linear search for the template by id. It returns null when none matches, which makes
     * processOthersArea skip the area.
     */
    private static DynamicObject find(DynamicObject[] confs, long confId) {
        for (DynamicObject conf : confs) {
            if (conf.getLong("id") == confId) {
                return conf;
            }
        }
        return null;
    }
}
