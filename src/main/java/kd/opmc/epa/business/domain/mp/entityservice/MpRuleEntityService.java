/*
 * Singleton service for epa_mprule rows: it loads a rule by id or by filter and writes a rule from
 * an MpRuleSetVO. saveByVo overwrites the rule with the given id when it exists and otherwise
 * creates one, and it clears the entry collection before refilling it from the VO, so the saved
 * entries match the VO's list.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;

/**
 * 多期绩效（结果汇总）规则实体服务
 */
public class MpRuleEntityService {

    private static final MpRuleEntityService INSTANCE = new MpRuleEntityService();

    private final HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("epa_mprule");

    private MpRuleEntityService() {
    }

    public static MpRuleEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(Long ruleId) {
        return ruleHelper.loadSingle(ruleId);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        // Null when nothing matches; otherwise the first loaded row.
        DynamicObject[] rules = ruleHelper.loadDynamicObjectArray(new QFilter[]{filter});
        return rules.length == 0 ? null : rules[0];
    }

    /**
     * 按规则VO保存汇总规则：ruleId对应的规则存在时覆盖它，否则新建
     *
     * @param vo     规则VO
     * @param ruleId 已关联的规则id，没有时为0
     * @return 保存后的规则
     */
    public DynamicObject saveByVo(MpRuleSetVO vo, long ruleId) {
        // An id of 0 skips the load, and an id whose rule no longer exists also falls through to a
        // new rule, so the returned rule's id can differ from ruleId.
        DynamicObject rule = ruleId == 0L ? null : ruleHelper.loadSingle(ruleId);
        if (rule == null) {
            rule = ruleHelper.generateEmptyDynamicObject();
        }
        rule.set("mpmode", vo.getMpmode());
        rule.set("erdealrule", vo.getErdealrule());
        rule.set("mpformula", vo.getMpformula());
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        // Clearing first drops periods no longer in the VO; a null entry list leaves the rule with
        // no entries.
        entries.clear();
        List<MpRuleSetEntryVO> entryVos = vo.getEntryentities();
        if (entryVos != null) {
            for (MpRuleSetEntryVO entryVo : entryVos) {
                // Each VO entry becomes one period row holding its time tag, weight and
                // calculation item.
                DynamicObject entry = entries.addNew();
                entry.set("timetag", entryVo.getTimetag());
                entry.set("weight", entryVo.getWeight());
                entry.set("calcitem", entryVo.getCalcitem());
            }
        }
        ruleHelper.saveOne(rule);
        return rule;
    }
}
