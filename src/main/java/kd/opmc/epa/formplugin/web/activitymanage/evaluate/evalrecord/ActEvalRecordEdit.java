/*
 * Builds the read-only evaluation record detail page for one evaluated object. After data binding
 * it does one of two things. If the finish type is handwork input or no participation, it closes
 * the page and shows a tip on the parent. Otherwise it fills the activity and person header
 * labels, caches rule settings in the page cache, embeds one read-only result form per rule area
 * in generated flex panels, and renders the summary area: SOP/LOP labels plus a card entry of
 * processed summary-node records. Selecting a tab loads the process-node form or the
 * score-modification form into it, and the latter reads the values cached in afterBindData.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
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
 * @Description 评估记录详情界面表单插件
 */
public class ActEvalRecordEdit extends HRDataBaseEdit implements TabSelectListener {
    /**
     * Logger used only by showSumAreaView to record the rule id, summary config id and the
     * isShowInFlow flag.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalRecordEdit.class);
    /**
     * Score record service used only by showUpdateDetail to decide whether the score-modification
     * tab stays visible.
     */
    private final static ObjsetScoreRecordDomainService
        OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();
    /**
     * Application service that supplies every other query here: execute scheme, rule, custom area
     * records, indicators, summary config, summary records and performance levels.
     */
    private final static ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();


    /**
     * Handles only the "evaldetailview" operation; every other operation gets just the base
     * behaviour.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals(operateKey, "evaldetailview")) {
            //查询执行方案数据实体
            DynamicObject executeScheme = APP_SERVICE.queryExecuteScheme(getModel().getDataEntity()
                .getLong("activity.executescheme.id"));
            // Opens the summary area record form as a modal, passing the rule id read from the
            // execute scheme bound to the activity.
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_sumarearecord_dv");
            showParameter.setCustomParam("assessformId",
                executeScheme.getLong("assessform.id"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        }
    }

    /**
     * Fills the whole page once the model is bound; the page cache entries written here are later
     * read by tabSelected.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String evalFinishType = (String) this.getModel().getValue("evalfinishtype");
        // For these two finish types the object never went through the evaluation flow. The tip
        // goes to the parent view, sendFormAction pushes the parent's pending actions, and the
        // page closes. The return skips all later rendering, so no service queries run.
        if (HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(), evalFinishType)
            || HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(), evalFinishType)) {
            this.getView().getParentView().showTipNotification(
                ResManager.loadKDString("评估对象未参与评估流程，无评估详情记录", "ActEvalRecordEdit_0", "opmc-epa-formplugin"));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
            return;
        }
        //查询评估规则表单id
        Long assessFormId = (Long) this.getModel().getDataEntity()
            .getLong("activity.assessform.id");
        // Cached as a string so the score-modification tab can pass it on without reloading the
        // entity; getLong yields a primitive, so the value is always numeric text.
        getPageCache().put("assessform.id", String.valueOf(assessFormId));
        //查询评估规则数据实体
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        // Precision and scale type are also cached for the score-modification tab, which takes
        // them as custom params.
        getPageCache().put("numaccuracy", assessformDy.getString("numaccuracy"));
        getPageCache().put("scaletype", assessformDy.getString("scaletype"));
        DynamicObject executeScheme = APP_SERVICE.queryExecuteScheme(getModel().getDataEntity()
            .getLong("activity.executescheme.id"));
        // Header labels are filled first, then the area and summary views, then tab state; each
        // step reads only the bound entity and the two loaded rule objects.
        setActivityInfo(executeScheme, assessformDy);
        setPersonInfo();
        //展示评估视图
        showEvaluationView(assessformDy);
        //展示评估流程视图
        showProcessInfoView();
        //隐藏超范围提示区域
        showAllowexceed(assessformDy);
        //无分数修正记录时隐藏修正记录页签
        showUpdateDetail();
        // The person name fills the {0} placeholder of the localized title.
        this.getView().setFormTitle(new LocaleString(
            ResManager.loadKDString("{0}-评估记录详情页", "ActEvalRecordEdit_1", "opmc-epa-formplugin",
                getModel().getDataEntity().getString("person.name"))));
    }

    /**
     * Queries only ids of score records for this object at the evaluation-process node; the
     * score-modification tab is hidden when there are none.
     */
    private void showUpdateDetail() {
        Long evalObjId = getModel().getDataEntity().getLong("id");
        QFilter qFilter = new QFilter("actevalobj", "=", evalObjId);
        QFilter nodeFilter = new QFilter("assessnode", "in",
            NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        DynamicObject[] objSetScoreRecords = OBJSET_SCORERECORD_ENTITY_SERVICE
            .query("id",  new QFilter[] {qFilter, nodeFilter});
        // A null array and an empty array are treated alike: both hide the tab.
        if (null == objSetScoreRecords || objSetScoreRecords.length <= 0) {
            getView().setVisible(Boolean.FALSE, new String[] {"tabpageap1"});
        }
    }

    /**
     * Hides the out-of-range hint region unconditionally, whatever the rule settings are.
     */
    private void showAllowexceed(DynamicObject assessformDy) {
        //取消此区域展示
        getView().setVisible(Boolean.FALSE, new String[] {"allowexceedap"});
    }

    /**
     * Makes the evaluation-process tab the active one when the page opens.
     */
    private void showProcessInfoView() {
        Tab tab = (Tab) this.getControl("tabap");
        tab.activeTab("tabpageap");
    }

    /**
     * Fills avatar, name and number; an organization or position name that reads as null hides
     * both its label and its separator line.
     */
    private void setPersonInfo() {
        //被评估人基础信息赋值
        DynamicObject evalObj = getView().getModel().getDataEntity();
        Image headSculpture = (Image) getView().getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));
        setLabelText("name", evalObj.getString("person.name"));
        setLabelText("number", evalObj.getString("person.number"));

