/*
 * Builds, saves, loads and copies the per-area configuration records of an assessment form:
 * employee-info, summary, normal indicator, plus-minus, attachment and custom areas. Each default
 * builder creates an empty record of the area's entity and adds one entry row per field registered
 * for that area, read from epa_areafieldreg in index order. It then sets area-specific flags and
 * scores and persists the record through saveConf, which returns the saved id. Loading and copying
 * are thin wrappers around HRBaseServiceHelper, keyed by the entity-name constants. The class is a
 * stateless singleton holding only constants.
 */
package kd.opmc.epa.business.application.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;

/**
 * 评估表单应用服务：评估表单各区域（员工信息区、指标区、聚合区）配置的默认生成、查询与复制
 */
public class AssessRuleApplicationService {

    /**
     * Single shared instance; the constructor is private, so callers go through getInstance.
     */
    private static final AssessRuleApplicationService INSTANCE = new AssessRuleApplicationService();

    /**
     * Entity that lists the fields registered per area; queryAreaFields and getAreaRegFieldBy read
     * it.
     */
    private static final String AREA_FIELD_REG = "epa_areafieldreg";
    /**
     * Entity names of the six area configuration records; the query and copy wrappers pick their
     * helper from these names.
     */
    private static final String EMP_INFO_CONF = "epa_empinfoconf";
    private static final String SUM_CONF = "epa_sumconf";
    private static final String NORMAL_CONF = "epa_normalconf";
    private static final String PLUS_MINUS_CONF = "epa_plusminusconf";
    private static final String ATTACH_CONF = "epa_attachconf";
    private static final String CUSTOM_CONF = "epa_customareaconf";

    /**
     * 聚合区：绩效等级字段、评估得分字段
     */
    private static final String SUM_LEVEL_FIELD = "ole";
    private static final String SUM_SCORE_FIELD = "ose";

    private AssessRuleApplicationService() {
    }

    public static AssessRuleApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 员工信息区默认配置：员工信息区登记的全部字段，均显示
     */
    public Long getDefaultEmpInfoConf() {
        // Null numbers means no number filter, so every field registered to the employee-info area
        // is added, in index order, and each row is marked shown.
        DynamicObject conf = new HRBaseServiceHelper(EMP_INFO_CONF).generateEmptyDynamicObject();
        for (DynamicObject field : queryAreaFields(AreaEnum.EMPINFO.getValue(), null)) {
            addFieldRow(conf, field).set("isshow", Boolean.TRUE);
        }
        return saveConf(conf);
    }

    /**
     * 聚合区默认配置：聚合区登记的字段，均显示；未选绩效等级时不含绩效等级字段，按等级评估时不含评估得分字段
     */
    public Long getDefaultSumConf(boolean hasPerfLevel, EvalWayEnum evalWay) {
        DynamicObject conf = new HRBaseServiceHelper(SUM_CONF).generateEmptyDynamicObject();
        // The area's display name comes from its registration record, so that record must exist or
        // get("name") is called on null.
        conf.set("areacustname", queryAreaRegByPk(AreaEnum.SUM.getValue()).get("name"));
        for (DynamicObject field : queryAreaFields(AreaEnum.SUM.getValue(), null)) {
            String number = field.getString("number");
            // && binds tighter than ||, so a field is skipped either when it is the level field
            // and no performance level was chosen, or when it is the score field and evaluation is
            // by level. Example: hasPerfLevel false with score evaluation keeps ose and drops ole;
            // hasPerfLevel true with level evaluation keeps ole and drops ose.
            if (!hasPerfLevel && SUM_LEVEL_FIELD.equals(number) || evalWay == EvalWayEnum.LEVEL && SUM_SCORE_FIELD.equals(number)) {
                continue;
            }
            addFieldRow(conf, field).set("isshow", Boolean.TRUE);
        }
        return saveConf(conf);
    }

    /**
     * 常规指标区默认配置，字段按计分方式与评估方式确定（见 normalFieldNumbers）
     */
    public Long getDefaultNormalConf(DynamicObject assessForm, Object areaName, ScoreCalcWayEnum scoreCalcWay, EvalWayEnum evalWay) {
        // Building and saving are split so getDefaultNormalConfArr can reuse newNormalConf and
        // save in one batch.
        return saveConf(newNormalConf(assessForm, areaName, scoreCalcWay, evalWay));
    }

