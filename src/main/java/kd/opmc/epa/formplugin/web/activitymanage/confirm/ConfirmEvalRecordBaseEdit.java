/*
 * Fills the read-only detail page for one evaluation object's confirmation result. It sets header
 * labels for the person and activity, embeds one view-mode form per configured assessment area,
 * fills the summary area with scores and levels, and decides whether the approval record shows.
 * Every method reads the model's current data entity and writes to controls of the same view, so
 * subclasses call them from afterBindData once data is bound. The assessment form row passed in
 * drives area layout, summary configuration and score rounding. The shared static application
 * service supplies custom-area records, summary configuration and performance-level items.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp.MpInfoHelper;

public class ConfirmEvalRecordBaseEdit extends HRDataBaseEdit {
    protected static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
    protected static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    /**
     * Custom parameter key set to true on every embedded area form opened from this page.
     */
    private static final String IS_FROM_CONFIRM = "isFromConfirm";

    // 设置个人信息
    protected void setPersonInfo() {
        // All values are read through dotted paths into referenced objects (person, perffile,
        // empposrel) of the bound entity.
        DynamicObject evalObj = this.getView().getModel().getDataEntity();
        // 设置用户头像
        Image headSculpture = this.getView().getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));

        setLabelText("name", evalObj.getString("perffile.name"));

        setLabelText("number", evalObj.getString("perffile.billno"));

        String adminorgName = evalObj.getString("empposrel.adminorg.name");
        // A null department name hides both the label and its separator line, so no empty row is
        // left behind.
        if (adminorgName != null) {
            setLabelText("adminorg", adminorgName);
        } else {
            // 没有所属部门时隐藏所属部门字段
            this.getView().setVisible(Boolean.FALSE, new String[]{"adminorg", "adminorgline"});
        }

        String positonName = evalObj.getString("empposrel.position.name");
        // The set ListUtils returns for argument 1 holds field keys configured as hidden. Position
        // shows only when it has a name and is not in that set.
        Set<String> showAreaNotShowFieldSet = ListUtils.getShowAreaNotShowFieldSet(this.getView(), Long.valueOf(1L));

        if (positonName != null && !showAreaNotShowFieldSet.contains("position")) {
            setLabelText("position", positonName);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"position", "positionline"});
        }
    }

    /**
     * 无考核表时, 隐藏考核个人区域配置提示
     */
    protected void personAreaTplHiddenWhileNoAssessForm(DynamicObject assessFormDyn) {
        // Clearing the tips property of the name field removes the configuration hint. With a
        // non-null form nothing changes.
        if (assessFormDyn == null) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.setFieldProperty("name", "tips", null);
        }
    }

    protected void setActivityInfo() {
        DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject("activity");
        this.setLabelText("activitynamelab",activityDy.getString("name"));
        this.setLabelText("periodlab",activityDy.getString("period"));
        // Assumes activity and assgroup are both set. The group name is taken as its locale value
        // for the current language.
        this.setLabelText("assgrouplab",getModel().getDataEntity().getDynamicObject("assgroup").getLocaleString("name").getLocaleValue());
    }

    protected void setLabelText(String label, String text) {
        Label activityNameLab = this.getControl(label);
        // Missing controls are skipped without error, so pages that lack some labels can still
        // call the shared fillers.
        if (activityNameLab != null) activityNameLab.setText(text);
    }

    protected void showAreaEvaluationView(DynamicObject assessformDy) {
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentry");
        // With no area rows nothing is built, and the area container keeps its existing metadata.
        if (areaEntry == null || areaEntry.size() == 0) {
            return;
        }
        // Keyed by area configuration id. Each row must carry a distinct areaconf, because
        // Collectors.toMap throws IllegalStateException on a duplicate key.
        Map<Long, DynamicObject> areaInsMap =
                areaEntry.stream().collect(Collectors.toMap(areaIns -> areaIns.getLong("areaconf"), Function.identity()));

        // Column container whose children are added in the loop below. Its metadata is sent to the
        // client only after the loop.
        FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableap")
                .setDirection("column")
                .setAlignItems("stretch")
                .setJustifyContent("flex-start")
                .setWrap(false)
                .setGrow(0)
                .setShrink(0).build();
        DynamicObjectCollection areaConfEntry = assessformDy.getDynamicObjectCollection("areaconfentry");
        Set<Long> notShowAreaSet = ListUtils.getNotShowAreaSet(this.getView());
        // areaconf entryId -> custom area recordId
        Map<Long, DynamicObject> areaConfRecordMap = APP_SERVICE.queryLastestCustomAreaRecordByEvalObjId((Long) getModel().getDataEntity().getPkValue());
        // The loop index names each child container, so skipped areas leave gaps. For example,
        // with three areas and the second hidden, the keys are asstableap0 and asstableap2.
        for (int i = 0; i < areaConfEntry.size(); i++) {
            DynamicObject areaConf = areaConfEntry.get(i);

            DynamicObject areaReg = areaConf.getDynamicObject("areareg");
            Long areaRegId = areaReg.getLong("id");
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
            Long areaInstanceId;
            // Custom areas take their instance from the latest custom-area record for this object.
            // The record for this area configuration is tried first, then the one stored under key
            // 0, and the area is skipped when neither exists.
            if (areaRegEnum == AreaRegEnum.CUSTOM_AREA) {
                DynamicObject customAreaEval = areaConfRecordMap.get(areaConf.getLong("areaconf"));
                if (!ObjectUtils.isEmpty(customAreaEval)) {
                    areaInstanceId = (Long) customAreaEval.getPkValue();
                } else {
                    customAreaEval = areaConfRecordMap.get(0L);
                    if (ObjectUtils.isEmpty(customAreaEval)) {
                        continue;
                    }
                    areaInstanceId = (Long) customAreaEval.getPkValue();
                }
            } else {
                // Other area kinds read the instance id from the areaentry row with the same area
                // configuration id.
                DynamicObject areaIns = areaInsMap.get(areaConf.getLong("areaconf"));
                areaInstanceId = areaIns.getLong("areains");
            }
            String formId = areaRegEnum.getEvalConfirmPageId();
            // An area is left out when its form has an empty entry list for this instance, or when
            // the view's hidden-area set lists its configuration id.
            if (isHiddenArea(formId, areaInstanceId) || notShowAreaSet.contains(areaConf.getLong("areaconf"))) {
                continue;
            }
            String assTableItem = "asstableap" + i;
            FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(assTableItem)
                    .setShrink(0)
                    .setGrow(0)
                    .setBackColor("#ffffff")
                    .build();
            assTableFlex.getItems().add(tableItemAp);
            // Each area form opens in view mode inside its own child container. The form id
            // doubles as the close-callback action id.
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setPkId(areaInstanceId);
            showParameter.setFormId(formId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(assTableItem);

            CloseCallBack closeCallBack = new CloseCallBack(this, formId);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCustomParam("confid", areaConf.getLong("areaconf"));
            showParameter.setCustomParam(IS_FROM_CONFIRM, Boolean.TRUE);
            // permMap is passed on from this page's own show parameter.
            showParameter.setCustomParam("permMap", this.getView().getFormShowParameter().getCustomParam("permMap"));

            setAssessFormParamInfo(assessformDy, showParameter);

            showParameter.setHasRight(true);

            getView().showForm(showParameter);
        }
        this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
    }

    /**
     * Only area forms whose entity has an entryentity collection are checked here; any other form
     * is never hidden by this method. For a checked form, a missing row for the instance id or an
     * empty collection hides the area.
     */
    private boolean isHiddenArea(String formId, Long areaInstanceId) {
        boolean isHidden = false;
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create(formId);
        if(serviceHelper.generateEmptyDynamicObject().containsProperty("entryentity")) {
            // Loads only the entryentity property of the instance row, by primary key.
            DynamicObject tableItemDyn = serviceHelper.queryOne("entryentity", areaInstanceId);
            if (tableItemDyn == null) {
                isHidden = true;
            } else {
                DynamicObjectCollection entryEntitys = tableItemDyn.getDynamicObjectCollection("entryentity");
                if (ObjectUtils.isEmpty(entryEntitys)) {
                    isHidden = true;
                }
            }
        }
        return isHidden;
    }

    /**
     * Copies the rule settings the embedded area form reads as custom parameters. Assumes
     * scoresystem is set, since its id is read directly.
     */
    protected void setAssessFormParamInfo(DynamicObject assessFormDy, BaseShowParameter showParameter) {
        showParameter.setCustomParam("ruleid", assessFormDy.getLong("id"));
        showParameter.setCustomParam("scorecalcway", assessFormDy.getString("scorecalcway"));
        showParameter.setCustomParam("evalway", assessFormDy.getString("evalway"));
        showParameter.setCustomParam("numaccuracy", assessFormDy.getString("numaccuracy"));
        showParameter.setCustomParam("scoresystem", assessFormDy.getDynamicObject("scoresystem").getLong("id"));
        showParameter.setCustomParam("scaletype", assessFormDy.getString("scaletype"));
        showParameter.setCustomParam("issupcalcsum", assessFormDy.getBoolean("issupcalcsum"));
        showParameter.setCustomParam("consistentwitharea", assessFormDy.getBoolean("consistentwitharea"));
    }

    protected void showSumAreaView(DynamicObject assessformDy) {
        // Summary configuration referenced by the assessment form. Its isshowinflow flag shows or
        // hides both summary panels, and the method ends early when the flag is false.
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
        this.getView().setVisible(isShowInFlow, new String[]{"sumareaflex", "topsumareaap"});
        if (!isShowInFlow) return;
        String areacustname = sumConf.getString("areacustname");
        Label sumareanamelab = this.getControl("sumareanamelab");
        sumareanamelab.setText(areacustname);
        DynamicObjectCollection fieldInfos = sumConf.getDynamicObjectCollection("entryentity");
        // Each configured field supplies a caption: its custom name when non-empty, otherwise the
        // field's own name. Only the ose and ole fields have labels on this page.
        for (DynamicObject fieldInfo : fieldInfos) {
            DynamicObject filed = fieldInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            String fieldCustName = fieldInfo.getString("fieldcustname");
            String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
            if (HRStringUtils.equals("ose", filedKey)) {
                Label labelap = this.getControl("labelap");
                labelap.setText(fieldName);
            } else if (HRStringUtils.equals("ole", filedKey)) {
                Label labelap1 = this.getControl("labelap1");
                labelap1.setText(fieldName);
                // The level parts are hidden only when all three hold: ole is configured not to
                // show, the parent page id does not contain confirmlist, and the object's person
                // is the current user.
                if (!fieldInfo.getBoolean("isshow") && !this.getView().getParentView().getPageId().contains("confirmlist")
                        && ListUtils.isCurrentUser(this.getView().getModel().getDataEntity().getLong("person.id"))) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bottomlopflex","oseline","toploplabel","mposeline","topmploplabel"});
                }
            }
        }

        String desc = sumConf.getString("description");
        if (HRStringUtils.isNotEmpty(desc)) {
            // 添加data tips
            String content = ResManager.loadKDString("描述：{0}", "ConfirmEvalRecordBaseEdit_0", "opmc-epa-formplugin", desc);
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(areacustname));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(content));
            tips.setIconClassName("kdfont kdfont-gengduo2");
            tips.setPlace("right");
            props.put("tips", tips);
            this.getView().updateControlMetadata("sumareanamelab", props);
        }
        DynamicObject sumperflevel = assessformDy.getDynamicObject("sumperflevel");
        // Three separate conditions hide the same level controls: ole hidden above, no summary
        // level on the form, or ole in the hidden-field set for argument 5. Nothing in this class
        // shows them again.
        if (Objects.isNull(sumperflevel)) this.getView().setVisible(Boolean.FALSE, new String[]{"bottomlopflex","oseline","toploplabel","mposeline","topmploplabel"});
        Set<String> showAreaNotShowFieldSet = ListUtils.getShowAreaNotShowFieldSet(this.getView(), Long.valueOf(5L));
        if (showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ole")){
            this.getView().setVisible(Boolean.FALSE, new String[]{"bottomlopflex","oseline","toploplabel","mposeline","topmploplabel"});
        }

        // Score labels are filled even when hidden; after that, the helper adjusts the top MP
        // summary area.
        setSopAndOle(assessformDy );
        MpInfoHelper.topMpSumAreaApHandle(this.getView());
    }

    protected void setSopAndOle(DynamicObject ruleDy) {
        // numaccuracy gives the number of decimal places, and the scale type selects the int
        // rounding mode passed to setScale. For example, with 2 places a stored 85 is shown as
        // 85.00.
        int numAccuracy = ruleDy.getInt("numaccuracy");
        int roundingMode = ScalaTypeEnum.get(ruleDy.getString("scaletype")).getType();
        BigDecimal cfsop = getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.CFSOP.getCode()).setScale(numAccuracy, roundingMode);
        String cflop = getModel().getDataEntity().getString(AssessScoreAbbrEnum.CFLOP.getCode());
        // 当前环节为已评估时取 sop/lop 字段, 否则取 cfsop/cflop 字段
        long assessNodeId = getModel().getDataEntity().getLong("assessnode.id");
        // The switch only overwrites the bottom pair read above; the top pair below always shows
        // fsop and flop.
        if (assessNodeId == AssessNodeStatusEnum.EVALUATED.getNodeId()) {
            cfsop = getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOP.getCode()).setScale(numAccuracy, roundingMode);
            cflop = getModel().getDataEntity().getString(AssessScoreAbbrEnum.LOP.getCode());
        }
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule((Long) ruleDy.getPkValue());
        // Copied into an effectively final local so the lambda can capture it.
        String finalCflop = cflop;
        ComboItem comboItem = perfLevelItems.stream().filter(item -> HRStringUtils.equals(finalCflop, item.getValue())).findAny().orElse(null);
        // A level value with no matching item among the rule's performance levels is shown as a
        // dash.
        String cflopStr = (comboItem == null) ? "-" : comboItem.getCaption().getLocaleValue();
        this.setLabelText("bottomsoplabel", cfsop.toPlainString());
        this.setLabelText("bottomloplabel", cflopStr);
        BigDecimal fsop = getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.FSOP.getCode()).setScale(numAccuracy, roundingMode);
        String flop = getModel().getDataEntity().getString(AssessScoreAbbrEnum.FLOP.getCode());
        ComboItem flopComboItem = perfLevelItems.stream().filter(item -> HRStringUtils.equals(flop, item.getValue())).findAny().orElse(null);
        String flopStr = (flopComboItem == null) ? "-" : flopComboItem.getCaption().getLocaleValue();
        this.setLabelText("topsoplabel", fsop.toPlainString());
        this.setLabelText("toploplabel", flopStr);
        this.setLabelText("topmpsoplabel", fsop.toPlainString());
        this.setLabelText("topmploplabel", flopStr);
        // The dash marks a missing level. The bottom and top parts are hidden independently of
        // each other.
        if (HRStringUtils.equals("-", cflopStr)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bottomlopflex"});
        }
        if (HRStringUtils.equals("-", flopStr)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"oseline", "toploplabel", "mposeline", "topmploplabel"});
        }

    }

    /**
     * Checks run in order and the first one that fails decides. The record is hidden when the page
     * was not opened from a confirmlist page, when the object id has no approval records, when a
     * confirming node's process is no longer running, or when the node is terminated. It is also
     * hidden for a confirmed or empty status whose latest historical process is missing or has an
     * end type other than 10.
     */
    protected boolean isShowApprovalRecord(DynamicObject evalObj) {
        //true表示显示
        if (!this.getView().getParentView().getPageId().contains("confirmlist")) {
            return false;
        }
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(evalObj.getLong("id")));
        if (ObjectUtils.isEmpty(allApprovalRecord)) {
            return false;
        }

        String nodeStatus = evalObj.getString("nodestatus");
        if (HRStringUtils.equals(AssessNodeStatusEnum.CONFIRMING.getStatus(), nodeStatus)) {
            // 流程不在进行中则不显示
            if(!WorkflowServiceHelper.inProcess(String.valueOf(evalObj.getLong("id")))){
                return false;
            }
        }
        if (HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(), nodeStatus)) {
            return false;
        }
        if (HRStringUtils.equals(AssessNodeStatusEnum.CONFIRMED.getStatus(), nodeStatus)
                || HRStringUtils.isEmpty(nodeStatus)) {
            HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wf_historicalprocesses");
            QFilter businessKeyFilter = new QFilter("businesskey", "=", String.valueOf(evalObj.getLong("id")));
            QFilter entitynumberFilter = new QFilter("entitynumber", "=", "epa_actevalobj_confirm");
            // Reads only the newest row by modifydate for this object id under the confirm entity.
            DynamicObject historicalProcessesDyn = serviceHelper.queryOriginalOne("endtype", new QFilter[]{businessKeyFilter, entitynumberFilter}, "modifydate desc");
            if (historicalProcessesDyn == null || !"10".equals(historicalProcessesDyn.getString("endtype"))) {
                return false;
            }
        }
        return true;
    }
}
