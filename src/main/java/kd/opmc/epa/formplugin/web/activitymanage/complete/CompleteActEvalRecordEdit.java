/*
 * Builds a read-only detail page for one evaluated object in an assessment activity, drawing on
 * the object's own record, its assessment form and the activity's workflow. The afterBindData
 * method drives the page. It closes the page for objects that finished by manual input or never
 * joined the evaluation flow. Otherwise it caches a few assessment-form values and then fills, in
 * order, the activity labels, the person card, one embedded result form per area, the sum-area
 * block, the score-limit tip and the modification-record tab. The afterDoOperation and tabSelected
 * methods read those cached values later, so they only work after afterBindData has run for the
 * same page. Tab contents are embedded child forms that are loaded when a tab is selected.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * Listens to its own tab control through registerListener, so selecting a tab opens that tab's
 * child form inside the tab page.
 */
public class CompleteActEvalRecordEdit extends HRDataBaseEdit implements TabSelectListener {

    /**
     * Shared service singletons used for every query on this page; they hold no per-page state.
     */
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
    private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    /**
     * Field keys on the activity record that showSopLopField reads to decide which top-score
     * values to show.
     */
    private static final String IS_GENEXTMPSOP = "isgenextmpsop";
    private static final String MPSOPCATEGORY = "mpsopcategory";
    private static final String MPGENWAY = "mpgenway";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the "evaldetailview" operation is handled here; every other operation key falls
        // through to the superclass behaviour.
        if(HRStringUtils.equals(operateKey, "evaldetailview")) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_sumarearecord_dv");
            // The id comes from the page cache as text, written by afterBindData with
            // String.valueOf, so this parse depends on afterBindData having stored it first.
            String assessformId = this.getPageCache().get("assessform.id");
            showParameter.setCustomParam("assessformId", Long.parseLong(assessformId));
            // Opens the sum-area record page as a modal dialog, with rights checking turned off by
            // setHasRight(true).
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 未参与评估流程的对象无详情，提示后关闭
        String evalFinishType = (String) getModel().getValue("evalfinishtype");
        // Objects whose finish type is manual input or no participation have no evaluation
        // records, so none of the loading below would have data to show.
        if(HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(), evalFinishType)
            || HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(), evalFinishType)) {
            // The tip goes to the parent view because this view is about to close; sendFormAction
            // pushes the parent's queued action so the tip is not lost with this page.
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("评估对象未参与评估流程，无评估详情记录",
                    "CompleteActEvalRecordEdit_0", "opmc-epa-formplugin"));
            this.getView().sendFormAction(this.getView().getParentView());
            getView().close();
            // Returning here skips all the data loading and leaves the page cache empty.
            return;
        }
        Long assessFormId = getModel().getDataEntity().getLong("activity.assessform.id");
        // These three values are cached as strings because tabSelected and afterDoOperation run in
        // later requests and pass them on without querying the assessment form again.
        getPageCache().put("assessform.id", String.valueOf(assessFormId));
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        getPageCache().put("numaccuracy",  assessformDy.getString("numaccuracy"));
        getPageCache().put("scaletype",  assessformDy.getString("scaletype"));

        // The execute scheme is used only for the assessment-scope label in setActivityInfo.
        DynamicObject executeScheme = APP_SERVICE.queryExecuteScheme(getModel().getDataEntity().
                getLong("activity.executescheme.id"));

        // 1、活动信息展示
        this.setActivityInfo(executeScheme, assessformDy);
        // 2、人员信息展示
        this.setPersonInfo();
        // 3、评估信息展示
        this.showEvaluationView(assessformDy);
        // 4、流程信息展示
        this.showProcessInfoView();
        // 5、超出上下限展示
        this.showAllowexceed(assessformDy);
        //6、修改记录tab隐藏
        this.showUpdateDetail();
        // 动态更新title
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}-考核完成详情页",
                "CompleteActEvalRecordEdit_1", "opmc-epa-formplugin", getModel().getDataEntity().getString("person.name"))));
    }

    /**
     * 无调整记录时隐藏修改记录页签
     */
    private void showUpdateDetail() {
        // Only the ids of score-adjustment records linked to this evaluated object are queried,
        // since the method only needs to know whether any exist.
        Long evalObjId = this.getModel().getDataEntity().getLong("id");
        QFilter qFilter = new QFilter("actevalobj", "=", evalObjId);
        DynamicObject[] objSetScoreRecords = OBJSET_SCORERECORD_ENTITY_SERVICE.query("id", new QFilter[]{qFilter});
        // A null result and an empty array are treated the same: either one hides the
        // modification-record tab page.
        if(null == objSetScoreRecords || objSetScoreRecords.length <= 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpageap1"});
        }
    }

    /**
     * 展示超上下限标题
     * @param assessformDy 方案
     */
    private void showAllowexceed(DynamicObject assessformDy) {
        boolean allowexceedupper = assessformDy.getBoolean("allowexceedupper");
        boolean allowexceedlower = assessformDy.getBoolean("allowexceedlower");
        // The limit panel is hidden unless at least one of the two allow-exceed flags is true.
        if(allowexceedupper != Boolean.TRUE && allowexceedlower != Boolean.TRUE) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"allowexceedap"});
        } else {
            // Both limits are read up front, but each one is formatted only when its flag is set;
            // stripTrailingZeros plus toPlainString shows 100.00 as "100" and avoids the exponent
            // notation 1E+2.
            BigDecimal maxScore = assessformDy.getBigDecimal("limitmaxscore");
            BigDecimal mincore = assessformDy.getBigDecimal("limitminscore");
            this.getView().setVisible(Boolean.TRUE, new String[]{"allowexceedap"});

            Tips tips = new Tips();
            // The hover tip has no title and no icon; only the text content is shown.
            tips.setTitle((LocaleString)null);
            tips.setTriggerType("hover");
            tips.setShowIcon(Boolean.FALSE);
            tips.setType("text");

            LocaleString content = null;
            // Reaching this else-block means at least one flag is true, so a false upper flag
            // implies a true lower flag and the tip shows only the lower limit, e.g. "评估表下限分：60".
            if(allowexceedupper == Boolean.FALSE) {
                String allowexceedlowerTips = ResManager.loadKDString("评估表下限分：%s",
                        "CompleteActEvalRecordEdit_3", "opmc-epa-formplugin",
                        mincore.stripTrailingZeros().toPlainString());
                content = new LocaleString(allowexceedlowerTips);
            } else {
                // The "\r\n" argument fills the second placeholder so that the lower-limit text,
                // when it is appended, starts on its own line.
                String allowexceedupperStr = ResManager.loadKDString("评估表上限分：%1$s%2$s",
                        "CompleteActEvalRecordEdit_2", "opmc-epa-formplugin", maxScore.stripTrailingZeros().toPlainString(), "\r\n");
                String allowexceedlowerStr = ResManager.loadKDString("评估表下限分：%s",
                        "CompleteActEvalRecordEdit_3", "opmc-epa-formplugin",
                        mincore.stripTrailingZeros().toPlainString());
                // With only the upper flag set, the tip ends after the upper limit, e.g. upper 120
                // gives "评估表上限分：120" followed by the line break.
                String allowexceedlowerTips = allowexceedlower == Boolean.TRUE ? allowexceedlowerStr : "";
                content = new LocaleString(allowexceedupperStr + allowexceedlowerTips);
            }

            tips.setContent(content);
            tips.setPlace("right");
            // The tip is attached to the label "allowexceedlab"; the panel "allowexceedap"
            // controls whether it is visible.
            Label allowexceedAP = (Label) this.getControl("allowexceedlab");
            allowexceedAP.addTips(tips);
        }
    }

    /**
     * 默认展示流程信息
     */
    private void showProcessInfoView() {
        // Selects the process-information tab page "tabpageap" as the active one.
        Tab tab = (Tab) this.getControl("tabap");
        tab.activeTab("tabpageap");
    }

    /**
     * 人员信息展示
     */
    private void setPersonInfo() {
        DynamicObject evalObj = this.getView().getModel().getDataEntity();
        Image headSculpture = (Image) this.getView().getControl("headsculpture");
        // The stored head-picture path is turned into a full image URL before it is set on the
        // image control.
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));
        this.setLabelText("name", evalObj.getString("person.name"));
        this.setLabelText("number", evalObj.getString("person.number"));
        String adminorgName = evalObj.getString("empposrel.adminorg.name");
        // Only a null organisation name hides the organisation row and its separator line; an
        // empty string still shows an empty label.
        if(adminorgName != null) {
            this.setLabelText("adminorg", adminorgName);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"adminorg", "adminorgline"});
        }
        String positonName = evalObj.getString("empposrel.position.name");
        // The position row follows the same rule: its label and its separator line are hidden
        // together when the name is null.
        if(positonName != null) {
            this.setLabelText("position", positonName);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"position", "positionline"});
        }
    }

    /**
     * 展示评估信息
     * @param assessformDy 方案
     */
    private void showEvaluationView(DynamicObject assessformDy) {
        // 1、展示区域评估信息
        this.showAreaEvaluationView(assessformDy);
        // 2、展示总和
        this.showSumAreaView(assessformDy);
    }

    /**
     * 活动信息展示
     * @param executeSchemeDy 实施方案
     * @param assessformDy 方案
     */
    private void setActivityInfo(DynamicObject executeSchemeDy, DynamicObject assessformDy) {
        // Activity name and period come from the bound record's activity, scope from the execute
        // scheme, and the score system and calculation method from the assessment form.
        DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject("activity");
        this.setLabelText("activitynamelab", activityDy.getString("name"));
        this.setLabelText("periodlab", activityDy.getString("period"));
        this.setLabelText("assessscopelab", executeSchemeDy.getString("assessscope.name"));
        this.setLabelText("scoresystemlab", assessformDy.getString("scoresystem.name"));
        // The stored calculation-method code is turned into display text through ScoreCalcWayEnum.
        this.setLabelText("scorecalcwaylab",
                ScoreCalcWayEnum.getScoreCalcWay(assessformDy.getString("scorecalcway")).getText());
    }
    /**
     * 展示区域评估信息
     * @param assessformDy 方案
     */
    private void showAreaEvaluationView(DynamicObject assessformDy) {
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentry");
        // Area entry rows are indexed by area-config id; Collectors.toMap throws
        // IllegalStateException if two rows share the same areaconf value.
        Map<Long, DynamicObject> areaInsMap = areaEntry.stream().collect(Collectors
                .toMap(areaIns1 -> areaIns1.getLong("areaconf"), Function.identity()));
        // 添加区域展示
        FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableap")
                .setDirection("column")
                .setAlignItems("stretch")
                .setJustifyContent("flex-start")
                .setWrap(false)
                .setGrow(0)
                .setShrink(0).build();

        DynamicObjectCollection areaConfEntry = assessformDy.getDynamicObjectCollection("areaconfentry");
        // Config rows are visited in assessment-form order, and the loop index, not a count of
        // shown areas, names each panel. If row 1 is skipped, the panels are "asstableap0" and
        // "asstableap2", so keys stay unique.
        for (int i = 0; i < areaConfEntry.size(); i++) {
            DynamicObject areaConf = areaConfEntry.get(i);
            DynamicObject areaReg = areaConf.getDynamicObject("areareg");
            Long areaRegId = areaReg.getLong("id");
            // The area registration id selects the enum value, which decides both how the area
            // instance is found and which result page shows it.
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);

            Long areaInstanceId;
            // 自定义区域
            if(areaRegEnum == AreaRegEnum.CUSTOM_AREA) {
                // Custom areas take the latest custom-area record for this object and config.
                // Without such a record the area is left out.
                DynamicObject customAreaEval = APP_SERVICE
                        .queryLastCustomAreaRecordByObj((Long) this.getModel().getDataEntity().getPkValue(),
                                areaConf.getLong("areaconf"));
                if(ObjectUtils.isEmpty(customAreaEval)) {
                    continue;
                }
                areaInstanceId = (Long)customAreaEval.getPkValue();
            } else {
                // Other areas take their instance id from the matching area entry row of this
                // object. They are left out when that instance has no indicators.
                DynamicObject areaIns = areaInsMap.get(areaConf.getLong("areaconf"));
                areaInstanceId = areaIns.getLong("areains");
                DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstanceId, areaRegEnum);
                // 无指标信息，不展示区域
                if (indicatorDys == null || indicatorDys.length == 0) {
                    continue;
                }
            }
            // 获取区域评估结果
            String assTableItem = "asstableap" + i;
            // Each shown area gets its own white, fixed-size panel, and that panel is the target
            // container for the area's result page.
            FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(assTableItem)
                    .setShrink(0)
                    .setGrow(0)
                    .setBackColor("#ffffff").build();
            assTableFlex.getItems().add(tableItemAp);
            String formId = areaRegEnum.getEvalResultPageId();
            BaseShowParameter showParameter = new BaseShowParameter();

            // The result page opens the area instance in view status inside the panel named
            // assTableItem. The close callback is keyed by the result form id.
            showParameter.setPkId(areaInstanceId);
            showParameter.setFormId(formId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(assTableItem);
            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
            // The area config id is passed so the result page knows which area configuration it
            // shows.
            showParameter.setCustomParam("confid", areaConf.getLong("areaconf"));
            // 冗余接入方案参数
            this.setAssessFormParamInfo(assessformDy, showParameter);
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        }
        // The container metadata is sent once, after every child panel has been added, so the
        // container includes the panels that the showForm calls above target.
        this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
    }

    /**
     * 给标签控件赋值
     * @param label 标签控件名称
     * @param text 赋的值
     */
    private void setLabelText(String label, String text) {
        // The key must name a Label control, because the cast has no check.
        Label activityNameLab = (Label) this.getControl(label);
        activityNameLab.setText(text);
    }

    /**
     * 展示区域总和评估结果
     * @param assessformDy 方案
     */
    private void showSumAreaView(DynamicObject assessformDy) {
        // The sum configuration decides whether the sum-area blocks appear at all. When
        // isshowinflow is false, both panels are hidden and no scores or records are loaded.
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
        this.getView().setVisible(isShowInFlow, new String[]{"sumareaflex", "topsumareaap"});
        if(!isShowInFlow) {
            return;
        }
        // All sum-area evaluation records of this evaluated object are loaded;
        // showSumAreaEvalRecordView keeps only the processed ones.
        DynamicObject[] sumAreaEvalRecords = APP_SERVICE.querySumAreaEvalRecord(
                this.getModel().getDataEntity().getLong("id"));

        this.showSopLopField(assessformDy);
        // 展示总和评估记录页签
        this.showSumAreaEvalRecordView(assessformDy, sumAreaEvalRecords, sumConf);

        String desc = sumConf.getString("description");
        if(HRStringUtils.isNotEmpty(desc)) {
            // The tip reaches the sum-area name label through a metadata update under the "tips"
            // key. Its title is the custom area name, and it appears only when the configuration
            // has a non-empty description.
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(sumConf.getString("areacustname")));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(desc));
            tips.setIconClassName("kdfont kdfont-gengduo2");
            tips.setPlace("right");
            props.put("tips", tips);
            this.getView().updateControlMetadata("sumareanamelab", props);
        }
    }

    /**
     * 展示区域总和SOP LOP信息
     * @param ruleDy 方案
     */
    private void showSopLopField(DynamicObject ruleDy) {
        // The activity record supplies the flags for an external generated SOP; the activity's
        // performance workflow supplies which node tabs are shown.
        Long activityId = getModel().getDataEntity().getLong("activity.id");
        DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        boolean isgenextmpsop = activity.getBoolean(IS_GENEXTMPSOP);
        String mpsopcategory = activity.getString(MPSOPCATEGORY);
        long flowId = getModel().getDataEntity().getLong("activity.perfworkflow.id");
        DynamicObject perfWorkflow = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowById(flowId);
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        boolean haveSum = false;
        boolean haveTarget = false;
        boolean haveEval = false;
        // Each workflow node row is matched against three known node ids and keeps its isshow
        // flag. If a node id appears more than once, the last row wins.
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if (NodeTabMapEnum.PERF_SUM.getNodeId().longValue() == node) {
                haveSum = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().longValue() == node) {
                haveTarget = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.EVAL_PROCESS.getNodeId().longValue() == node) {
                haveEval = dy.getBoolean("isshow");
            }
        }
        // The performance-level combo items of the assessment form are later used to turn the
        // stored LOP code into its caption.
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule((Long) ruleDy.getPkValue());
        int numAccuracy = ruleDy.getInt("numaccuracy");
        // Both scores are rounded with the form's precision and the rounding-mode code from
        // ScalaTypeEnum. With numaccuracy 2, a stored 87.456 becomes 87.46 under half-up rounding
        // or 87.45 under down rounding.
        int roundingMode = ScalaTypeEnum.get(ruleDy.getString("scaletype")).getType();
        BigDecimal sop = getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOP.getCode()).setScale(numAccuracy, roundingMode);
        String lop = getModel().getDataEntity().getString(AssessScoreAbbrEnum.LOP.getCode());
        ComboItem comboItem = perfLevelItems.stream()
                .filter(item -> HRStringUtils.equals(lop, item.getValue())).findAny().orElse(null);
        // An unmatched LOP code, or a null one, gives an empty caption instead of failing.
        String lopStr = comboItem == null ? "" : comboItem.getCaption().getLocaleValue();
        BigDecimal fsop = getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.FSOP.getCode()).setScale(numAccuracy, roundingMode);
        String flop = getModel().getDataEntity().getString(AssessScoreAbbrEnum.FLOP.getCode());
        long flopLevel = getModel().getDataEntity().getLong("floplevel.id");
        // The final level text is not a combo caption; the service maps it from the FLOP level id
        // and the FLOP value.
        String flopResult = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getMappingResultByMplop(flopLevel, flop);
        // Only an activity with an external generated SOP and category "Y" can show the separate
        // year block. Every other activity shows final values at the top and hides "yearflex".
        if(isgenextmpsop && "Y".equals(mpsopcategory)) {
            // When the sum node and either the evaluation or the target node are shown, mpgenway
            // picks the top values: "1" uses SOP and its caption, "2" uses final SOP and the
            // mapped level. Any other value leaves the top labels unset.
            if(haveSum && (haveEval || haveTarget)) {
                // 左侧年度得分页签
                String mpgenway = activity.getString(MPGENWAY);
                if("1".equals(mpgenway)) {
                    this.setLabelText("topsoplabel", String.valueOf(sop));
                    this.setLabelText("toploplabel", lopStr);
                    // The separator line next to the grade is shown only when the grade text is
                    // not blank, so an empty grade does not leave a dangling separator.
                    this.getView().setVisible(StringUtils.isNotBlank(lopStr), new String[]{"oseline"});
                } else if("2".equals(mpgenway)) {
                    this.setLabelText("topsoplabel", String.valueOf(fsop));
                    this.setLabelText("toploplabel", flopResult);
                    this.getView().setVisible(StringUtils.isNotBlank(flopResult), new String[]{"oseline"});
                }
                // The year block always shows the final SOP and the mapped final level, whatever
                // mpgenway is.
                this.setLabelText("yearscore", String.valueOf(fsop));
                this.setLabelText("yeargrade", flopResult);
                this.getView().setVisible(StringUtils.isNotBlank(flopResult), new String[]{"oselineyear"});
            } else if(!haveSum && haveEval) {
                this.setLabelText("topsoplabel", String.valueOf(fsop));
                this.setLabelText("toploplabel", flopResult);
                this.getView().setVisible(Boolean.FALSE, new String[]{"yearflex"});
            }
        } else {
            this.setLabelText("topsoplabel", String.valueOf(fsop));
            this.setLabelText("toploplabel", flopResult);
            this.getView().setVisible(StringUtils.isNotBlank(flopResult), new String[]{"oseline"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"yearflex"});
        }

        // 左侧区域总和页签
        this.setLabelText("bottomsoplabel", String.valueOf(sop));
        this.setLabelText("bottomloplabel", lopStr);

    }

    /**
     * 展示区域总和评估记录页签
     * @param ruleDy 方案
     * @param sumAreaEvalRecords 评估记录
     * @param sumConf 总和配置
     */
    private void showSumAreaEvalRecordView(DynamicObject ruleDy, DynamicObject[] sumAreaEvalRecords,
                                           DynamicObject sumConf) {
        // 只展示当前已完成的总和
        List<DynamicObject> recordList = Arrays.stream(sumAreaEvalRecords)
                .filter(record -> StringUtils.equals(record.getString("flowrutask.taskstatus"),
                        FlowRuTaskStatusEnum.PROCESSED.getCode()))
                .collect(Collectors.toList());
        // Card-entry rows are built from the processed records only. If none are built, the record
        // panels stay visible only when processed records exist, and the per-row setup below is
        // skipped.
        DynamicObjectCollection sumRecordEntry = EvalResultViewUtils.initRecordEntryData(getView(),
                ruleDy, recordList);

        if(ObjectUtils.isEmpty(sumRecordEntry)) {
            this.getView().setVisible(!ObjectUtils.isEmpty(recordList), new String[]{"recordopap", "sumarearecordap"});
            return;
        }

        CardEntry sumRecordCard = (CardEntry)this.getControl("sumrecordentry");
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        // Every node id starts mapped to TRUE. The merge function keeps the first value for
        // duplicates, so repeated nodes do not throw.
        Map<Long,Boolean> nodeIdMap = sumRecordEntry.stream()
                .collect(Collectors.toMap(filedInfo1 -> filedInfo1.getLong("flowrunode.id"),
                        filedInfo1 -> Boolean.TRUE,
                        (v1, v2) -> v1));
        for (int i = 0; i < sumRecordEntry.size(); i++) {
            Long nodeId = sumRecordEntry.get(i).getLong("flowrunode.id");
            // The first row of each node keeps its node header and switches the flag off, and
            // later rows of that node hide "nodeinfoap". For nodes A, A, B, rows 0 and 2 show
            // headers and row 1 does not.
            if(nodeIdMap.get(nodeId)) {
                // 节点只展示一次
                nodeIdMap.put(nodeId, Boolean.FALSE);
            } else {
                sumRecordCard.setChildVisible(false, i, "nodeinfoap");
            }
            // 第一条评估记录展示评估详情
            sumRecordCard.setChildVisible(i == 0, i, "evaldetaillab");
            // 隐藏字段，统一处理显示
            sumRecordCard.setChildVisible(false, i, "oseap", "oleap", "evalap", "iscrosslab");
            // 不展示的字段隐藏
            EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, "nodeweight");

        }
        // Each configured field is applied to every card row; its panel and label keys come from
        // the field number, so "ole" maps to "oleap" and "olelab".
        for (DynamicObject filedInfo:filedEntry) {
            DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            boolean isShow = filedInfo.getBoolean("isshow");
            int size = sumRecordEntry.size();
            for (int i = 0; i < size; i++) {
                // 是否流转节点
                boolean isCross = sumRecordEntry.get(i).getBoolean("flowrunode.iscrossnode");
                // Cross-node rows show only the cross label. They hide the evaluation info panels
                // for every field, so the field's own visibility is never set on those rows.
                if(isCross) {
                    sumRecordCard.setChildVisible(Boolean.FALSE, i, "evalinfoap");
                    sumRecordCard.setChildVisible(Boolean.FALSE, i, "cardentryflexpanelap8");
                    sumRecordCard.setChildVisible(Boolean.TRUE,i , "iscrosslab");
                } else {
                    //展示字段属性
                    sumRecordCard.setChildVisible(isShow && Boolean.TRUE,i, filedKey + "ap");

                    // 隐藏掉字段为空的组件
                    if(isShow && (HRStringUtils.equals(filedKey, "ole") || HRStringUtils.equals(filedKey, "eval"))) {
                        EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, filedKey);
                    }
                }
            }
            // 展示区域名称字段属性
            Label filedNameLab = (Label) this.getView().getControl(filedKey + "lab");
            String fieldCustName = filedInfo.getString("fieldcustname");
            // 优先使用自定义字段名
            String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
            filedNameLab.setText(fieldName + "：");
        }
    }

    /**
     * 评估方案相关参数
     * @param assessFormDy 评估方案信息
     * @param showParameter 评估结果页签展示参数
     */
    private void setAssessFormParamInfo(DynamicObject assessFormDy, BaseShowParameter showParameter) {
        // 方案id
        showParameter.setCustomParam("ruleid", assessFormDy.getLong("id"));
        // 计算方式
        showParameter.setCustomParam("scorecalcway", assessFormDy.getString("scorecalcway"));
        // 评估方式
        showParameter.setCustomParam("evalway", assessFormDy.getString("evalway"));
        //数值精度
        showParameter.setCustomParam("numaccuracy", assessFormDy.getString("numaccuracy"));
        //评分体系
        showParameter.setCustomParam("scoresystem", assessFormDy.getDynamicObject("scoresystem").getLong("id"));
        // Together with the values above, these settings give each embedded area result page the
        // assessment form's id, calculation and evaluation methods, precision, scoring system,
        // rounding mode and sum flags; the precision is passed as a string.
        showParameter.setCustomParam("scaletype", assessFormDy.getString("scaletype"));
        showParameter.setCustomParam("issupcalcsum", assessFormDy.getBoolean("issupcalcsum"));
        showParameter.setCustomParam("consistentwitharea", assessFormDy.getBoolean("consistentwitharea"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached to the tab control "tabap", which holds the process-information
        // tab and the modification-record tab.
        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // A tab page's child form is opened inside that page each time the tab is selected; keys
        // other than the two tab pages are ignored.
        if(HRStringUtils.equals("tabpageap", tabKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_evaluatingprocessnode");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("tabpageap");
            // The process-node form gets the primary key of this object's evaluation flow
            // instance, plus a flag marking that it was opened from the completion page.
            parameter.setCustomParam("FLOW_RU_ID", getModel().getDataEntity().getDynamicObject("evalflowins").getPkValue());
            parameter.setCustomParam("isFromComplete", Boolean.TRUE);
            parameter.setHasRight(true);
            getView().showForm(parameter);
        } else if(HRStringUtils.equals("tabpageap1", tabKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_complete_evalmodinfo");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("tabpageap1");
            // The modification-record form gets this object's id and the assessment form id,
            // precision and rounding mode that afterBindData cached as strings; if afterBindData
            // returned early, these cache lookups find nothing.
            parameter.setCustomParam("epa_actevalobj", getModel().getDataEntity().getLong("id"));
            parameter.setCustomParam("assessform.id", getPageCache().get("assessform.id"));
            parameter.setCustomParam("numaccuracy", getPageCache().get("numaccuracy"));
            parameter.setCustomParam("scaletype", getPageCache().get("scaletype"));
            parameter.setHasRight(true);
            getView().showForm(parameter);
        }
    }
}