    /**
     * 按给定的新配置id与区域名称，生成多个常规指标区默认配置并保存
     */
    public Object[] getDefaultNormalConfArr(DynamicObject assessForm, Map<Long, Object> idAndAreaNameMap,
                                            ScoreCalcWayEnum scoreCalcWay, EvalWayEnum evalWay) {
        List<DynamicObject> confList = new ArrayList<>(idAndAreaNameMap.size());
        for (Map.Entry<Long, Object> entry : idAndAreaNameMap.entrySet()) {
            DynamicObject conf = newNormalConf(assessForm, entry.getValue(), scoreCalcWay, evalWay);
            // Ids come from the map keys rather than being generated on save, so callers know the
            // new ids in advance; one conf is built per entry, in the map's iteration order.
            conf.set("id", entry.getKey());
            confList.add(conf);
        }
        // All confs go to a single save call, and its returned array is handed back unchanged.
        return new HRBaseServiceHelper(NORMAL_CONF).save(confList.toArray(new DynamicObject[0]));
    }

    /**
     * 加减分项区默认配置：名称、评估得分、扣分下限、加分上限字段，可评分上下限为0
     */
    public Long getDefaultPlusMinusConf(Object areaName) {
        DynamicObject conf = newAreaConf(PLUS_MINUS_CONF, areaName, AssessRuleConstants.PLUS_MINUS_AREA_PK,
                List.of("indctrname", "evalscore", "subscoremin", "addscoremax"));
        conf.set("pluslimit", BigDecimal.ZERO);
        conf.set("minuslimit", BigDecimal.ZERO);
        return saveConf(conf);
    }

    /**
     * 附件区默认配置：关键举措名称字段
     */
    public Long getDefaultAttachConf(Object areaName) {
        return saveConf(newAreaConf(ATTACH_CONF, areaName, AssessRuleConstants.ATTACH_AREA_PK, List.of("keyactname")));
    }

    /**
     * 自定义区默认配置：没有字段，由用户添加
     */
    public Long getDefaultCustomConf(Object areaName) {
        // An empty list, not null, is passed, so the number filter is still applied, with no
        // numbers in it.
        return saveConf(newAreaConf(CUSTOM_CONF, areaName, AssessRuleConstants.CUSTOM_AREA_PK, List.of()));
    }

    public DynamicObject queryAreaRegByPk(Long areaRegPk) {
        return AreaRegEntityService.getInstance().queryOne(areaRegPk);
    }

    public DynamicObject getAreaRegFieldBy(long areaFieldId) {
        return new HRBaseServiceHelper(AREA_FIELD_REG).loadSingle(areaFieldId);
    }

    /**
     * 区域登记的字段中编码在给定编码内的字段，按字段顺序号排列
     */
    public DynamicObject[] queryRelatedFields(Long areaRegPk, List<String> numbers) {
        // Numbers may be null here, which returns every field of the area; areaRegPk must be
        // non-null because the private method takes a primitive long.
        return queryAreaFields(areaRegPk, numbers).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryEmpInfoConfigByPk(Long pk) {
        return new HRBaseServiceHelper(EMP_INFO_CONF).loadSingle(pk);
    }

    public DynamicObject querySumConfigByPk(Long pk) {
        return new HRBaseServiceHelper(SUM_CONF).loadSingle(pk);
    }

    public DynamicObject queryNormalConfigByPk(Long pk) {
        return new HRBaseServiceHelper(NORMAL_CONF).loadSingle(pk);
    }

    public DynamicObject[] queryNormalConfigByIds(Set<Long> ids) {
        return new HRBaseServiceHelper(NORMAL_CONF).loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }

    public void updateNormalConfigArr(DynamicObject[] confArr) {
        new HRBaseServiceHelper(NORMAL_CONF).save(confArr);
    }

    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return new HRBaseServiceHelper(PLUS_MINUS_CONF).loadSingle(pk);
    }

    public DynamicObject queryAttachConfigByPk(Long pk) {
        return new HRBaseServiceHelper(ATTACH_CONF).loadSingle(pk);
    }

    public DynamicObject queryCustomConfigByPk(Long pk) {
        return new HRBaseServiceHelper(CUSTOM_CONF).loadSingle(pk);
    }

    public Long copyEmpInfoConfigByPk(Long pk) {
        return copyConf(EMP_INFO_CONF, pk);
    }

    public Long copySumConfigByPk(Long pk) {
        return copyConf(SUM_CONF, pk);
    }

    public Long copyNormalConfigByPk(Long pk) {
        return copyConf(NORMAL_CONF, pk);
    }

    public Long copyPlusMinusConfigByPk(Long pk) {
        return copyConf(PLUS_MINUS_CONF, pk);
    }

    public Long copyAttachConfigByPk(Long pk) {
        return copyConf(ATTACH_CONF, pk);
    }

    public Long copyCustomConfigByPk(Long pk) {
        return copyConf(CUSTOM_CONF, pk);
    }

