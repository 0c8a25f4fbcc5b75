/*
 * Backs the edit form for one indicator group that a parent form opens for a row of its
 * indicatorgroupentry, with a child page (epa_mpruleset_inh) embedded in the "rule" container for
 * editing the group's summary rule. On bind it records the row and group name in the parent's page
 * cache and opens the child page. The child is seeded with the group's own rule, else the
 * activity's rule, else only a scheme id. On save it may first ask the user to confirm a change to
 * ismpruleset. It then builds an MpRuleSetVO from the child page, checks the weights, saves the
 * rule and stores its key in mprule. After the save it writes the group id back to the parent row,
 * updates the evaluation objects in the group and starts a batch recalculation; the ISMODIFY,
 * ORIGINVALUE and ISMODIFYCONFIRM page-cache entries link these steps.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;

public class PerformSummarygroupEditPlugin extends HRDataBaseEdit implements RowClickEventListener {

    private static final Log LOG = LogFactory.getLog(PerformSummarygroupEditPlugin.class);

    /**
     * Child-page field keys whose values, stored as numeric strings, become the VO's mpmode and
     * erdealrule.
     */
    private static final String WEIGHTSET = "weightset";
    private static final String ER_DEALRULE = "erdealrule";
    /**
     * Each tag, lower-cased, is a checkbox key on the embedded rule page and, with "weight"
     * appended, the key of its weight field.
     */
    private static final List<String> TIME_TAG_ALL = Arrays.asList("M1",
            "M2", "M3", "Q1", "M4", "M5", "M6", "Q2", "H1", "M7",
            "M8", "M9", "Q3", "M10", "M11", "M12", "Q4", "H2", "Y");
    private static final MpRuleEntityService MP_RULE_ENTITY_SERVICE =
            MpRuleEntityService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE
            = AssessSchemeApplicationService.getInstance();
    private static final PerfSumCalDomainService perfSumCalDomainService = PerfSumCalDomainService
            .getInstance();
    /**
     * LASTMODIFYROW and LASTMODIFYGROUPNAME are written to the parent view's page cache; the other
     * keys are kept in this view's own cache.
     */
    public static final String LASTMODIFYROW = "lastmodifyrow";
    public static final String ISMODIFY = "ismodify";
    public static final String ORIGINVALUE = "originvalue";
    public static final String ISMODIFYCONFIRM = "ismodifyconfirm";
    public static final String TRUE = "true";
    public static final String SAVE = "save";
    public static final String MODIFYCONFIRM = "modifyconfirm";
    public static final String LASTMODIFYGROUPNAME = "lastmodifygroupname";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // currentRow is the parent's indicatorgroupentry row index; casting a missing parameter to
        // int throws on unboxing.
        int row = (int) getView().getFormShowParameter().getCustomParam("currentRow");
        getView().getParentView().getPageCache().put(LASTMODIFYROW,String.valueOf(row));
        getView().getParentView().getPageCache().put(LASTMODIFYGROUPNAME,
                ((OrmLocaleValue) getView().getModel().getValue("name")).getLocaleValue());
        showRulePage();
        String ismodify = (String) getView().getFormShowParameter().getCustomParam(ISMODIFY);
        // ORIGINVALUE is only cached when the parent passes ismodify "true"; without it
        // beforeDoOperation goes straight to setRule and never prompts.
        if(TRUE.equals(ismodify)){
            getView().getPageCache().put(ISMODIFY,TRUE);
            getView().getPageCache().put(ORIGINVALUE,
                    String.valueOf(getModel().getValue("ismpruleset")));
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.VIEW == status){
            this.getView().setVisible(Boolean.FALSE,"btnsave1");
        }

    }

    /**
     * 操作前置事件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if (SAVE.equals(source.getOperateKey())) {
            // 缓存分组修改时，输入框中的名称
            getView().getParentView().getPageCache().put(LASTMODIFYGROUPNAME,
                    ((OrmLocaleValue) getView().getModel().getValue("name")).getLocaleValue());
            // The activity id comes only from the show parameter, so it is copied onto the model
            // before the save writes the record.
            Long activity = (Long) getView().getFormShowParameter().getCustomParam("activity");
            getView().getModel().setValue("activity",activity);
            IPageCache pageCache = this.getView().getPageCache();
            if(TRUE.equals(pageCache.get(ISMODIFY))) {
                Boolean currValue =
                        (Boolean) getView().getModel().getValue("ismpruleset");
                boolean originvalue = Boolean.parseBoolean(pageCache.get(ORIGINVALUE));
                // Saves without prompting when ismpruleset still equals the value cached when the
                // form opened or last saved, or when the user has already confirmed the change.
                // Otherwise it asks first and cancels this save.
                if((originvalue ^ currValue) == false || TRUE.equals(pageCache.get(ISMODIFYCONFIRM))){ // 无需提示
                    setRule(args,pageCache);
                }else { // 需要弹框提醒
                    // A cached "true" against a current false means the rule was switched off, so
                    // the "closed" message is shown; the reverse case shows the "opened" message.
                    if(originvalue){
                        getView().showConfirm(ResManager.loadKDString("该分组的汇总规则已关闭，将按照考核活动配置的规则计算评估结果。请确认是否保存当前操作。",
                                "PerformSummarygroupEditPlugin_0","opmc-pbs-formplugin",new Object[0]),
                                MessageBoxOptions.OKCancel,new ConfirmCallBackListener(MODIFYCONFIRM,this));
                    }else {
                        getView().showConfirm(ResManager.loadKDString("该分组的汇总规则已开启，将按照分组配置的规则计算评估结果。请确认是否保存当前操作。",
                                "PerformSummarygroupEditPlugin_1","opmc-pbs-formplugin",new Object[0]),
                                MessageBoxOptions.OKCancel,new ConfirmCallBackListener(MODIFYCONFIRM,this));
                    }
                    // This save is cancelled; confirmCallBack sets ISMODIFYCONFIRM and invokes
                    // save again, and on that second pass the check above lets it through.
                    args.setCancel(true);
                }
            }else {
                setRule(args, pageCache);
            }
        }
    }

    /**
     * When the rule is off, mprule is cleared and no rule is built. Otherwise the child page is
     * found by the pageid cached in showRulePage, converted and validated, and saved with
     * saveByVo; the new record's key goes into mprule. Both paths end by caching the current
     * ismpruleset and resetting ISMODIFYCONFIRM, so a later toggle prompts again. The reset also
     * runs when the weight check cancels the save.
     */
    private void setRule(BeforeDoOperationEventArgs args, IPageCache pageCache){
        if (!(Boolean) getView().getModel().getValue("ismpruleset")) {
            this.getView().getModel().setValue("mprule",null);
            getView().getPageCache().put(ORIGINVALUE,String.valueOf(
                    this.getModel().getValue("ismpruleset")));
            getView().getPageCache().put(ISMODIFYCONFIRM, "false");
            return;
        }
        String pageid = pageCache.get("pageid");
        IFormView childview = this.getView().getView(pageid);
        MpRuleSetVO ruleSetVO = this.getRuleSetVO(childview);
        if (this.valideVOWeight(ruleSetVO)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("权重之和须=100",
                            "PerformSummarygroupEditPlugin_2",
                            "opmc-epa-formplugin",new Object[0]));
            args.setCancel(true);
        } else {
            DynamicObject dynamicObject = MP_RULE_ENTITY_SERVICE.saveByVo(ruleSetVO, 0L);
            Object pkValue = dynamicObject.getPkValue();
            this.getView().getModel().setValue("mprule", pkValue);
        }
        getView().getPageCache().put(ORIGINVALUE,String.valueOf(
                this.getModel().getValue("ismpruleset")));
        getView().getPageCache().put(ISMODIFYCONFIRM, "false");
    }

    /**
     * Returns true when the weights are invalid, which makes the caller cancel. Mode 1 skips the
     * check. Example: weights 30, 30 and 40 add to 100, compareTo gives 0, and the result is
     * false. BigDecimal.compareTo ignores scale, so 100.00 also passes.
     */
    private boolean valideVOWeight(MpRuleSetVO mpRuleSetVO) {
        boolean result = false;
        // 汇总模式为1时不校验权重
        if (mpRuleSetVO.getMpmode() == 1) {
            return result;
        }
        List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
        BigDecimal total = new BigDecimal("0");
        BigDecimal validWeight = new BigDecimal("100");
        for (MpRuleSetEntryVO vo : entryentities) {
            total = total.add(vo.getWeight());
        }
        return validWeight.compareTo(total) != 0;
    }
    /**
     * Rule转换MpRuleSetVO
     */
    private MpRuleSetVO getRuleSetVO(IFormView childview) {
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
        // Both child values are parsed with Integer.parseInt, so a null or non-numeric value
        // throws here.
        mpRuleSetVO.setMpmode(Integer.parseInt((String) childview.getModel()
                .getValue(WEIGHTSET)));
        mpRuleSetVO.setErdealrule(Integer.parseInt((String) childview.getModel()
                .getValue(ER_DEALRULE)));
        // In mode 2 one entry is added for each ticked time tag, in TIME_TAG_ALL order. Its weight
        // is copied only when the weight field is non-null. Other modes take their entries from
        // the scheme's period configuration.
        if (mpRuleSetVO.getMpmode() == 2) {
            for (String tag : TIME_TAG_ALL) {
                MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
                if ((Boolean) childview.getModel().getValue(tag.toLowerCase(Locale.ROOT))) {
                    vo.setTimetag(tag.toUpperCase(Locale.ROOT));
                    // The tags in TIME_TAG_ALL are already upper-case, so this call and the one
                    // above store the same value.
                    vo.setTimetag(tag);
                    entryentities.add(vo);
                    if (childview.getModel().getValue(
                            tag.toLowerCase(Locale.ROOT) + "weight") != null) {
                        vo.setWeight((BigDecimal) childview.getModel().getValue(
                                tag.toLowerCase(Locale.ROOT) + "weight"));
                    }
                }
            }
        } else {
            // Passes the period configuration rows (at least one, see getPeriodDynamicObjects)
            // that MpRuleUtils.buildEntryVO uses to fill the entry list.
            MpRuleUtils.buildEntryVO(entryentities, getPeriodDynamicObjects());
        }
        mpRuleSetVO.setEntryentities(entryentities);
        return mpRuleSetVO;
    }

    /**
     * Loads the activity's scheme and returns its periodconfentity rows. If there are none, it
     * returns a single empty entry whose pcycletype is the scheme's cycletype. query[0] assumes
     * the activity id matches a record.
     */
    private DynamicObjectCollection getPeriodDynamicObjects() {
        Long activity = (Long) getView().getFormShowParameter().getCustomParam("activity");
        HRBaseServiceHelper activityService = new HRBaseServiceHelper("epa_activity");
        DynamicObject[] query = activityService.query("scheme.id,executescheme,mprule",
                new QFilter[]{new QFilter("id", "=", activity)});
        Long schemeId = query[0].getLong("scheme.id");
        DynamicObject schemeDyn =  ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("mprule,mprule.entryentity,"+
                "cycletype,cycletype.number,periodconfentity,"+
                "periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        DynamicObjectCollection periodconfentity = new DynamicObjectCollection();
        periodconfentity = schemeDyn.getDynamicObjectCollection("periodconfentity");
        if(periodconfentity.size() == 0){
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject(
                    "periodconfentity");
            periodconf.set("pcycletype", schemeDyn.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        return periodconfentity;
    }

    /**
     * 在操作之后
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        if (SAVE.equals(source.getOperateKey())) {
            IFormView parentView = getView().getParentView();
            // Marks the parent as confirmed; propertyChanged sets isconfirm back to false when the
            // name is edited.
            parentView.getModel().setValue("isconfirm",true);
            int row = (int) getView().getFormShowParameter().getCustomParam("currentRow");
            DynamicObject entryRowEntity = parentView.getModel().getEntryRowEntity("indicatorgroupentry", row);
            // The id is written both as the reference and as its _id column so the parent row
            // holds the saved group.
            entryRowEntity.set("indicatorgroup", getView().getModel().getValue("id"));
            entryRowEntity.set("indicatorgroup_id", getView().getModel().getValue("id"));
            parentView.updateView("indicatorgroupentry");
            // The parent's model changes are made during this form's request, so they are sent to
            // the parent view explicitly.
            getView().sendFormAction(parentView);
            Long pkid = (Long) getView().getModel().getValue("id");
            // A group without a saved id has no evaluation objects to update or recalculate.
            if(pkid == null || 0 == pkid) return;
            // 更新分组下的评估对象
            DynamicObject[] objs = updateEvalObj(pkid);
            // 获取评估对象id集合
            List<Long> ids = Stream.of(objs).map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
            CalPerfsumData(ids);
        }
    }

    /**
     * 更新评估对象上的汇总方案，对应汇总规则已关闭时，则删除评估对象上的汇总方案
     * @param pkid：分组id
     */
    private DynamicObject[] updateEvalObj(Long pkid) {
        // Loads every epa_actevalobj whose mpgroup is this group. With the rule enabled, each one
        // gets the group's mprule key, ismprmodify true and mprsource "3". With the rule disabled,
        // ismprmodify is set to false and mprealrule to 0. All are saved in one call and returned
        // for recalculation.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
        QFilter qFilter = new QFilter("mpgroup", "=", pkid);
        DynamicObject[] objs = serviceHelper.query("id,mprealrule,ismprmodify,mprsource", new QFilter[]{qFilter});
        // 是否启用汇总规则
        Boolean currValue = (Boolean) getView().getModel().getValue("ismpruleset");
        for(DynamicObject obj : objs){
            // 更新评估对象汇总方案时，需将汇总来源改为分组
            if ((Boolean) getView().getModel().getValue("ismpruleset")) {
                // mprule holds the record saved by setRule before this operation ran.
                Long mpruleId = (Long) ((DynamicObject) getModel().getValue("mprule")).getPkValue();
                obj.set("mprealrule", mpruleId);
                obj.set("ismprmodify", true);
                obj.set("mprsource", "3");
            } else {
                obj.set("ismprmodify", false);
                obj.set("mprealrule", 0L);
            }
        }
        serviceHelper.save(objs);
        return objs;
    }

    /**
     * Failures are only logged, so a recalculation error never cancels or reports against a save
     * that has already completed.
     */
    private void CalPerfsumData(List<Long> ids) {
        try {
            perfSumCalDomainService.batchCalPerfSumData(ids, PerfSumTaskTypeEnum.GROUP_MODIFY);
        }catch (Exception exception){
            LOG.error("汇总计算错误：", exception);
        }
    }

    /**
     *修改名称时同步更新外部界面
     * @param event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // Only edits to name are mirrored. The new name is copied into the row's groupname, and
        // the parent is marked unconfirmed and needing a save.
        String name = event.getProperty().getName();
        if("name".equals(name)){
            int row = (int) getView().getFormShowParameter().getCustomParam("currentRow");
            IFormView parentView = getView().getParentView();
            parentView.getModel().setValue("isconfirm",false);
            parentView.getModel().setValue("issave",true);
            DynamicObject entryRowEntity = parentView.getModel().getEntryRowEntity("indicatorgroupentry",
                    row);
            entryRowEntity.set("groupname",getView().getModel().getValue("name"));
            parentView.updateView("indicatorgroupentry");
            getView().sendFormAction(parentView);
        }
    }

    /**
     * 展示汇总规则页面
     */
    private void showRulePage() {
        // The child page opens in this form's status, so viewing the group also opens the rule
        // page for viewing.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        FormShowParameter showParameter = new FormShowParameter();
        setRuleInfo(showParameter);
        showParameter.setFormId("epa_mpruleset_inh");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("rule");
        showParameter.setStatus(status);
        String pageId = showParameter.getPageId();
        // The page id must be cached before the form is shown so that setRule can later look up
        // the child view with getView(pageid).
        getView().getPageCache().put("pageid",pageId);
        getView().showForm(showParameter);
    }

    /**
     * Chooses what the rule page starts with. The group's own mprule comes first, then the
     * activity's mprule (reloaded by id), and each is passed as a JSON "tempvo" together with the
     * activity scheme id. Failing both, only a scheme id is passed.
     */
    private void setRuleInfo(FormShowParameter showParameter) {
        Long activity = (Long) getView().getFormShowParameter().getCustomParam("activity");
        HRBaseServiceHelper activityService = new HRBaseServiceHelper("epa_activity");
        DynamicObject[] query = activityService.query("scheme.id,executescheme,mprule",
                new QFilter[]{new QFilter("id", "=", activity)});
        Long schemeId = query[0].getLong("scheme.id");
        if(getView().getModel().getValue("mprule") != null){
            MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
            List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
            MpRuleUtils.buildVoByMpRule(getView().getModel()
                            .getDataEntity().getDynamicObject("mprule"), mpRuleSetVO, entryentities);
            mpRuleSetVO.setEntryentities(entryentities);
            showParameter.setCustomParam("tempvo", JSON.toJSONString(mpRuleSetVO));
            showParameter.setCustomParam("scheme",schemeId);
        }else if(query[0].getDynamicObject("mprule") != null){
            MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
            List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
            DynamicObject mpRuleDyn = MP_RULE_ENTITY_SERVICE.queryOne(
                            query[0].getDynamicObject("mprule").getLong("id"));
            MpRuleUtils.buildVoByMpRule(mpRuleDyn, mpRuleSetVO, entryentities);
            mpRuleSetVO.setEntryentities(entryentities);
            showParameter.setCustomParam("tempvo", JSON.toJSONString(mpRuleSetVO));
            showParameter.setCustomParam("scheme",schemeId);
        }else {
            // 否则传递方案id，找到方案对应的汇总规则
            long assessscopeid = query[0].getDynamicObject("executescheme").getLong("assessscope.id");
            HRBaseServiceHelper objectscopeService = new HRBaseServiceHelper("epa_objectscope");
            long schemeid = objectscopeService.queryOne(assessscopeid).getLong("scheme.id");
            showParameter.setCustomParam("scheme",schemeid);
        }
    }

    /**
     *弹出确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only MODIFYCONFIRM is handled. Cancelling leaves ISMODIFYCONFIRM unchanged, so the next
        // save prompts again.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case MODIFYCONFIRM:
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    getView().getPageCache().put(ISMODIFYCONFIRM,TRUE);
                    getView().invokeOperation(SAVE);
                }
                break;
            default:break;
        }
    }

}
