/*
 * Drives the indicator group edit page. Before binding, it reads the assess form of the activityid
 * activity and shows its score system, calc way and score range. It then opens one area child page
 * for each indareaconfentry row inside generated flex containers. Clicks on the import and guide
 * controls open modal pages, and data returned from the guide page is merged into the
 * indicatorguide entry, which is then saved. When the service's isProcessOrDistrActevalObj check
 * is true for this group, the guide opens read-only, import is refused and the import control is
 * hidden.
 */
package kd.opmc.epa.formplugin.web.indicator;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;

/**
 * @Description: 制定编辑
 */
public class IndicatorGroupEditPlugin extends HRDataBaseEdit implements RowClickEventListener {
    /**
     * Taken from getInstance per plugin object. The base plugin builds its own static instance
     * instead.
     */
    private final IndicatorGroupApplicationService INDICATORGROUP_APPLICATION_SERVICE = IndicatorGroupApplicationService.getInstance();
    /**
     * Key of the guide control. It is registered for clicks and is also fetched as a Label in
     * afterBindData.
     */
    private static final String GUIDE_AP = "guideap";

    public void initialize(){
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 导入指标
        this.addClickListeners("imptlap1");
        this.addClickListeners(GUIDE_AP);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks need the grandparent view. If it is missing, a confirm with callback id closeView
        // is shown (handled in confirmCallBack) and the click goes no further.
        IFormView parentView = this.getView().getParentView().getParentView();
        if  (parentView == null) {
            // 执行过程管理页面已更新，请关闭页面并重新打开
            this.getView().showConfirm(ResManager.loadKDString("\u6267\u884c\u8fc7\u7a0b\u7ba1\u7406\u9875\u9762\u5df2\u66f4\u65b0\uff0c\u8bf7\u5173\u95ed\u9875\u9762\u5e76\u91cd\u65b0\u6253\u5f00", "IndicatorGroupEditPlugin_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return;
        }
        Button source = (Button)evt.getSource();
        String key = source.getKey();
        // Import opens only after checkArea passes; the guide opens without any check.
        if ("imptlap1".equals(key) && this.checkArea()) {
            this.showIndicatorImportStartView();
        } else if (GUIDE_AP.equals(key)) {
            this.showIndicatorGuideView();
        }
    }

    /**
     * Opens the guide modally. If the group may not be edited, it opens epa_indicatorguideview in
     * view status; otherwise it opens epa_indicatorguide. The current indicatorguide rows are sent
     * as a JSON map from locale id to guide text. Both forms use the close callback id
     * epa_indicatorguide, so closedCallBack handles either.
     */
    private void showIndicatorGuideView() {
        // 是否是处理过的考核活动或统一分发过的考核对象
        boolean notEdit = INDICATORGROUP_APPLICATION_SERVICE.isProcessOrDistrActevalObj(this.getModel().getDataEntity().getPkValue());
        FormShowParameter showParameter = new FormShowParameter();
        if (notEdit) {
            showParameter.setFormId("epa_indicatorguideview");
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setFormId("epa_indicatorguide");
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_indicatorguide"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("indicatorguide");
        Map<String, Object> indGuide = Maps.newHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            // The map is keyed by locale id, so two rows with the same locale keep only the later
            // text.
            indGuide.put(String.valueOf(dynamicObject.getString("locale.id")), dynamicObject.getString("indguide"));
        }
        showParameter.setHasRight(true);
        showParameter.setCustomParam("indguide", SerializationUtils.toJsonString(indGuide));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // Empty return data ends handling here; nothing is changed or saved.
        if (HRObjectUtils.isEmpty(returnData)) {
            return;
        }
        String actionId = evt.getActionId();
        if ("epa_indicatorguide".equals(actionId)) {
            // The returned JSON is read as a map whose keys are used as locale ids and whose
            // values become indguide text.
            Map<String, Object> localeContent = (Map)SerializationUtils.fromJsonString((String)returnData, Map.class);
            DynamicObjectCollection indicatorGuideEntry = this.getModel().getEntryEntity("indicatorguide");
            // With no existing rows, one row is added for each map entry.
            if (HRCollUtil.isEmpty(indicatorGuideEntry)) {
                // 无实体数据直接添加
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                model.beginInit();
                TableValueSetter vs = new TableValueSetter(new String[0]);
                vs.addField("locale", new Object[0]);
                vs.addField("indguide", new Object[0]);
                for (Map.Entry<String, Object> entry : localeContent.entrySet()) {
                    vs.addRow(new Object[]{entry.getKey(), entry.getValue()});
                }
                model.batchCreateNewEntryRow("indicatorguide", vs);
                this.getView().updateView("indicatorguide");
                model.endInit();
            } else {
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                model.beginInit();
                // 有数据时,判断实体数据中的语言是否均存在于returnData中,不存在则删除原实体数据,重新添加;
                DynamicObjectCollection entryEntity = model.getEntryEntity("indicatorguide");
                // Rows are updated in place only when the entry and the map are the same size and
                // every row's locale is a key in the map. Otherwise all rows are deleted and
                // rebuilt from the map. Example: two rows for locales x and y with map keys x and
                // y update both texts; a third key, or key z in place of y, causes a rebuild.
                boolean isEntryDiff = entryEntity.size() != localeContent.size();
                if (!isEntryDiff) {
                    for (DynamicObject entry : entryEntity) {
                        String localeId = entry.getString("locale.id");
                        if (localeContent.containsKey(localeId)) {
                            entry.set("indguide", localeContent.get(localeId));
                        } else {
                            isEntryDiff = true;
                        }
                    }
                }
                if (isEntryDiff) {
                    model.deleteEntryData("indicatorguide");
                    TableValueSetter vs = new TableValueSetter(new String[0]);
                    vs.addField("locale", new Object[0]);
                    vs.addField("indguide", new Object[0]);
                    for (Map.Entry<String, Object> entry : localeContent.entrySet()) {
                        vs.addRow(new Object[]{entry.getKey(), entry.getValue()});
                    }
                    model.batchCreateNewEntryRow("indicatorguide", vs);
                }
                // Refreshes the grid after either path.
                this.getView().updateView("indicatorguide");
                model.endInit();
            }
            // Every non-empty return from the guide ends in a save, so guide edits are stored
            // without a separate save click.
            this.getView().invokeOperation("save");
        }
    }


    /**
     * Returns false silently when there is no activity id or assess form. It returns false with an
     * error notification, formatted with the group meta name, when the service check says the
     * group may not be edited.
     */
    private boolean checkArea() {
        String activityId = (String) this.getView().getFormShowParameter().getCustomParam("activityid");
        if (HRStringUtils.isEmpty(activityId)) {
            return false;
        }
        DynamicObject assessForm = INDICATORGROUP_APPLICATION_SERVICE.queryAssessFormByActivityId(Long.parseLong(activityId));
        if (assessForm == null) {
            return false;
        }
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        // 是否是处理过的考核活动或统一分发过的考核对象
        boolean notEdit = INDICATORGROUP_APPLICATION_SERVICE.isProcessOrDistrActevalObj(this.getModel().getDataEntity().getPkValue());
        if (notEdit) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8be5{0}\u5bf9\u5e94\u4eba\u5458\u5df2\u7ecf\u5f00\u542f\u5236\u5b9a\u6d41\u7a0b/\u7edf\u4e00\u6d3e\u53d1\uff0c\u4e0d\u53ef\u5bfc\u5165\u6307\u6807\u3002", "IndicatorGroupEditPlugin_1", "opmc-epa-formplugin", new Object[]{groupName}));
            return false;
        }
        return true;
    }

    /**
     * Opens epa_indicatorimportstart modally. It passes the group pk, isgroup true, and from the
     * assess form the number accuracy, the score calc way and the score system's max and min
     * scores.
     */
    private void showIndicatorImportStartView() {
        String activityId = (String) this.getView().getFormShowParameter().getCustomParam("activityid");
        if (HRStringUtils.isEmpty(activityId)) {
            return;
        }
        DynamicObject assessForm = INDICATORGROUP_APPLICATION_SERVICE.queryAssessFormByActivityId(Long.parseLong(activityId));
        if (assessForm == null) {
            return;
        }
        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        // 计分方式
        String scoreCalcway = assessForm.getString("scorecalcway");
        // Scores are passed here as BigDecimal, while showIndAreaView reads the same fields with
        // getLong.
        BigDecimal maxScore = scoresystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoresystem.getBigDecimal("minscore");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_indicatorimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("indicatorgroupid", this.getModel().getDataEntity().getPkValue());
        showParameter.setCustomParam("numaccuracy",assessForm.getString("numaccuracy"));
        showParameter.setCustomParam("scorecalcway",scoreCalcway);
        showParameter.setCustomParam("maxscore",maxScore);
        showParameter.setCustomParam("minscore",minScore);
        showParameter.setCustomParam("isgroup",true);
        this.getView().showForm(showParameter);
    }

    /**
     * Area pages are opened before binding. This page's id is then stored in the parent view's
     * page cache under indicatorgroupeditpageid.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.showIndAreaView();
        this.getView().getParentView().getPageCache().put("indicatorgroupeditpageid", this.getView().getPageId());
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 是否是处理过的考核活动或统一分发过的考核对象
        boolean notEdit = INDICATORGROUP_APPLICATION_SERVICE.isProcessOrDistrActevalObj(this.getModel().getDataEntity().getPkValue());
        // When editing is blocked, the guide label text is replaced and the import control is
        // hidden, matching the read-only guide form.
        if (notEdit) {
            // 查看指标填写指引
            Label guideLabel = this.getView().getControl(GUIDE_AP);
            guideLabel.setText(ResManager.loadKDString("\u67e5\u770b\u6307\u6807\u586b\u5199\u6307\u5f15", "IndicatorGroupEditPlugin_2", "opmc-epa-formplugin", new Object[0]));
            this.getView().setVisible(false, new String[]{"imptlap1"});
        }
    }

    /**
     * Fills the score system label, the calc way label and the model's maxscore and minscore from
     * the assess form. It then builds a column flex panel areaflex with one container per
     * indareaconfentry row and opens that row's area page in it. The panel metadata is sent to the
     * view after the loop.
     */
    private void showIndAreaView() {
        // 指标区域界面显示
        DynamicObject billObj = this.getModel().getDataEntity(true);
        String activityId = (String) this.getView().getFormShowParameter().getCustomParam("activityid");
        if (HRStringUtils.isEmpty(activityId)) {
            return;
        }
        DynamicObject assessForm = INDICATORGROUP_APPLICATION_SERVICE.queryAssessFormByActivityId(Long.parseLong(activityId));
        if (assessForm == null) {
            return;
        }
        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        // 计分方式
        String scoreCalcway = assessForm.getString("scorecalcway");
        long maxscore = scoresystem.getLong("maxscore");
        long minscore = scoresystem.getLong("minscore");
        String scoreSystemName = scoresystem.getString("name");
        Label scoreSystemLabel = this.getControl("scoresystem");
        Label scoreCalcWayLabel = this.getControl("scorecalcway");
        scoreSystemLabel.setText(scoreSystemName);
        scoreCalcWayLabel.setText(ScoreCalcWayEnum.getScoreCalcWay(scoreCalcway).getText());
        this.getModel().setValue("maxscore", maxscore);
        this.getModel().setValue("minscore", minscore);


        DynamicObjectCollection areaConfEntry = billObj.getDynamicObjectCollection("indareaconfentry");

        FlexPanelAp areaFlex = new HRFlexPanelAp.Builder("areaflex").setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start").setWrap(false).setGrow(0).setShrink(1).build();
        for (int i = 0; i < areaConfEntry.size(); ++i) {
            // Container keys follow the row index, so row 2 goes into areaitemflex2. A container
            // is added for every row, even when the row's area matches none of the known ids and
            // the container stays empty.
            String areaItem = "areaitemflex" + i;
            FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(areaItem).setGrow(0).setShrink(1).build();
            areaFlex.getItems().add(tableItemAp);

            Long confId = areaConfEntry.get(i).getLong("areaconf");
            Long areaInstanceId = areaConfEntry.get(i).getLong("areainstance");
            DynamicObject areaReg = areaConfEntry.get(i).getDynamicObject("area");
            Long areaRegId = areaReg.getLong("id");
            // Only the NORM_INDCTR_AREA_PK, PLUS_MINUS_AREA_PK and ATTACH_AREA_PK areas open a
            // page, and each one has its own form id.
            if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                this.showAreaInstanceView(assessForm, areaItem, confId, areaInstanceId, "epa_genareainstance");
            } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
                this.showAreaInstanceView(assessForm, areaItem, confId, areaInstanceId, "epa_addsubareains");
            } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                this.showAreaInstanceView(assessForm, areaItem, confId, areaInstanceId, "epa_attachareains");
            }
        }

        // Sends the whole panel, with all its item containers, to the view in a single metadata
        // update.
        this.getView().updateControlMetadata(areaFlex.getKey(), areaFlex.createControl());
    }

    /**
     * Opens form pageId inside container areaItem, with this page's status and areaInstanceId as
     * pk. It passes the conf id, the rule's scoring settings, this group's pk and the score system
     * id as custom params. The form id is also used as the close callback id.
     */
    private void showAreaInstanceView(DynamicObject ruleDy, String areaItem, Long confId, Long areaInstanceId, String pageId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(pageId);
        showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        showParameter.setPkId(areaInstanceId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(areaItem);
        showParameter.setCloseCallBack(new CloseCallBack(this, pageId));
        showParameter.setCustomParam("confid", confId);
        showParameter.setCustomParam("scorecalcway", ruleDy.getString("scorecalcway"));
        showParameter.setCustomParam("consistentwitharea", ruleDy.getString("consistentwitharea"));
        showParameter.setCustomParam("evalway", ruleDy.getString("evalway"));
        showParameter.setCustomParam("numaccuracy", ruleDy.getString("numaccuracy"));
        showParameter.setCustomParam("evasumlimit", ruleDy.getString("evasumlimit"));
        // limitmaxratio is passed as text only when the rule has a value for it; otherwise the
        // param is absent.
        if (ruleDy.getBigDecimal("limitmaxratio") != null) {
            showParameter.setCustomParam("limitmaxratio", ruleDy.getBigDecimal("limitmaxratio").toString());
        }
        showParameter.setCustomParam("indicatorgroup", this.getModel().getDataEntity().getPkValue());
        showParameter.setCustomParam("scoresystem", ruleDy.getDynamicObject("scoresystem").getLong("id"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the closeView callback is handled. On a Yes result the parent view is closed and
        // its action is sent; any other result leaves the pages open.
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
            return;
        }
    }
}