    /**
     * 另存一份配置（新id），返回新配置的id
     */
    private Long copyConf(String entityName, Long pk) {
        // Loads the stored record by pk and copies it into a newly generated empty object of the
        // same entity, then saves that object. The loaded record goes straight into copy, so pk is
        // expected to exist.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject copy = helper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(helper.loadSingle(pk), copy);
        return saveConf(copy);
    }

    private DynamicObject newNormalConf(DynamicObject assessForm, Object areaName, ScoreCalcWayEnum scoreCalcWay, EvalWayEnum evalWay) {
        // Starts with evaluation allowed, no forced control, no reverse points, normal adjust
        // type, and limits, weight and area score at zero. The score system is read from
        // assessForm, which therefore must not be null.
        DynamicObject conf = newAreaConf(NORMAL_CONF, areaName, AssessRuleConstants.NORM_INDCTR_AREA_PK,
                normalFieldNumbers(scoreCalcWay, evalWay));
        conf.set("isalloweval", Boolean.TRUE);
        conf.set("isforcedcontrol", Boolean.FALSE);
        conf.set("reversepoints", Boolean.FALSE);
        conf.set("adjusttype", AdjustTypeEnum.NORMAL.getValue());
        conf.set("upperscore", BigDecimal.ZERO);
        conf.set("lowerscore", BigDecimal.ZERO);
        conf.set("weight", BigDecimal.ZERO);
        conf.set("areascore", BigDecimal.ZERO);
        conf.set("scoresystem", assessForm.getDynamicObject("scoresystem"));
        return conf;
    }

    /**
     * 常规指标区的必选字段：名称；加权计分或等级评估时权重；评分评估时评估得分与评分方式，再为总分控制时分值
     */
    private static List<String> normalFieldNumbers(ScoreCalcWayEnum scoreCalcWay, EvalWayEnum evalWay) {
        List<String> numbers = new ArrayList<>(5);
        numbers.add("indctrname");
        // Examples: weighted calc with score evaluation gives indctrname, weight, evalscore,
        // evalmode; sum calc with score evaluation gives indctrname, evalscore, evalmode,
        // indctrscore; level evaluation with any calc way gives indctrname, weight.
        if (ScoreCalcWayEnum.WEIGHT == scoreCalcWay || EvalWayEnum.LEVEL == evalWay) {
            numbers.add("weight");
        }
        if (EvalWayEnum.SCORE == evalWay) {
            numbers.add("evalscore");
            numbers.add("evalmode");
            if (ScoreCalcWayEnum.SUM == scoreCalcWay) {
                numbers.add("indctrscore");
            }
        }
        return numbers;
    }

    private DynamicObject newAreaConf(String entityName, Object areaName, Long areaRegPk, List<String> fieldNumbers) {
        DynamicObject conf = new HRBaseServiceHelper(entityName).generateEmptyDynamicObject();
        conf.set("areacustname", areaName);
        conf.set("description", "");
        // Rows follow field index order; unlike the employee-info and summary builders, isshow is
        // not set on these rows.
        for (DynamicObject field : queryAreaFields(areaRegPk, fieldNumbers)) {
            addFieldRow(conf, field);
        }
        return conf;
    }

    private static DynamicObject addFieldRow(DynamicObject conf, DynamicObject field) {
        // Appends to the conf's entryentity collection and returns the new row, so callers can set
        // further columns such as isshow.
        DynamicObjectCollection rows = conf.getDynamicObjectCollection("entryentity");
        DynamicObject row = rows.addNew();
        row.set("areafield", field);
        row.set("fieldcustname", field.get("name"));
        return row;
    }

    /**
     * 区域登记的字段（numbers 为空时全部），按字段顺序号排列
     */
    private List<DynamicObject> queryAreaFields(long areaRegPk, List<String> numbers) {
        // areaRegPk is a primitive long, so a null Long from a caller fails on unboxing before the
        // query runs.
        QFilter filter = new QFilter("areareg", "=", areaRegPk);
        if (numbers != null) {
            filter.and(new QFilter("number", "in", numbers));
        }
        // Only id, number, name, proptype and max are loaded, ordered by index; List.of wraps the
        // result in an immutable list.
        return List.of(BusinessDataServiceHelper.load(AREA_FIELD_REG, "id,number,name,proptype,max", filter.toArray(), "index"));
    }

    private static Long saveConf(DynamicObject conf) {
        // The helper is chosen from the object's own entity name, so this one method saves every
        // area type; the id is read from the object that saveOne returns.
        return ((DynamicObject) new HRBaseServiceHelper(conf.getDataEntityType().getName()).saveOne(conf)).getLong("id");
    }
}
