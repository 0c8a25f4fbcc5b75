/*
 * Edits a scheme's checkpoint rule set in a child form and hands the result back to the parent
 * form. afterBindData loads a rule set, either from a JSON "tempvo" parameter or from the scheme.
 * It writes that rule set into the model, then shows only the time-tag panels that the scheme's
 * period configuration allows. propertyChanged toggles the weight inputs and rebuilds the formula
 * through getRuleSetVO, which reads the current model state back into an MpRuleSetVO. On OK, click
 * builds the same VO, checks that the weights add up to 100 unless the mode is 1, and returns the
 * VO to the parent view before closing.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;

public class MpRuleSetEditPlugin extends HRDataBaseEdit {

    /**
     * Shared scheme service, used to query a scheme by id and to create an empty period
     * configuration row.
     */
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    /**
     * Supplies the hover tip text that setTips shows for each tip control.
     */
    private final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();
    private static final String DEAL_RULE = "erdealrule";
    private static final String WEIGHTSET = "weightset";
    private static final String MP_FORMULA = "mpformula";
    private static final String PCYCLETYPE_NUMBER = "pcycletype.number";
    /**
     * Keys of the three controls that initTips gives hover tips to.
     */
    private static final String RADIO_1 = "textfield";
    private static final String RADIO_2 = "textfield1";
    private static final String RADIO_3 = "textfield2";

    /**
     * Properties that are not time-tag checkboxes; propertyChanged treats any other property whose
     * name lacks "weight" as a checkbox toggle.
     */
    private static final List<String> RADIOS = Arrays.asList("dealrule", WEIGHTSET, MP_FORMULA, "erdealrule");

    public static final String BTNOK = "btnok";
    private static final String ER_DEALRULE = "erdealrule";
    /**
     * Maps a period row's pcycletype.number to the letter that afterBindData uses as a substring
     * filter over TIME_TAG_ALL; a key mapped to "Q" selects Q1, Q2, Q3 and Q4.
     */
    private final Map<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder().put("1010_S", "Y").put("1020_S", "H").put("1030_S", "Q").put("1040_S", "M").build();
    /**
     * Every checkpoint time tag. Its lowercase form is the checkbox key, and it also builds the
     * keys "<tag>weight", "<tag>flexpanelap" and "labelap<tag>"; getRuleSetVO emits entries in
     * this order.
     */
    private static final List<String> TIME_TAG_ALL = Arrays
            .asList("M1", "M2", "M3", "Q1", "M4", "M5", "M6", "Q2", "H1", "M7", "M8", "M9", "Q3", "M10", "M11", "M12", "Q4", "H2",
                    "Y");


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() never fires for the OK button.
        this.<Control>addClickListeners(BTNOK);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        switch (name) {
            case WEIGHTSET:
                // The weight mode arrives as a string; only "2" shows the per-tag weight panel,
                // and a non-numeric value makes parseInt throw.
                boolean visible = Integer.parseInt((String) getModel().getValue(WEIGHTSET)) == 2;
                getView().setVisible(visible, "flexpanelap3");
                refleshFurmula(); //重新计算公式
                this.getView().updateView("flexpanelap3");
                break;

            default:
                break;
        }
        // 处理其它
        if (!RADIOS.contains(name) && !name.contains("weight")) {
            boolean visible = (boolean) this.getModel().getValue(name);
            //将输入框显示， 并设置为0
            String key = name + "weight";
            // The weight resets to 0 on both check and uncheck, so a re-checked tag starts empty
            // instead of keeping its earlier value.
            this.getModel().setValue(key, 0);
            getView().setVisible(visible, key);
            getView().setVisible(visible, "labelap" + name);
            refleshFurmula(); //重新计算公式
            this.getView().updateView(key);
        }
        // 权重值如果更改的话需要判断和是否为100，在保存的时候单独处理

        if (name.contains("weight")) {
            refleshFurmula(); //重新计算公式

        }


    }

    /**
     * 重新故计算公式
     */
    private void refleshFurmula() {
        // Builds a VO from the current model values so that the formula shown always reflects the
        // latest checkbox, weight and mode choices.
        MpRuleSetVO ppRuleSetVO = getRuleSetVO();
        this.getModel().setValue(MP_FORMULA, ppRuleSetVO.getMpformula());
        this.getView().updateView(MP_FORMULA);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Prefers the rule set passed in as "tempvo"; otherwise it comes from the scheme.
        MpRuleSetVO ppRuleSetVO = getMpRuleSetVOFromScheme();
        // 设置值
        this.getModel().setValue(WEIGHTSET, ppRuleSetVO.getMpmode());
        this.getModel().setValue(DEAL_RULE, ppRuleSetVO.getErdealrule());
        this.getModel().setValue(MP_FORMULA, ppRuleSetVO.getMpformula());
        this.getModel().setValue(ER_DEALRULE, ppRuleSetVO.getErdealrule());
        // Reads back the mode that was just set from getMpmode, so the weight panel matches the
        // loaded rule set.
        boolean visible = Integer.parseInt((String) getModel().getValue(WEIGHTSET)) == 2;
        getView().setVisible(visible, "flexpanelap3");
        List<MpRuleSetEntryVO> entryentities = ppRuleSetVO.getEntryentities();


        List<String> showTags = new ArrayList<>(10);
        List<String> visibleshowTags = new ArrayList<>(10);
// 将方案已经存在的检核点打开
        for (MpRuleSetEntryVO vo : entryentities) {
            // Each saved entry ticks its tag's checkbox and restores its weight; tags are stored
            // uppercase but model keys are lowercase.
            getModel().setValue(vo.getTimetag().toLowerCase(Locale.ROOT), true);
            getModel().setValue(vo.getTimetag().toLowerCase(Locale.ROOT) + "weight", vo.getWeight());
            showTags.add(vo.getTimetag());

            visibleshowTags.add(vo.getTimetag());
        }
// 隐藏方案其它检核点
        //获取方案

        DynamicObjectCollection periodconfentity = getPeriodDynamicObjects();
        // For each period row, adds every tag that contains the mapped letter; a row mapped to "H"
        // adds H1 and H2, so their panels can be shown even though they are unticked.
        for (DynamicObject entryentity : periodconfentity) {
            String tag = entryentity.getString(PCYCLETYPE_NUMBER);
            String timeTag = TAG_MAP.get(tag);
            showTags.addAll(TIME_TAG_ALL.stream().filter(v -> v.contains(timeTag)).collect(Collectors.toList()));

        }


        // A tag's panel shows if it is saved or allowed by the period configuration, but its
        // weight field and label show only for saved tags.
        for (String timeTag : TIME_TAG_ALL) {
            getView().setVisible(showTags.contains(timeTag), timeTag.toLowerCase(Locale.ROOT) + "flexpanelap");
            getView().setVisible(visibleshowTags.contains(timeTag), timeTag.toLowerCase(Locale.ROOT) + "weight");
            getView().setVisible(visibleshowTags.contains(timeTag), "labelap" + timeTag.toLowerCase(Locale.ROOT));
        }
// 刷新
        this.getView().updateView(WEIGHTSET);
        this.getView().updateView(MP_FORMULA);
        this.getView().updateView(ER_DEALRULE);
        this.getView().updateView("flexpanelap3");
        // Tips are applied last, after all values and visibility are in place.
        this.initTips();

    }

    private void initTips() {
        this.setTips(RADIO_1);
        this.setTips(RADIO_2);
        this.setTips(RADIO_3);
    }

    private void setTips(String key) {
        DynamicObject draftAssessActivity = this.getModel().getDataEntity();
        // The tip is looked up for this form id and control key against the current data entity;
        // blank content leaves the control unchanged.
        String tipContent = this.service.getTips("epa_mpruleset", key, draftAssessActivity);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            tips.setTriggerType("hover");
            tips.setPlace("right");
            props.put("tips", tips);
            // Updates the control's metadata in the view so that the tip appears on hover to the
            // right.
            getView().updateControlMetadata(key, props);
        }
    }

    /**
     * 获取方案的周期配置分录
     *
     * @return
     */
    private DynamicObjectCollection getPeriodDynamicObjects() {
        // Defaults to 0 when the "scheme" parameter is missing or not a Long.
        Long schemeId = 0L;
        if (this.getView().getFormShowParameter().getCustomParam("scheme") instanceof Long) {
            schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("scheme");
        }
        DynamicObject schemeDyn = null;
        DynamicObjectCollection periodconfentity = new DynamicObjectCollection();
        // When opened from the scheme form, it uses the parent's in-memory period rows, which may
        // not be saved yet; otherwise it loads the scheme by id.
        if ("epa_scheme".equals(this.getView().getParentView().getModel().getDataEntityType().getName())) {
            schemeDyn = this.getView().getParentView().getModel().getDataEntity();
            periodconfentity = this.getView().getParentView().getModel().getEntryEntity("periodconfentity");

        } else {
            schemeDyn = getSchemeDyn(schemeId);

            periodconfentity = schemeDyn.getDynamicObjectCollection("periodconfentity");
        }
        // With no period rows, it builds one row from the scheme's own cycle type, so at least
        // that cycle's tags stay available.
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", schemeDyn.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        return periodconfentity;


    }

    /**
     * 进行判断 是否有已经保存数据
     *
     * @return
     */
    private MpRuleSetVO getMpRuleSetVOFromScheme() {
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
        // 如果存在已经存储的情况
        if (!StringUtils.isEmpty((CharSequence) this.getView().getFormShowParameter().getCustomParam("tempvo"))) {
            mpRuleSetVO = (MpRuleSetVO) SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("tempvo"), MpRuleSetVO.class);

        } else {
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("scheme");
            DynamicObject schemeDyn = null;
            // An id of 0 means the scheme has no saved id, so the scheme can only come from the
            // parent scheme form.
            if (schemeId == 0) {
                if ("epa_scheme".equals(this.getView().getParentView().getModel().getDataEntityType().getName())) {
                    schemeDyn = this.getView().getParentView().getModel().getDataEntity();
                }

            } else {
                schemeDyn = getSchemeDyn(schemeId);

            }

            if (schemeDyn != null) {
                // Without a linked mprule, the rule set is derived from the scheme's fields;
                // otherwise it is copied from the saved rule and its entries.
                if (schemeDyn.getDynamicObject("mprule") == null) {


                    MpRuleUtils.buildMpRuleFromScheme(mpRuleSetVO, entryentities, schemeDyn);

                } else {
                    MpRuleUtils.buildVoByMpRule(schemeDyn.getDynamicObject("mprule"), mpRuleSetVO, entryentities);

                }
                // The entry list is attached only when a scheme was found; otherwise the VO is
                // returned as newly constructed.
                mpRuleSetVO.setEntryentities(entryentities);
            }
        }
        return mpRuleSetVO;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Keys are compared ignoring case, and only the OK button triggers the return.
        if (HRStringUtils.equalsIgnoreCase(BTNOK, source.getKey())) {
            // 组织返回参数
            buildReturnVO();
        }

    }

    /**
     * 建立 检核点规则
     */
    private void buildReturnVO() {
        // 获取页面的值封装到实体中
        MpRuleSetVO mpRuleSetVO = getRuleSetVO();
        // 权重之和须为100
        if (valideVOWeight(mpRuleSetVO)) {
            // A true result from valideVOWeight means the sum differs from 100, so the form stays
            // open.
            this.getView().showErrorNotification(ResManager.loadKDString("权重之和须=100", "MpRuleSetEditPlugin_0", "opmc-epa-formplugin"));
            return;
        }
        // The parent receives the VO as built from the form, and the form closes only after it is
        // returned.
        this.getView().returnDataToParent(mpRuleSetVO);
        this.getView().close();
    }

    private boolean valideVOWeight(MpRuleSetVO mpRuleSetVO) {
        boolean result = false;
// 按期权重模式不做校验
        if (mpRuleSetVO.getMpmode() == 1) {
            return result;
        }
        // 权重模式判断
        List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
        BigDecimal total = new BigDecimal("0");
        BigDecimal validWeight = new BigDecimal("100");

        for (MpRuleSetEntryVO vo : entryentities) {
            total = total.add(vo.getWeight());
        }
        // compareTo ignores scale, so 40 + 60.00 counts as equal to 100; 40 + 50 returns true and
        // blocks the save.
        return validWeight.compareTo(total) != 0;

    }

    /**
     * 计算封装
     *
     * @return
     */
    private MpRuleSetVO getRuleSetVO() {
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
        // Both values come from the model as strings and are parsed into the VO's integer fields.
        mpRuleSetVO.setMpmode(Integer.parseInt((String) this.getModel().getValue(WEIGHTSET)));
        mpRuleSetVO.setErdealrule(Integer.parseInt((String) this.getModel().getValue(ER_DEALRULE)));

        // In mode 2, entries come from the ticked checkboxes in TIME_TAG_ALL order, carrying
        // weights when present; other modes derive entries from the period configuration and read
        // no form weights.
        if (mpRuleSetVO.getMpmode() == 2) {
            for (String tag : TIME_TAG_ALL) {

                MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
                if ((boolean) this.getModel().getValue(tag.toLowerCase(Locale.ROOT))) {

                    vo.setTimetag(tag.toUpperCase(Locale.ROOT));
                    vo.setTimetag(tag);
                    entryentities.add(vo);
                    // A weight is copied only when the model holds one; otherwise the entry keeps
                    // whatever default MpRuleSetEntryVO has.
                    if (this.getModel().getValue(tag.toLowerCase(Locale.ROOT) + "weight") != null) {
                        vo.setWeight((BigDecimal) this.getModel().getValue(tag.toLowerCase(Locale.ROOT) + "weight"));
                    }
                }
            }
        } else {
            //获取方案
            MpRuleUtils.buildEntryVO(entryentities, getPeriodDynamicObjects());

        }
        mpRuleSetVO.setEntryentities(entryentities);
        return mpRuleSetVO;
    }


    /***
     * 获取 方案实体
     * @param schemeId
     * @return
     */
    private DynamicObject getSchemeDyn(Long schemeId) {
        // Loads only the fields this plugin reads: the linked rule and its entries, the cycle
        // type, and the period rows with their cycle types.
        return ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("mprule,mprule.entryentity,cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name",
                schemeId);
    }

}