        String adminorgName = evalObj.getString("empposrel.adminorg.name");
        // A null name means the object has no admin org reference, so the label and its separator
        // are hidden instead of showing blank text.
        if (adminorgName != null) {
            setLabelText("adminorg", adminorgName);
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"adminorg", "adminorgline"});
        }

        String positonName = evalObj.getString("empposrel.position.name");
        if (positonName != null) {
            setLabelText("position", positonName);
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"position", "positionline"});
        }
    }

    private void showEvaluationView(DynamicObject assessformDy) {
        //分区视图评估结果展示
        showAreaEvaluationView(assessformDy);
        //展示汇总分区视图评估结果
        showSumAreaView(assessformDy);
    }

    /**
     * Activity name and period come from the bound activity, assessment scope from the execute
     * scheme, and score system and calculation way from the rule. The calculation way is turned
     * into display text through ScoreCalcWayEnum.
     */
    private void setActivityInfo(DynamicObject executeSchemeDy, DynamicObject assessformDy) {
        //活动基础信息赋值
        DynamicObject activityDy = getModel().getDataEntity()
            .getDynamicObject("activity");
        setLabelText("activitynamelab", activityDy.getString("name"));
        setLabelText("periodlab", activityDy.getString("period"));
        setLabelText("assessscopelab", executeSchemeDy.getString("assessscope.name"));
        setLabelText("scoresystemlab",
            assessformDy.getString("scoresystem.name"));
        setLabelText("scorecalcwaylab",
            ScoreCalcWayEnum.getScoreCalcWay(assessformDy
                .getString("scorecalcway")).getText());
    }

    /**
     * Creates a child panel per displayable rule area inside "asstableap" and shows that area's
     * result form in it. The parent panel's metadata is pushed only after the loop, so all child
     * panels exist before the client renders them.
     */
    private void showAreaEvaluationView(DynamicObject assessformDy) {
        //被评估对象-评估结果-分区评估结果实体
        DynamicObjectCollection areaEntry = getModel().getEntryEntity("areaentry");
        // Keys the bound area results by area config id; Collectors.toMap throws
        // IllegalStateException if two rows share the same areaconf.
        Map<Long, DynamicObject> areaInsMap = areaEntry.stream().collect(
            Collectors.toMap(areaIns -> areaIns.getLong("areaconf"), Function.identity()));
        //分区结果布局面板
        FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableap").setDirection("column").setAlignItems("stretch")
            .setJustifyContent("flex-start").setWrap(false).setGrow(0).setShrink(0).build();
        //评估规则-展示配置实体
        DynamicObjectCollection areaConfEntry = assessformDy
            .getDynamicObjectCollection("areaconfentry");
        // The loop index, not a counter of shown areas, builds each panel key. If area 1 is
        // skipped, the keys are asstableap0 and asstableap2; they stay unique and keep rule order.
        for (int i = 0; i < areaConfEntry.size(); i++) {
            DynamicObject areaConf = areaConfEntry.get(i);
            DynamicObject areaReg = areaConf.getDynamicObject("areareg");
            Long areaRegId = areaReg.getLong("id");
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
            Long areaInstanceId;
            // For a custom area the latest custom record of this object is shown; the area is
            // skipped when no such record exists.
            if (areaRegEnum == AreaRegEnum.CUSTOM_AREA) {
                DynamicObject customAreaEval = APP_SERVICE.queryLastCustomAreaRecordByObj(
                    (Long) this.getModel().getDataEntity()
                        .getPkValue(),
                    areaConf.getLong("areaconf"));
                if (ObjectUtils.isEmpty(customAreaEval)) {
                    continue;
                }
                areaInstanceId = (Long) customAreaEval.getPkValue();
            } else {
                // Non-custom areas need a matching bound area row to get the instance id. The area
                // is skipped when that instance has no indicators.
                DynamicObject areaIns = areaInsMap.get(areaConf.getLong("areaconf"));
                areaInstanceId = areaIns.getLong("areains");
                DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstanceId, areaRegEnum);
                if (indicatorDys == null || indicatorDys.length == 0) {
                    //评估区域下无指标的情况
                    continue;
                }
            }
            // Unique container key that the embedded form targets through setTargetKey below.
            String assTableItem = "asstableap" + i;
            //为每个分区结果展示创建布局面板，指定唯一key，用于表单容器标识
            FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(assTableItem).setShrink(0).setGrow(0)
                .setBackColor("#ffffff").build();
            // The child panel joins the parent's item list before the form targeting it is shown.
            assTableFlex.getItems().add(tableItemAp);
            //查询结果展示界面标识
            String formId = areaRegEnum.getEvalResultPageId();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setPkId(areaInstanceId);
            showParameter.setFormId(formId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(assTableItem);
            // The close callback is identified by the result form id.
            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
            // Passes the area config id so the embedded form knows which configuration it renders.
            showParameter.setCustomParam("confid",
                areaConf.getLong("areaconf"));
            //规则id,评估方式，计分方式，汇总设置信息
            setAssessFormParamInfo(assessformDy, showParameter);
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        }
        //更新表格区域控件元数据
        getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
    }

    /**
     * Casts the control to Label; a key bound to another control type throws ClassCastException.
     */
    private void setLabelText(String label, String text) {
        Label activityNameLab = (Label) this.getControl(label);
        activityNameLab.setText(text);
    }

    /**
     * 显示汇总区评估结果记录信息
     */
    private void showSumAreaView(DynamicObject assessformDy) {
        // The summary config decides whether the summary block shows. When isShowInFlow is false,
        // both summary panels are hidden and nothing further is queried.
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
        LOG.info("showSumAreaView info : {}", "formId:" + assessformDy.getPkValue()
            + " | sumConfId:" + sumConf.getPkValue() + " | isShowInFlow:" + isShowInFlow);
        this.getView().setVisible(isShowInFlow, new String[] {"sumareaflex", "topsumareaap"});
        if (!isShowInFlow) {
            return;
        }
        //汇总节点评估wi对象列表
        DynamicObject[] sumAreaEvalRecords = APP_SERVICE
            .querySumAreaEvalRecord(this.getModel().getDataEntity().getLong("id"));
        //设置最新更新sop、lop信息
        setSopAndOle(assessformDy, sumConf);
        // Summary records are queried by this object's id, and setSopAndOle runs before the record
        // view.
        showSumAreaEvalRecordView(assessformDy, sumAreaEvalRecords, sumConf);
        // 控制悬浮展示提示信息
        String desc = sumConf.getString("description");
        // The hover tip on the summary area name is added only when the config has a description;
        // its title is the custom area name.
        if (HRStringUtils.isNotEmpty(desc)) {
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
     * 设置SOP、LOP信息
     *
     * @param ruleDy     评估规则数据实体
     * @param sumConf    汇总区数据实体
     */
    private void setSopAndOle(DynamicObject ruleDy, DynamicObject sumConf) {
        // 精度和计算方式
        int numAccuracy = ruleDy.getInt("numaccuracy");
        // The scale type maps to a BigDecimal rounding mode int. For example, with precision 2 and
        // a half-up mode, 85.456 is shown as 85.46; with precision 0 it becomes 85.
        int roundingMode = ScalaTypeEnum.get(ruleDy.getString("scaletype")).getType();
        // 头部及底部-分数sop
        BigDecimal sop = getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOP.getCode())
                .setScale(numAccuracy, roundingMode);
        // The same rounded SOP text goes into both the header and the footer label.
        this.setLabelText("topsoplabel", sop.toPlainString());
        this.setLabelText("bottomsoplabel", sop.toPlainString());
        // 头部及底部-等级lop
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule((Long) ruleDy.getPkValue());
        String lop = getModel().getDataEntity().getString(AssessScoreAbbrEnum.LOP.getCode());
        // The stored level code is matched against the rule's performance level values. With no
        // match the caption is empty, and the isExistOLe check below then hides LOP.
        ComboItem comboItem = perfLevelItems.stream().filter(item -> HRStringUtils.equals(lop, item.getValue()))
            .findAny().orElse(null);
        String lopStr = comboItem == null ? "" : comboItem.getCaption().getLocaleValue();
        this.setLabelText("toploplabel", lopStr);
        this.setLabelText("bottomloplabel", lopStr);
        //SOP、LOP是否需要展示判断
        DynamicObjectCollection filedEntry = sumConf
            .getDynamicObjectCollection("entryentity");
        // SOP display is driven by the "ose" field row of the summary config; with no such row, or
        // isshow off, SOP is hidden.
        DynamicObject oseFiledInfo = filedEntry.stream()
            .filter(filedInfo -> HRStringUtils.equals("ose",
                filedInfo.getDynamicObject("areafield").getString("number")))
            .findFirst().orElse(null);
        boolean isExistOse = oseFiledInfo != null
            && oseFiledInfo.getBoolean("isshow");
        DynamicObject oleFiledInfo = filedEntry.stream()
            .filter(filedInfo -> HRStringUtils.equals("ole",
                filedInfo.getDynamicObject("areafield").getString("number")))
            .findFirst().orElse(null);
        // LOP needs the "ole" row set to show and a non-empty caption, so an unmatched level code
        // hides it even when configured.
        boolean isExistOLe = oleFiledInfo != null
            && oleFiledInfo.getBoolean("isshow") && HRStringUtils.isNotEmpty(lopStr);
        this.getView().setVisible(isExistOse, "bottomsopflex", "topsoplabel");
        this.getView().setVisible(isExistOLe, "bottomlopflex", "toploplabel");
        // The separator between SOP and LOP appears only when both are shown.
        this.getView().setVisible(isExistOse && isExistOLe, "oseline");
    }

    /**
     * 显示汇总评估结果视图
     *
     * @param   ruleDy       评估规则数据实体
     * @param   sumAreaEvalRecords 汇总节点评估wi对象
     * @param   sumConf          汇总区数据实体
     */
    private void showSumAreaEvalRecordView(DynamicObject ruleDy,
                                           DynamicObject[] sumAreaEvalRecords, DynamicObject sumConf) {
        // Only summary records whose flow task status is processed reach the record view.
        List<DynamicObject> recordList = Arrays.stream(sumAreaEvalRecords).filter(record -> StringUtils
            .equals(record.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()))
            .collect(Collectors.toList());
        //初始化汇总区评估结果记录数据
        DynamicObjectCollection sumRecordEntry = EvalResultViewUtils
            .initRecordEntryData(this.getView(), ruleDy, recordList);
        // With no entry rows, both record panels are hidden, unless processed records exist, in
        // which case they stay visible.
        if (ObjectUtils.isEmpty(sumRecordEntry)) {
            this.getView().setVisible(!ObjectUtils.isEmpty(recordList),
                "recordopap", "sumarearecordap");
            return;
        }
        CardEntry sumRecordCard = (CardEntry) this.getControl("sumrecordentry");
        // 汇总配置信息
        DynamicObjectCollection filedEntry = sumConf
            .getDynamicObjectCollection("entryentity");
        //同一节点存在多条记录时，仅首条展示节点信息
        Map<Long, Boolean> nodeIdMap = sumRecordEntry.stream()
            .collect(Collectors.toMap(
                filedInfo -> filedInfo.getLong("flowrunode.id"),
                filedInfo -> true, (v1, v2) -> v1));
        // nodeIdMap starts true for each node and flips to false after its first row. For nodes A,
        // A, B, rows 0 and 2 keep node info and row 1 hides it.
        for (int i = 0; i < sumRecordEntry.size(); i++) {
            Long nodeId = sumRecordEntry.get(i).getLong("flowrunode.id");
            if (nodeIdMap.get(nodeId)) {
                nodeIdMap.put(nodeId, false);
            } else {
                sumRecordCard.setChildVisible(false, i, "nodeinfoap");
            }
            // The evaluation-detail caption appears only on the first card row.
            sumRecordCard.setChildVisible(i == 0, i, "evaldetaillab");
            // These parts start hidden on every row; the next loop shows ose, ole or eval per
            // config, and iscrosslab on cross nodes.
            sumRecordCard.setChildVisible(false, i, "oseap", "oleap", "evalap", "iscrosslab");
            // 节点权重为空时不展示
            EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, "nodeweight");
        }
        // Applies each configured summary field to every card row, then sets that field's caption
        // label.
        for (DynamicObject filedInfo : filedEntry) {
            DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            boolean isShow = filedInfo.getBoolean("isshow");
            int size = sumRecordEntry.size();
            for (int i = 0; i < size; i++) {
                boolean isCross =
                    sumRecordEntry.get(i).getBoolean("flowrunode.iscrossnode");
                // A cross-node row hides the whole evaluation info block and shows the cross label
                // instead, whatever the field config says.
                if (isCross) {
                    sumRecordCard.setChildVisible(Boolean.FALSE, i, "evalinfoap");
                    sumRecordCard.setChildVisible(Boolean.TRUE, i, "iscrosslab");
                } else {
                    // Visibility follows isshow alone, since combining it with TRUE leaves it
                    // unchanged.
                    sumRecordCard.setChildVisible(isShow && Boolean.TRUE, i, filedKey + "ap");
                    if (isShow && (HRStringUtils.equals(filedKey, "ole")
                        || HRStringUtils.equals(filedKey, "eval"))) {
                        // For shown level and evaluation fields, a row with an empty value still
                        // hides that field.
                        EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, filedKey);
                    }
                }
            }
            // Label keys are the field number plus "lab"; fields without such a label only affect
            // card visibility.
            Label filedNameLab = this.getView().getControl(filedKey + "lab");
            if (filedNameLab != null) {
                String fieldCustName = filedInfo
                    .getString("fieldcustname");
                // A custom field name takes precedence over the field's default name, and a
                // full-width colon is appended.
                String fieldName = StringUtils.isEmpty(fieldCustName)
                    ? filed.getString("name") : fieldCustName;
                filedNameLab.setText(fieldName + "：");
            }
        }
    }

    /**
     * Copies the rule settings each embedded area form needs into its custom params: rule id,
     * calculation and evaluation way, precision, score system id, scale type and summary flags.
     */
    private void setAssessFormParamInfo(DynamicObject assessFormDy, BaseShowParameter showParameter) {
        showParameter.setCustomParam("ruleid",
            assessFormDy.getLong("id"));
        showParameter.setCustomParam("scorecalcway",
            assessFormDy.getString("scorecalcway"));
        showParameter.setCustomParam("evalway",
            assessFormDy.getString("evalway"));
        showParameter.setCustomParam("numaccuracy",
            assessFormDy.getString("numaccuracy"));
        // The score system is passed by id from the nested entity, not by its name.
        showParameter.setCustomParam("scoresystem",
            assessFormDy.getDynamicObject("scoresystem").getLong("id"));
        showParameter.setCustomParam("scaletype",
            assessFormDy.getString("scaletype"));
        showParameter.setCustomParam("issupcalcsum",
            assessFormDy.getBoolean("issupcalcsum"));
        showParameter.setCustomParam("consistentwitharea",
            assessFormDy.getBoolean("consistentwitharea"));
    }

    /**
     * Registers this plugin as the tab listener so tab clicks reach tabSelected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Loads a form into the selected tab page; tab keys other than these two are ignored.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        //评估流程记录
        if (HRStringUtils.equals("tabpageap", tabKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_evaluatingprocessnode");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("tabpageap");
            // The process-node form is keyed by the primary key of this object's evaluation flow
            // instance.
            parameter.setCustomParam("FLOW_RU_ID",
                this.getModel().getDataEntity().getDynamicObject("evalflowins").getPkValue());
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        //分数修正记录
        } else if (HRStringUtils.equals("tabpageap1", tabKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_complete_evalmodinfo");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("tabpageap1");
            // The score-modification form gets the object id plus the rule id, precision and scale
            // type that afterBindData cached as strings. isEval "1" is passed as a plain string
            // param.
            parameter.setCustomParam("epa_actevalobj", this.getModel().getDataEntity().getLong("id"));
            parameter.setCustomParam("assessform.id", this.getPageCache().get("assessform.id"));
            parameter.setCustomParam("numaccuracy", this.getPageCache().get("numaccuracy"));
            parameter.setCustomParam("scaletype", this.getPageCache().get("scaletype"));
            parameter.setCustomParam("isEval", "1");
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }
}
