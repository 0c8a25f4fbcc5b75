/*
 * Builds rule view objects either from a saved rule or from an assessment scheme's period
 * configuration. buildVoByMpRule copies mpmode, erdealrule and each rule row into the given VO and
 * list. Both buildMpRuleFromScheme overloads, one reading a DynamicObject and one a form data
 * model, set mpmode and erdealrule to 1 and pass the scheme's period rows to buildEntryVO.
 * buildEntryVO maps each row's cycle type to a letter, collects every period tag that contains the
 * letter, and appends one row VO per tag in a fixed order. Rows are always appended to the
 * caller's list.
 */
package kd.opmc.epa.formplugin.web.utils;

import com.google.common.collect.ImmutableBiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;

/**
 * @description 多期绩效规则工具类
 */
public class MpRuleUtils {

    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();


    /**
     * Only these four cycle-type numbers produce tags; a row with any other number adds none. As a
     * bimap, the builder rejects a duplicate key or a duplicate value.
     */
    private final static Map<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder().put("1010_S", "Y").put("1020_S", "H").
            put("1030_S", "Q").put("1040_S", "M").build();

    /**
     * This is the fixed output order: each Q tag follows the three M tags before it, each H tag
     * follows its second Q, and Y comes last. Tags are matched by substring, so a letter selects
     * every tag containing it, e.g. "M" selects M1 to M12.
     */
    private final static List<String> TIME_TAG_ALL = Arrays.asList("M1", "M2", "M3", "Q1", "M4", "M5", "M6", "Q2",
            "H1", "M7", "M8", "M9", "Q3", "M10", "M11", "M12", "Q4", "H2", "Y");


    private static final String PCYCLETYPE_NUMBER = "pcycletype.number";

    /**
     * @description 从多期绩效规则对象构建vo
     */
    public static void buildVoByMpRule(DynamicObject mprule, MpRuleSetVO mpRuleSetVO,
                                       List<MpRuleSetEntryVO> entryentities) {
        if(mprule==null){
            return;
        }
        mpRuleSetVO.setMpmode(mprule.getInt("mpmode"));
        //兼容没有设置值的情况
        mpRuleSetVO.setErdealrule(mprule.getInt("erdealrule")==0?1:mprule.getInt("erdealrule"));

        //解析明细
        DynamicObjectCollection entryEntity = mprule.getDynamicObjectCollection("entryentity");
        // Each rule row becomes one VO carrying its time tag, weight and calcitem.
        for (DynamicObject dyn : entryEntity) {
            MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
            vo.setTimetag(dyn.getString("timetag"));
            vo.setWeight(dyn.getBigDecimal("weight"));
            vo.setCalcitem(dyn.getDynamicObject("calcitem"));
            entryentities.add(vo);
        }

    }

    public static void buildMpRuleFromScheme(MpRuleSetVO mpRuleSetVO,List<MpRuleSetEntryVO> entryentities,DynamicObject schemeDyn){
        mpRuleSetVO.setMpmode(1);
        mpRuleSetVO.setErdealrule(1);
        //先拿出周期配置行生成所有行, 如果一行都没有,则根据周期类型统计出规则行
        DynamicObjectCollection periodconfentity = schemeDyn.getDynamicObjectCollection("periodconfentity");
        // An empty period configuration is replaced by a new one-row collection whose pcycletype
        // is the scheme's cycletype, so a scheme without period rows still yields tags. The
        // scheme's own collection is not changed.
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", schemeDyn.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        buildEntryVO(entryentities, periodconfentity);
    }


    public static void buildMpRuleFromScheme(MpRuleSetVO mpRuleSetVO,List<MpRuleSetEntryVO> entryentities,AbstractFormDataModel schemeDyn){
        mpRuleSetVO.setMpmode(1);
        mpRuleSetVO.setErdealrule(1);
        //先拿出周期配置行生成所有行, 如果一行都没有,则根据周期类型统计出规则行
        DynamicObjectCollection periodconfentity = schemeDyn.getEntityEntity("periodconfentity");
        // The steps are the same as in the DynamicObject overload, but entries and cycletype are
        // read through the form model.
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", schemeDyn.getValue("cycletype"));
            periodconfentity.add(periodconf);
        }
        buildEntryVO(entryentities, periodconfentity);
    }


    public static void buildEntryVO(List<MpRuleSetEntryVO> entryentities, DynamicObjectCollection periodconfentity) {
        List<String> existCycle = new ArrayList<>(10);
        for (DynamicObject entryentity : periodconfentity) {
            String tag = entryentity.getString(PCYCLETYPE_NUMBER);
            String timeTag = TAG_MAP.get(tag);
            if (StringUtils.isEmpty(timeTag)) {
                continue;
            }
            // Two rows with the same cycle type add the same tags twice; the set below removes the
            // duplicates.
            existCycle.addAll(TIME_TAG_ALL.stream().filter(v -> v.contains(timeTag)).collect(Collectors.toList()));
        }
        //按 TIME_TAG_ALL 的顺序保留已存在的周期标签
        Set<String> set2 = new HashSet<>(existCycle);
        List<String> intersection = new ArrayList<>();
        for (String timeTag : TIME_TAG_ALL) {
            if (set2.contains(timeTag))
                intersection.add(timeTag);
        }
        // For example, rows numbered 1020_S and 1030_S give H and Q, which collect H1, H2 and Q1
        // to Q4. Ordering by TIME_TAG_ALL yields Q1, Q2, H1, Q3, Q4, H2, and one VO with only its
        // timetag set is appended for each.
        for (String timeTag : intersection) {
            MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
            vo.setTimetag(timeTag);
            entryentities.add(vo);
        }
    }
}
