/*
 * Drives the detail page where an evaluator scores one person under assessment for one workflow
 * task. preOpenForm sets the page status from the task and marks it as being processed.
 * afterBindData then fills the header and opens one child page per visible assessment area, plus a
 * summary-score page, inside containers. The page ids of these children are kept in the page cache
 * ("subEvalRecordPageList", "subEvalGenAndSubPageList") and in the sumareapageid field, and save,
 * submit, score calculation and rollback all work by invoking operations on those children. The
 * custom parameters isCrossEvaluate, mergeTaskIds and mergeTaskInds change which areas, records
 * and task ids take part.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.EvalSubmitShowInfoDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessStatusEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermAnonymityEnum;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;

/**
 * 被评估人评估详情
 */
public class ActEvalObjDetailEdit extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailEdit.class);

    /**
     * Overall time limit in milliseconds for the retry loops in saveSumAreaPage and
     * invokeSumAreaValidateOp, which keep retrying after a KDException until this much time has
     * passed since their first attempt. Half of it, 60000 ms, limits each wait for the summary
     * page's model to report its data as loaded, both in those methods and in
     * openSubmitConfirmForm.
     */
    public static final long MAX_WAIT_MILLIS = 120000;


    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    /**
     * An instance field, unlike the other service holders. It is used only in
     * showAreaEvaluationView, to read the plus/minus area configuration and check its iscrossscore
     * flag when the page is in cross-node mode.
     */
    private final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService.getInstance();

    private static final EmpInfoConfigEntityService EMP_INFO_CONFIG_ENTITY_SERVICE = EmpInfoConfigEntityService.getInstance();

    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();

    /**
     * 人员服务service
     */
    protected static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();


    /**
     * The control keys in OPEN_LAB and CLOSE_LAB act as pairs, a vector icon and its label. In
     * click, both keys of a pair lead to the same action. openSumAreaRecord and closeSumAreaRecord
     * show one pair and hide the other, so exactly one of the two toggles is visible at a time.
     */
    private static final String[] OPEN_LAB = new String[]{"openvector", "openlab"};

    private static final String[] CLOSE_LAB = new String[]{"closevector", "closelab"};

    /**
     * 附件面板
     */
    private static final String ATTACHMENT_AP = "attachmentap";

    private static final String PROCESS_AP = "processap";

    /**
     * Page cache key. executeSubmitTask sets it to "true" just before it opens the submit
     * confirmation dialog, and afterDoOperation resets it to an empty string each time a save
     * operation finishes on this view.
     */
    public static final String NOT_REFRESH_FROM_SUBMIT = "NOT_REFRESH_FROM_SUBMIT";

    /**
     * Measured in milliseconds: the submiteval branch polls the shared "calculating" flag for at
     * most 10000 ms (10 s) before it goes on with the submit.
     */
    private static final long MAX_WAIT_SENCONDS = 10000L;

    /**
     * Sleep in milliseconds between polls. It is used both when waiting on the calculating flag
     * and when waiting for the summary page's model to load.
     */
    private static final int EVERY_WAIT_SENCONDS = 200;

    /**
     * Sent unchanged as the maxRoleCount custom parameter to the node-history page that
     * setDetailField opens. Its value is Integer.MAX_VALUE.
     */
    private static final int MAX_ROLE_COUNT = Integer.MAX_VALUE;

    /**
     * Marker value that the sumarearecordaction click passes to setDetailField.
     */
    private static final String SUM_AREA_CLICKED = "1";

    /**
     * Sent as the areaMarker custom parameter to the view-detail dialog and, through
     * setAssessFormParamInfo, to every area and summary child page.
     */
    private static final String COMMON_AREA_CLICKED = "2";

    /**
     * Placeholder that replaces the role name and handler name in a history entry when anonymity
     * applies to it. The handler's avatar is blanked at the same time.
     */
    private static final String ANONYMOUS_STR = "***";


    /**
     * User field read by batchQueryUserIsEnable. A user counts as usable only when this field is
     * false and "enable" equals "1".
     */
    private static final String ISFORBIDDEN = "isforbidden";

    /**
     * Registers click handling for these controls: the summary-record open/close toggles, the
     * validation-info entry, the attachment and process panels, the right-panel open/close
     * vectors, the summary-record action and viewdetail. Each key registered here needs its own
     * case in click; a key with no case reaches only the default branch and does nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(OPEN_LAB);
        this.addClickListeners(CLOSE_LAB);
        this.addClickListeners(new String[]{"validateinfoap", "validateinfovector"});
        this.addClickListeners(new String[]{ATTACHMENT_AP});
        this.addClickListeners(new String[]{PROCESS_AP});
        // add click listeners
        this.addClickListeners(new String[]{"openrightvectorap","openrightvector","closerightvectorap","closerightvector"});
        // add sumarea listeners
        this.addClickListeners(new String[]{"sumarearecordaction"});
        // view detail
        this.addClickListeners(new String[]{"viewdetail"});

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The switch uses the clicked control's key. Pairs of keys, such as an icon and its label,
        // share one case so that clicking either of them has the same effect.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "openvector":
            case "openlab":
                this.openSumAreaRecord();
                break;
            case "closevector":
            case "closelab":
                this.closeSumAreaRecord();
                break;
            case "validateinfoap":
            case "validateinfovector":
                this.showValidateView();
                break;
            case ATTACHMENT_AP:
                // Opens the attachment form for this evaluation record as an 800x600 modal. It
                // uses the record's id as the primary key and copies this page's operation status,
                // so the attachment dialog opens in the same status as this page.
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("epa_attachment_add");
                billShowParameter.setPkId(this.getModel().getValue("id"));
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                billShowParameter.setStatus(status);
                //弹窗宽高
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("600");
                inlineStyleCss.setWidth("800");
                billShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                billShowParameter.setHasRight(true);
                this.getView().showForm(billShowParameter);
                break;
            case PROCESS_AP:
                FormShowParameter formShowParameter = new FormShowParameter();
                Long evalflowinsId = this.getModel().getDataEntity().getLong("evalflowins.id");
                // The taskId custom parameter must be present and be a numeric String, because it
                // is cast to String and parsed. A missing or non-numeric value fails here, before
                // any task lookup.
                Long taskId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("taskId"));
                DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
                // A task that no longer exists, or one whose status is EXPIRED (the next check),
                // produces the same error on the parent view, which is then refreshed.
                // sendFormAction forwards the parent's queued actions with this view's response,
                // because the click was handled here and not in the parent.
                if(taskObj == null){
                    IFormView parentView = this.getView().getParentView();
                    parentView.showErrorNotification(ResManager.loadKDString("任务已失效。", "ActEvalObjDetailEdit_0", "opmc-epa-formplugin"));
                    parentView.updateView();
                    getView().sendFormAction(parentView);
                    return;
                }
                String taskStatus = taskObj.getString("taskstatus");
                if(FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                    IFormView parentView = this.getView().getParentView();
                    parentView.showErrorNotification(ResManager.loadKDString("任务已失效。", "ActEvalObjDetailEdit_0", "opmc-epa-formplugin"));
                    parentView.updateView();
                    getView().sendFormAction(parentView);
                    return;
                }
                // Opens the workflow process dialog as a 600x600 modal. It passes the task id and
                // this record's evaluation flow instance id, so the dialog shows the approval path
                // of the current task.
                formShowParameter.setCustomParam("taskId", taskId);
                formShowParameter.setCustomParam("evalflowinsId", evalflowinsId);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("epa_workflow_proc");
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("600");
                styleCss.setHeight("600");
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                formShowParameter.setHasRight(true);
                this.getView().showForm(formShowParameter);
                break;
            case "openrightvectorap":
            case "openrightvector":
                // Opening the right-hand detail panel swaps the open vector for the close vector.
                // isCloseRight records the user's choice so that a later sumarearecordaction click
                // does not reopen a panel the user has closed.
                this.getView().setVisible(Boolean.TRUE, new String[]{"actevaldetial"});
                this.showCloseVector();
                getPageCache().put("isCloseRight", "false");
                break;
            case "closerightvectorap":
            case "closerightvector":
                // Closing the panel hides actevaldetial and shows the open vector again.
                // isCloseRight is set to "true" so that the summary-record click respects this
                // choice.
                this.getView().setVisible(Boolean.FALSE, new String[]{"actevaldetial"});
                this.showOpentVector();
                getPageCache().put("isCloseRight", "true");
                break;
            case "sumarearecordaction":
                // get cache
                if (!this.isCrossEval()) {
                    // Outside cross-node mode only: shows the other-evaluations area, reopens the
                    // detail panel unless isCloseRight is "true", hides the indicator panel and
                    // loads the evaluation history through setDetailField. In cross-node mode the
                    // click has no effect.
                    this.getView().setVisible(Boolean.TRUE, new String[]{"otherevalap"});
                    String isCloseRight = getPageCache().get("isCloseRight");
                    if (!HRStringUtils.equals(isCloseRight, "true")) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"actevaldetial"});
                        this.showCloseVector();
                    }
                    this.getView().setVisible(Boolean.FALSE, new String[]{"indicatorpanelap"});

                    // set detail field
                    // show recent evaluation detail
                    this.setDetailField(SUM_AREA_CLICKED);
                }
                break;
            case "viewdetail":
                // view detail
                this.showViewdetail();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the view-detail form as a modal. The only custom parameter is areaMarker set to
     * COMMON_AREA_CLICKED; no record id or task id is passed.
     */
    private void showViewdetail() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_actevalobj_viewdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("areaMarker",COMMON_AREA_CLICKED);
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Shows the summary-record panel and switches the toggle to its close state.
     * closeSumAreaRecord reverses both changes.
     */
    private void openSumAreaRecord() {
        this.getView().setVisible(Boolean.FALSE, OPEN_LAB);
        this.getView().setVisible(Boolean.TRUE, CLOSE_LAB);
        this.getView().setVisible(Boolean.TRUE, new String[]{"sumarearecordap"});
    }

    private void closeSumAreaRecord() {

        this.getView().setVisible(Boolean.FALSE, CLOSE_LAB);
        this.getView().setVisible(Boolean.TRUE, OPEN_LAB);
        this.getView().setVisible(Boolean.FALSE, new String[]{"sumarearecordap"});
    }

    /**
     * Runs before the form is built. The page status is taken from the task through
     * getViewStatusOfTask, which replaces whatever status the caller put on the show parameter.
     * processTask is then called with the same id each time the page opens. taskId must be a
     * String here because of the cast.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        Long taskId = Long.valueOf((String) parameter.getCustomParam("taskId"));
        parameter.setHasRight(true);
        parameter.setStatus(APP_SERVICE.getViewStatusOfTask(taskId));
        APP_SERVICE.processTask(taskId);
    }

    /**
     * Fills the page after data binding, in this order: activity and rule labels, attachment
     * count, person header, status badge, then the child pages in showEvaluationView. Only after
     * that are panels hidden or toggled. In cross-node mode the overall-score label and the
     * summary-info panel are hidden. Then this page id is published to an ancestor, and the cached
     * evaluated-person user id and indicator snapshot are set.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // set activity info
        Long activityId = this.getModel().getDataEntity().getLong("activity.id");
        // The activity and its assessment rule are looked up again, not read from the bound
        // record. The rule loaded here is passed to every child page through
        // setAssessFormParamInfo.
        DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
        Long assessFormId = activityObj.getLong("assessform.id");
        DynamicObject assessform = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        this.setActivityInfo(assessform);
        // set attchment count
        this.setAttchmentCount();
        // set person info
        this.setPersonInfo();
        this.setAssessStatus();
        this.showEvaluationView(assessform);
        // Starts with the summary-record list collapsed. showSumAreaView, called inside
        // showEvaluationView, may already have collapsed it; calling again keeps the toggles
        // consistent.
        closeSumAreaRecord();
        this.getView().setVisible(Boolean.FALSE, new String[]{"validateinfoap","emptyap"});
        this.hidePanelap();
        showOpentVector();
        this.getView().setVisible(Boolean.FALSE, new String[]{"openrightvectorap"});
        if (this.isCrossEval()){
            this.getView().setVisible(Boolean.FALSE, new String[]{"oselabelap","sumareainfoap"});
        }

        // Publishes this page's id as epa_actevalobj_eval_page_id in the cache of the nearest
        // epa_actevalobj_evalmsg ancestor. Only the parent and the grandparent are checked; if
        // neither has that entity id, nothing is written.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null){
            String entityId = parentView.getEntityId();
            if ("epa_actevalobj_evalmsg".equals(entityId)){
                parentView.getPageCache().put("epa_actevalobj_eval_page_id",this.getView().getPageId());
            }else{
                IFormView grandView = parentView.getParentView();
                if (grandView != null && "epa_actevalobj_evalmsg".equals(grandView.getEntityId())){
                    grandView.getPageCache().put("epa_actevalobj_eval_page_id",this.getView().getPageId());
                }
            }

        }

        // Must run at bind time because isBeforeRole reads actEvalObjUserId when the history is
        // assembled, which happens later on a click. cacheCurrentPageCrossInds stores the
        // indicator snapshot that a save compares against.
        setActEvalObjUserIdCache();
        cacheCurrentPageCrossInds();
    }

    /**
     * Caches the user id of the person being evaluated under actEvalObjUserId. If the person has
     * no linked user, or the user is disabled or forbidden, the key is not written, and
     * isBeforeRole's "current user is the evaluated person" check then has nothing to match.
     */
    private void setActEvalObjUserIdCache() {
        Long actEvalObjId = this.getModel().getDataEntity().getLong("person.id");
        Map<Long, Long> userIdsByPersonIds = getUserIdsByPersonIds(Collections.singletonList(actEvalObjId));
        if (userIdsByPersonIds != null){
            Collection<Long> values = userIdsByPersonIds.values();
            if(values.size() > 0) {
                // The lookup is for a single person id, so the map holds at most one entry, and
                // its first value is that person's user id.
                Object userId = userIdsByPersonIds.values().toArray()[0];
                if (userId != null){
                    this.getView().getPageCache().put("actEvalObjUserId", userId.toString());
                }
            }
        }
    }

    /**
     * Maps person ids to user ids through the person service. The request is {"person": ids}, and
     * the reply must carry a Boolean "success" and a "data" map keyed by person id whose values
     * hold the user id under "user". Any exception from the service is logged and leaves the reply
     * empty, so the method returns an empty map. Example: ids [7], data {7:{user:70}}, user 70
     * enabled gives {7:70}.
     */
    private Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        Map<Long, Long> retMap = new HashMap<>(16);
        // get userid by personId
        Map<String,List<Long>> personIdMap = new HashMap<>(16);
        personIdMap.put("person", personIds);
        Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
        try {
            userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(personIdMap);
        } catch (Exception e) {
            LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}", personIds);
            LOG.error(e);
        }
        // An empty reply, which is also what a failed service call leaves, returns the empty map
        // at once without touching the user service.
        if (userIdByPersonInfo.isEmpty()) {
            return retMap;
        }
        Boolean success = (Boolean) userIdByPersonInfo.get("success");
        if (success){
            // get userIds
            Map<Long, Object> userInfo = (Map<Long, Object>) userIdByPersonInfo.get("data");
            // First pass: collects the user id of every person who has one, so that the enabled
            // check below runs as one batch query instead of one query per person.
            List<Long> userIds = new ArrayList<>(personIds.size());
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);
                if (user != null){
                    Long userId = user.get("user");
                    userIds.add(userId);
                }
            }
            Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);
                if (user != null){
                    Long userId = user.get("user");
                    // Second pass: keeps a person only if the user lookup returned the user and
                    // marked it usable. getOrDefault(false) drops users that are missing from the
                    // lookup result.
                    if(userIsEnableMap.getOrDefault(userId, false)) {
                        retMap.put(personId, userId);
                    }
                }
            }
        }
        return retMap;

    }

    /**
     * Reads id, isforbidden and enable for the given users in one UserServiceHelper call. Each
     * returned user maps to true only when isforbidden is false and enable equals the string "1".
     * Users that the helper does not return are absent from the map, and an empty result gives an
     * empty map.
     */
    public Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        List<Map<String, Object>> userInfo = UserServiceHelper.get(userIds, new String[]{"id",ISFORBIDDEN,"enable"}, null);
        Map<Long, Boolean> ret = new HashMap<>(16);
        if (CollectionUtils.isEmpty(userInfo)) {
            return ret;
        }
        for (Map<String, Object> user : userInfo) {
            ret.put((Long) user.get("id"), !(Boolean) user.get(ISFORBIDDEN) && "1".equals(user.get("enable")));
        }
        return ret;
    }

    /**
     * Writes the attachment panel's caption through the client proxy, using the localized "附件
     * ({0})" template filled with the stored attachment count: 3 attachments give "附件 (3)". It
     * runs only during bind, so the caption shows the count as it was when the page loaded.
     */
    private void setAttchmentCount() {
        Long actEvalObjId = (Long) this.getModel().getDataEntity().getPkValue();
        int attchmentCount = APP_SERVICE.queryAttachmentCount(actEvalObjId);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(ATTACHMENT_AP, "text",
                ResManager.loadKDString("附件 ({0})", "ActEvalObjDetailEdit_1", "opmc-epa-formplugin", new Object[]{attchmentCount}));
    }


    private void hidePanelap() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"actevaldetial"});
    }

    /**
     * showOpentVector and showCloseVector always set the two right-panel vectors to opposite
     * visibilities, so exactly one of them is shown.
     */
    private void showOpentVector() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"openrightvectorap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"closerightvectorap"});
    }

    private void showCloseVector() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"openrightvectorap"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"closerightvectorap"});
    }

    /**
     * Fills the header from the performance file and the person record through dotted property
     * paths: avatar, name and file number. The organization and position rows are filled when
     * their names are present; when a name is null, the row is hidden together with its separator
     * line.
     */
    private void setPersonInfo() {
        DynamicObject evalObj = this.getView().getModel().getDataEntity();
        Image headSculpture = this.getView().getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));
        this.setLabelText("name", evalObj.getString("perffile.name"));
        this.setLabelText("number", evalObj.getString("perffile.billno"));
        String adminorgName = evalObj.getString("perffile.adminorg.name");
        if (adminorgName != null){
            this.setLabelText("adminorg", adminorgName);
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"adminorg","adminorgline"});
        }

        String positonName = evalObj.getString("perffile.position.name");
        if (positonName != null){
            this.setLabelText("position", positonName);
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"position","positionline"});
        }
    }

    /**
     * Turns the task status code into the badge text and its colours, each taken from the matching
     * AssessStatusEnum constant. Only the six codes listed are handled; any other code leaves the
     * badge text and style as they were. The task must exist here, because its status is read
     * without a null check.
     */
    private void setAssessStatus() {
        Long taskId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("taskId"));
        DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(taskId);
        String taskstatus = taskInfo.getString("taskstatus");
        switch (taskstatus) {
            case "20":
                this.setLabelText("assessstatus",
                        ResManager.loadKDString("待评估", "ActEvalObjDetailEdit_2", "opmc-epa-formplugin"));
                this.setAssessStatusStyles(AssessStatusEnum.ASSESS_WAITING.getForeColor(),
                        AssessStatusEnum.ASSESS_WAITING.getBgColor(), AssessStatusEnum.ASSESS_WAITING.getBorderColor());
                break;
            case "30":
                this.setLabelText("assessstatus",
                        ResManager.loadKDString("评估中", "ActEvalObjDetailEdit_3", "opmc-epa-formplugin"));
                this.setAssessStatusStyles(AssessStatusEnum.ASSESSING.getForeColor(),
                        AssessStatusEnum.ASSESSING.getBgColor(), AssessStatusEnum.ASSESSING.getBorderColor());
                break;
            case "40":
                this.setLabelText("assessstatus",
                        ResManager.loadKDString("已评估", "ActEvalObjDetailEdit_4", "opmc-epa-formplugin"));
                this.setAssessStatusStyles(AssessStatusEnum.ASSESSED.getForeColor(), AssessStatusEnum.ASSESSED.getBgColor(),
                        AssessStatusEnum.ASSESSED.getBorderColor());
                break;
            case "60":
                this.setLabelText("assessstatus",
                        ResManager.loadKDString("已失效", "ActEvalObjDetailEdit_5", "opmc-epa-formplugin"));
                this.setAssessStatusStyles(AssessStatusEnum.EXPIRED.getForeColor(), AssessStatusEnum.EXPIRED.getBgColor(),
                        AssessStatusEnum.EXPIRED.getBorderColor());
                break;
            case "80":
                this.setLabelText("assessstatus",
                        ResManager.loadKDString("已退回", "ActEvalObjDetailEdit_6", "opmc-epa-formplugin"));
                this.setAssessStatusStyles(AssessStatusEnum.RETURNED.getForeColor(), AssessStatusEnum.RETURNED.getBgColor(),
                        AssessStatusEnum.RETURNED.getBorderColor());
                break;
            case "90":
                this.setLabelText("assessstatus",
                        ResManager.loadKDString("已挂起", "ActEvalObjDetailEdit_7", "opmc-epa-formplugin"));
                this.setAssessStatusStyles(AssessStatusEnum.PENDING.getForeColor(), AssessStatusEnum.PENDING.getBgColor(),
                        AssessStatusEnum.PENDING.getBorderColor());
                break;
            default:
                break;
        }
    }

    /**
     * Applies the badge colours through three control-metadata updates: "fc" sets the label's text
     * colour, "bc" sets the panel's background, and a nested style map {"s":{"b":{...}}} sets all
     * four borders. For a border colour X, each side becomes "1px_solid_X".
     */
    private void setAssessStatusStyles(String foreColor, String bgColor, String borderColor) {
        Map<String, Object> foreColorMap = new HashMap<>(16);
        foreColorMap.put("fc", foreColor);
        this.getView().updateControlMetadata("assessstatus", foreColorMap);

        Map<String, Object> bgColorMap = new HashMap<>(16);
        bgColorMap.put("bc", bgColor);
        this.getView().updateControlMetadata("assessstatusap", bgColorMap);

        Map<String, Object> borderMap = new HashMap<>(16);
        borderMap.put("r", "1px_solid_" + borderColor);
        borderMap.put("l", "1px_solid_" + borderColor);
        borderMap.put("t", "1px_solid_" + borderColor);
        borderMap.put("b", "1px_solid_" + borderColor);

        Map<String, Object> statusapMap = new HashMap<>(16);
        statusapMap.put("b", borderMap);

        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put("s", statusapMap);
        this.getView().updateControlMetadata("assessstatusap", styleMap);

    }

    /**
     * Builds every embedded page. The summary page is opened first, with no score coefficient. The
     * area pages follow. Then the rule flags are cached, the person-info hover tip is added if
     * needed, and the allow-exceed panel is hidden.
     */
    private void showEvaluationView(DynamicObject assessform) {
        Long taskId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("taskId"));
        DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(taskId);
        this.showSumAreaView(taskInfo, assessform, null);
        showAreaEvaluationView(assessform, taskId, taskInfo);
        setSumperflevelCache(assessform);
        setAllowexceedCache(assessform);
        showPersonInfoTips(assessform);
        hideAllowexceed();
    }

    /**
     * Copies the rule's upper and lower score-limit flags and values into the page cache as
     * strings. A limit of 120.00 is stored as "120.00" because toPlainString keeps the scale.
     */
    private void setAllowexceedCache(DynamicObject assessformDy) {
        boolean allowexceedupper = assessformDy.getBoolean("allowexceedupper");
        this.getPageCache().put("allowexceedupper", String.valueOf(allowexceedupper));
        BigDecimal limitmaxscore = assessformDy.getBigDecimal("limitmaxscore");
        this.getPageCache().put("limitmaxscore", limitmaxscore.toPlainString());
        boolean allowexceedlower = assessformDy.getBoolean("allowexceedlower");
        this.getPageCache().put("allowexceedlower", String.valueOf(allowexceedlower));
        BigDecimal limitminscore = assessformDy.getBigDecimal("limitminscore");
        this.getPageCache().put("limitminscore", limitminscore.toPlainString());
    }

    /**
     * Caches "true" when the rule has a summary performance level configured, and "false" when
     * sumperflevel.id is null.
     */
    private void setSumperflevelCache(DynamicObject assessformDy) {
        if (assessformDy.getString("sumperflevel.id") == null) {
            this.getPageCache().put("sumperflevel", "false");
        } else {
            this.getPageCache().put("sumperflevel", "true");
        }
    }

    /**
     * Adds a hover tip that shows the epa_personinfo bill on the name label. This happens only
     * when the employee-info configuration marks at least one field as shown other than
     * headsculpture, name and number, which the header already displays. Entries with no field are
     * skipped. The configuration must exist, because its entry collection is read directly.
     */
    private void showPersonInfoTips(DynamicObject assessformDy){
        // 绩效考核综合卡片配置 or 考核规则设置
        // epa_empinfoconfig
        DynamicObject empInfoConfDy =  EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(assessformDy.getLong("empinfoconf"));
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        List<String> blackList = Arrays.asList("headsculpture", "name", "number");
        Boolean isShowPersonInfoTips = false;
        for (DynamicObject empInfo : empInfoConfEntry){
            DynamicObject field = empInfo.getDynamicObject("areafield");
            if (field == null){
                continue;
            }
            String fieldKey = field.getString("number");
            if (blackList.contains(fieldKey)){
                continue;
            }
            if (empInfo.getBoolean("isshow")){
                isShowPersonInfoTips = true;
                break;
            }
        }

        if (isShowPersonInfoTips){
            Tips tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setShowIcon(Boolean.FALSE);
            tips.setPlace("bottom");
            tips.setBillno("epa_personinfo");
            tips.setType("bill");
            Label nameLab = this.getControl("name");
            nameLab.addTips(tips);
        }

    }


    private void hideAllowexceed() {
        getView().setVisible(Boolean.FALSE,new String[]{"allowexceedap"});
    }

    private void showEvaluationView() {
        DynamicObject executeScheme = APP_SERVICE.queryExecuteScheme(this.getModel().getDataEntity().getLong("activity.executescheme.id"));
        this.showEvaluationView(executeScheme);
    }

    /**
     * Fills the activity name, period, assessment scope and score-system labels. The scope comes
     * from the execution scheme that is looked up through the activity id, not from the assessment
     * rule.
     */
    private void setActivityInfo(DynamicObject assessform) {
        DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject("activity");
        this.setLabelText("activitynamelab", activityDy.getString("name"));
        this.setLabelText("periodlab", activityDy.getString("period"));
        Long activityId = this.getModel().getDataEntity().getLong("activity.id");
        Long executeSchemeId = APP_SERVICE.queryExecuteSchemeByActivityID(activityId);
        DynamicObject executeScheme = APP_SERVICE.queryExecuteScheme(executeSchemeId);
        this.setLabelText("assessscopelab", executeScheme.getString("assessscope.name"));
        this.setLabelText("scoresystemlab", assessform.getString("scoresystem.name"));
    }

    /**
     * Returns a map from task id to indicator ids. A null or empty task list returns an empty map
     * without calling the service.
     */
    public Map<Long,List<Long>> getTaskIndsOfMerge(List<Long> taskIds){
        Map<Long, List<Long>> map = new HashMap<>(16);
        if (taskIds != null && !taskIds.isEmpty()) {
            // 获取任务对应的指标信息,任务id，指标列表
            map = APP_SERVICE.queryTaskIndicators(taskIds);
        }
        return map;
    }

    /**
     * Returns the union of the taskId parameter and the ids in the mergeTaskIds JSON array. The
     * set removes duplicates: taskId "5" with mergeTaskIds "[5,6]" gives {5,6}. A blank taskId is
     * left out and an empty merge string adds nothing.
     */
    public Set<Long> getAllTaskIdIncludeMerge(){
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");

        Set<Long> taskIds = new HashSet<>(16);
        if (!HRStringUtils.isBlank(taskId)) {
            taskIds.add(Long.parseLong(taskId));
        }

        // 获取合并任务数据中的任务id
        String mergeTaskIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
        if (HRStringUtils.isNotEmpty(mergeTaskIdsStr)) {
            List<Long> mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr, List.class);
            if (mergeTaskIds != null){
                taskIds.addAll(mergeTaskIds);
            }
        }
        return taskIds;
    }

    /**
     * In cross-node mode, records how many times each task#indicator pair occurs across all merged
     * tasks. The snapshot is stored as JSON under CURRENT_PAGE_MERGE_INDS in this page's cache and
     * in the parent's cache. isChangeOfCross compares against it on save, and the rollback and
     * cross-submit dialogs receive it. An empty snapshot is not stored.
     */
    public void cacheCurrentPageCrossInds(){
        if (this.isCrossEval()){
            Set<Long> taskIds = getAllTaskIdIncludeMerge();
            List<Long> taskIdList = new ArrayList<>(10);
            taskIdList.addAll(taskIds);
            Map<Long, List<Long>> indsMap = getTaskIndsOfMerge(taskIdList);
            // 任务id#指标id，
            if (indsMap != null) {
                Map<String, Integer> taskIndCountMap = change2TaskIndCountMap(indsMap);
                if (!taskIndCountMap.isEmpty()){
                    this.getPageCache().put("CURRENT_PAGE_MERGE_INDS", JSON.toJSONString(taskIndCountMap));
                    // This line reads the parent view without a null check, so in cross-node mode
                    // the page is expected to be opened from a parent form.
                    this.getView().getParentView().getPageCache().put("CURRENT_PAGE_MERGE_INDS", JSON.toJSONString(taskIndCountMap));
                }
            }
        }
    }

    /**
     * Flattens task→indicators into "taskId#indicatorId"→count. Null entries, null keys, empty
     * lists and null indicator ids are skipped. Example: {5:[11,12,11]} gives {"5#11":2,
     * "5#12":1}.
     */
    public Map<String,Integer> change2TaskIndCountMap(Map<Long, List<Long>> indsMap) {
        Map<String, Integer> taskIndCountMap = new HashMap<>(16);
        if (indsMap != null) {
            for (Map.Entry<Long, List<Long>> entry : indsMap.entrySet()) {
                if (entry == null) {
                    continue;
                }
                Long taskIdTmp = entry.getKey();
                // 记录任务存在的指标id
                List<Long> indList = entry.getValue();
                if (taskIdTmp != null && indList != null && !indList.isEmpty()){
                    for (Long indicatorId : indList) {
                        if (indicatorId == null) {
                            continue;
                        }
                        String key = taskIdTmp + "#" + indicatorId;
                        Integer count = taskIndCountMap.get(key) == null ? 0 : taskIndCountMap.get(key);
                        taskIndCountMap.put(key, count + 1);
                    }
                }

            }
        }
        return taskIndCountMap;
    }

    /**
     * 是否跨节点评估
     */
    public boolean isCrossEval() {
        // True only when the isCrossEvaluate custom parameter is Boolean TRUE; a missing or false
        // parameter means ordinary evaluation.
        Boolean isCrossEvaluate = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCrossEvaluate");
        if (isCrossEvaluate != null && isCrossEvaluate) {
            return true;
        }
        return false;
    }

    /**
     * Opens one embedded page per visible area, in the rule's seq order, inside a column container
     * built here. Non-custom areas need their instance row from areaentry (matched by area
     * configuration id), must have indicator entries for this task (or for the merged tasks), and
     * must be marked displayable by the node's permission settings. Custom areas appear only
     * outside cross-node mode. The child page ids are cached for save and submit.
     */
    private void showAreaEvaluationView(DynamicObject assessformDy, Long taskId, DynamicObject taskInfo) {
        // Sorts the rule's area entries by seq ascending. The container key "asstableap" + i uses
        // the position in this sorted list, so if areas are skipped the keys have gaps.
        List<DynamicObject> areaList = assessformDy.getDynamicObjectCollection("areaconfentry").stream().sorted(Comparator.comparing(obj -> obj.getInt("seq"))).collect(Collectors.toList());
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentry");
        Map<Long, DynamicObject> areaEntryMap = new HashMap<>(16);
        if (areaEntry != null) {
            for (DynamicObject entry : areaEntry) {
                if (entry != null) {
                    // Indexes this record's area instance rows by area configuration id so that
                    // each rule entry can find its instance row.
                    long areaConfId = entry.getLong("areaconf");
                    areaEntryMap.put(areaConfId, entry);
                }
            }
        }

        // 查询当前评估对象，当前任务的评估记录
        Map<String, Object> evalRecordMap = APP_SERVICE.queryAreaEvalRecord(taskId);

        // 容器面板
        FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableap").setDirection("column")
                .setAlignItems("stretch").setJustifyContent("flex-start").setMarginLeft("10px")
                .setMarginLeft("10px").setWrap(false).setGrow(1).setShrink(0)
                .build();
        // 评估页面，子面板id
        List<String> subEvalRecordPageList = new ArrayList<>(10);
        // Collects only the normative-indicator and plus/minus area pages. calTotalScoreFirst adds
        // up their scores for the initial total.
        List<String> subEvalGenAndSubPageList = new ArrayList<>(10);
        // If the run node has no definition record, the definition id stays 0 and the permission
        // queries below receive 0.
        DynamicObject ruNodeDy = APP_SERVICE.queryFlowDefNodeIdByruNodeId(taskInfo.getLong("flowrunode.id"));
        long flowNodeDefId = 0L;
        if (ruNodeDy != null) {
            flowNodeDefId = ruNodeDy.getLong("flownodedef.id");
        }
        List<ContentAreaEntryEvaDto> processPermSetting =
                getProcessPermSetting(flowNodeDefId);
        // 获取动态权限
        Long processPermSettingId = this.getProcessPermSettingId();
        // The "weight" entry of the scope map is cached as areaWeigthDisplay.
        // showAreaSubTotalAndTotal appends area weights to names only when this value equals
        // "display".
        Map<String, Object> permScopeMap = APP_SERVICE.queryProcessPermSettingScopeNew(processPermSettingId, flowNodeDefId);

        // Permission entries keyed by getAreaPageInsId. isShowArea and showCommonAreaView look
        // them up by area configuration id.
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap =
                convert2MapByAreaConf(processPermSetting);

        if (permScopeMap != null){
            String display = (String) permScopeMap.get("weight");
            this.getView().getPageCache().put("areaWeigthDisplay", display);
        }

        for (int i = 0; i < areaList.size(); i++) {
            String assTableItem = "asstableap" + i;
            DynamicObject areaDy = areaList.get(i);
            Long arearegId = areaDy.getLong("areareg.id");
            long areaConfIdForm = areaDy.getLong("areaconf");

            if (!AssessRuleConstants.CUSTOM_AREA_PK.equals(arearegId)) {
                // Every non-custom rule area must have an instance row for this record, because
                // the row's fields are read without a null check.
                DynamicObject areaInsDy = areaEntryMap.get(areaConfIdForm);
                Long insId = areaInsDy.getLong("areains");
                Long areaConfId = areaInsDy.getLong("areaconf");
                Boolean isCrossEvaluate = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCrossEvaluate");

                Map<Long, List<Long>> areaRegIndicaMap = new HashMap<>();
                // 获取合并任务数据中的任务id和指标id
                String mergeTaskIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
                String mergeTaskIndsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskInds");
                // When both merge parameters are present, the indicator ids this area may show are
                // gathered under the area instance id. With more than one merged task, the lists
                // for this instance from every merged task are concatenated. With one, that task's
                // map is used as it is.
                if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
                    List<Long> mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr, List.class);
                    Map<Long, Map<Long, List<Long>>> mergeTaskInds = (Map<Long, Map<Long, List<Long>>>) JSON.parseObject(mergeTaskIndsStr, Map.class);
                 if (mergeTaskInds.size() > 1) {
                     List<Long> areaIndList = new ArrayList<>(10);
                     for (int j = 0; j < mergeTaskIds.size(); j++) {
                         Long taskItemId = mergeTaskIds.get(j);
                         Map<Long, List<Long>> areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
                         if (areaRegIndicaItemMap.containsKey(insId)) {
                             List<Long> areaIndItemList = areaRegIndicaItemMap.get(insId);
                             areaIndList.addAll(areaIndItemList);
                         }
                     }
                     areaRegIndicaMap.put(insId, areaIndList);

                 } else {
                     areaRegIndicaMap = mergeTaskInds.get(taskId);
                 }
                }


                // 加减分机制&&跨节点不显示无“是否显示跨节点评估按钮”字段
                if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(arearegId)
                        && this.isCrossEval()){
                    // 查询加减分机制配置
                    DynamicObject confObj = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(areaConfId);
                    // In cross-node mode a plus/minus area is skipped unless its configuration has
                    // iscrossscore set. Outside cross-node mode this check does not run.
                    boolean iscrossscore = confObj.getBoolean("iscrossscore");
                    if (!iscrossscore){
                        // 不是跨节点要素
                        continue;
                    }
                }
                // Asks whether this area instance has indicator rows to evaluate, taking into
                // account the cross-node flag and the merged-task indicator map built above. An
                // area with none is not opened even if permissions allow it.
                boolean existIndicatorEntry = APP_SERVICE.queryObjIndicatorAreaEntry(arearegId, insId, isCrossEvaluate, areaRegIndicaMap);

                boolean showArea = isShowArea(areaEntryEvaDtoMap, areaConfId);
                if (existIndicatorEntry && showArea) {
                    ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(areaConfId);
                    showCommonAreaView(assTableItem, areaInsDy, assessformDy, assTableFlex, taskInfo, evalRecordMap, subEvalRecordPageList,areaEntryEvaDto,subEvalGenAndSubPageList,permScopeMap);
                }
            } else {
                // Custom areas have no instance row in areaentry, so the rule's own area
                // configuration id is used for the permission lookup.
                boolean showArea = isShowArea(areaEntryEvaDtoMap, areaConfIdForm);
                if (showArea && !this.isCrossEval()){
                    showCustomAreaView(assTableItem, assessformDy, areaConfIdForm, assTableFlex, taskInfo, subEvalRecordPageList);
                }
            }
        }
        // 设置评估页面ID
        this.getView().getPageCache().put("subEvalRecordPageList", SerializationUtils.toJsonString(subEvalRecordPageList));
        // The two page-id lists are stored as JSON. Save, submit, calculation and rollback all
        // read these lists to find the child pages, and an area that was not opened here is not in
        // either list.
        this.getView().getPageCache().put("subEvalGenAndSubPageList", SerializationUtils.toJsonString(subEvalGenAndSubPageList));
        // The container's metadata is sent once, after the loop, so it includes every panel that
        // the area methods added to it.
        this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());

    }

    /**
     * An area is shown only if it has a permission entry with a display flag of true. A missing
     * entry or a null flag hides it.
     */
    private boolean isShowArea(Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap, Long areaConfId) {
        boolean isShowArea = false;
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(areaConfId);
        if (areaEntryEvaDto != null){
            Boolean areaDisplayItem = areaEntryEvaDto.getAreaDisplayItem();
            if (areaDisplayItem != null){
                isShowArea = areaDisplayItem;
            }
        }
        return isShowArea;
    }

    /**
     * Null entries are skipped. If two entries share a page instance id, the later one replaces
     * the earlier one.
     */
    private Map<Long,ContentAreaEntryEvaDto> convert2MapByAreaConf(List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos) {
        Map<Long, ContentAreaEntryEvaDto> returnMap = new HashMap<>(16);
        if (contentAreaEntryEvaDtos != null){
            for (ContentAreaEntryEvaDto areaEntryEvaDto : contentAreaEntryEvaDtos) {
                if (areaEntryEvaDto == null){
                    continue;
                }
                Long areaPageInsId = areaEntryEvaDto.getAreaPageInsId();
                returnMap.put(areaPageInsId, areaEntryEvaDto);
            }
        }
        return returnMap;
    }

    private List<ContentAreaEntryEvaDto> getProcessPermSetting(long flowNodeDefId) {
        Long processPermSetting = this.getProcessPermSettingId();
        return APP_SERVICE.queryProcessPermSettingByKeyFieldNew(processPermSetting,flowNodeDefId);
    }

    /**
     * Returns the activity's dynamic-permission id, or 0 when the record has no activity.
     */
    private Long getProcessPermSettingId() {
        DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject("activity");
        Long processpermsetting = 0L;
        if (activityDy != null){
            processpermsetting = (Long) activityDy.get("dynamicpermission.id");
        }
        return processpermsetting;
    }

    /**
     * Adds a white panel for one area to the container and opens the area's evaluation page inside
     * it. The form id comes from the area registration through AreaRegEnum. The close callback
     * uses that form id as its action id. The child receives the rule settings, field permissions,
     * cross-node and merge parameters, and the record and task ids it needs to create or edit its
     * evaluation record.
     */
    private void showCommonAreaView(String assTableItem, DynamicObject areaInsDy, DynamicObject assessformDy, FlexPanelAp assTableFlex, DynamicObject taskInfo, Map<String, Object> evalRecordMap, List<String> subEvalRecordPageList, ContentAreaEntryEvaDto areaEntryEvaDto, List<String> subEvalGenAndSubPageList, Map<String, Object> permScopeMap) {
        // 评估面板
        FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(assTableItem).setMarginBottom("10px")
                .setGrow(0).setShrink(0).setBackColor("#ffffff").build();
        assTableFlex.getItems().add(tableItemAp);
        Long confId = areaInsDy.getLong("areaconf");
        long areaInstanceId = areaInsDy.getLong("areains");
        DynamicObject areaReg = areaInsDy.getDynamicObject("areareg");
        Long areaRegId = areaReg.getLong("id");
        Long taskId = (Long) taskInfo.getPkValue();

        // 评估记录
        Object areaRecordId = evalRecordMap.get(taskId + "" + areaInstanceId);
        // AreaRegEnum.get(areaRegId) chooses which evaluation page form this area uses.
        AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);

        String formId = areaRegEnum.getEvalObjAreaPageIdOfEval();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Without an existing record, the child opens as ADDNEW when this page is EDIT or ADDNEW,
        // and as VIEW in every other status. With a record, it opens that record by primary key in
        // this page's own status.
        if (areaRecordId == null) {
            // 无基础评估记录，设置可编辑状态
            status = status == OperationStatus.EDIT || status == OperationStatus.ADDNEW ? OperationStatus.ADDNEW : OperationStatus.VIEW;
        } else {
            showParameter.setPkId(areaRecordId);
        }
        // 设置跨节点权重传参
        Boolean isCrossEvaluate = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCrossEvaluate");
        // 获取合并任务数据中的任务id和指标id
        String mergeTaskIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
        // The merge parameters are passed on to the child unchanged, as strings, so the child can
        // filter indicators the same way this page does.
        String mergeTaskIndsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskInds");

        if (areaEntryEvaDto != null){
            showParameter.setCustomParam("fieldPermSettingJsonStr",JSON.toJSONString(areaEntryEvaDto.getContentfieldentry()));
        }
        // 动态权限
        String weightDisplay = "";
        // weightDisplay stays an empty string when there is no permission scope, and the child
        // always receives the parameter.
        if (permScopeMap != null){
            weightDisplay = (String) permScopeMap.get("weight");
        }
        showParameter.setCustomParam("weightDisplay",weightDisplay);

        showParameter.setCustomParam("isCrossEvaluate",isCrossEvaluate);
        showParameter.setCustomParam("mergeTaskIds",mergeTaskIdsStr);
        showParameter.setCustomParam("mergeTaskInds",mergeTaskIndsStr);
        // preRoleIsCrossNode is written by showBackBtn. It is null when the task is the first node
        // and first role, because the key is then never set.
        showParameter.setCustomParam("preRoleIsCrossNode",this.getView().getPageCache().get("preRoleIsCrossNode"));

        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(assTableItem);
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.setCustomParam("confid", confId);
        setAssessFormParamInfo(assessformDy, showParameter);
        showParameter.setCustomParam("area", areaInstanceId);
        setAreaEvalRecordInitField(taskInfo, showParameter);
        // The page id is read from the parameter before showForm, so it is the id the child page
        // will use. Save and validation later look the child up by this id.
        subEvalRecordPageList.add(showParameter.getPageId());

        //生成的规范指标要素 加减分加入到判断中 才去有名分数
        if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)
                || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)){
            subEvalGenAndSubPageList.add(showParameter.getPageId());
        }

        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the page for a custom area. If the rule has no entry for confId, nothing is added. An
     * existing custom record supplies the primary key and its iscanedit flag, and iscanedit false
     * forces VIEW. Unlike common areas, the "area" parameter here is the record id, which is null
     * for a new record. Custom pages are not added to the list that calTotalScoreFirst uses.
     */
    private void showCustomAreaView(String assTableItem, DynamicObject assessformDy, Long confId, FlexPanelAp assTableFlex, DynamicObject taskInfo, List<String> subEvalRecordPageList) {
        List<DynamicObject> customAreaList = assessformDy.getDynamicObjectCollection("areaconfentry").stream().filter(obj -> obj.getLong("areaconf") == confId).collect(Collectors.toList());
        if (!customAreaList.isEmpty()) {
            DynamicObject customArea = customAreaList.get(0);
            FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(assTableItem).setMarginBottom("10px")
                    .setShrink(0).setBackColor("#ffffff").build();
            assTableFlex.getItems().add(tableItemAp);
            DynamicObject areaReg = customArea.getDynamicObject("areareg");
            Long areaRegId = areaReg.getLong("id");
            Long taskId = (Long) taskInfo.getPkValue();
            // 评估记录
            DynamicObject customAreaIns = APP_SERVICE.queryCustomAreaEvalRecordByConfId(taskId, confId);
            Long areaRecordId = null;
            boolean isCanEdit = true;
            if (customAreaIns != null) {
                areaRecordId = (Long) customAreaIns.getPkValue();
                isCanEdit = customAreaIns.getBoolean("iscanedit");
            }
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);

            String formId = areaRegEnum.getEvalObjAreaPageIdOfEval();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(formId);
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (areaRecordId == null) {
                // 无基础评估记录，设置可编辑状态
                status = status == OperationStatus.EDIT || status == OperationStatus.ADDNEW ? OperationStatus.ADDNEW : OperationStatus.VIEW;
            } else {
                showParameter.setPkId(areaRecordId);
            }
            showParameter.setStatus(status);
            // 是否可编辑
            if (!isCanEdit) {
                // A record marked as not editable overrides the status chosen above, so the custom
                // area opens read-only even when this page is in edit status.
                showParameter.setStatus(OperationStatus.VIEW);
            }
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(assTableItem);
            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
            showParameter.setCustomParam("areaconf", confId);
            showParameter.setCustomParam("confid", confId);
            showParameter.setCustomParam("taskId", taskId);
            setAssessFormParamInfo(assessformDy, showParameter);
            showParameter.setCustomParam("area", areaRecordId);
            setAreaEvalRecordInitField(taskInfo, showParameter);
            subEvalRecordPageList.add(showParameter.getPageId());

            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * The label control must exist; a key with no control fails when its text is set.
     */
    private void setLabelText(String label, String text) {
        Label activityNameLab = this.getControl(label);
        activityNameLab.setText(text);
    }

    /**
     * Opens the summary-score page in sumareaap. ose is cached as param_ose, or removed when null.
     * If the summary configuration is not shown in the flow, the panel is hidden and nothing is
     * opened, which leaves sumareapageid empty, so later summary save, validation and total
     * updates do nothing.
     */
    private void showSumAreaView(DynamicObject taskInfo, DynamicObject assessformDy, BigDecimal ose) {
        // 将总得分系数保存在缓存中
        if (ose == null) {
            this.getView().getPageCache().remove("param_ose");
        } else {
            this.getView().getPageCache().put("param_ose", ose.toString());
        }
        //查询总分配置
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
        this.getView().setVisible(isShowInFlow, new String[]{"sumareainfoap"});
        if (!isShowInFlow) {
            return;//隐藏后就不加载功能界面了
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //是否显示过了
        DynamicObject[] sumAreaEvalRecords = APP_SERVICE.querySumAreaEvalRecordDesc(this.getModel().getDataEntity().getLong("id"));
        //查不到记录
        DynamicObject sumAreaEvalRecordOfCurr = Arrays.stream(sumAreaEvalRecords).filter(
                sumAreaEvalRecord ->
                        sumAreaEvalRecord.getLong("flowrutask.id") == taskInfo.getLong("id"))
                .findFirst().orElse(null);
        // Only the record that belongs to the current task is reused. Without one, the page opens
        // as ADDNEW when this page is EDIT and as VIEW otherwise; unlike the area pages, ADDNEW
        // here does not carry over.
        if (ObjectUtils.isEmpty(sumAreaEvalRecordOfCurr)) {
            status = status == OperationStatus.EDIT ? OperationStatus.ADDNEW : OperationStatus.VIEW;
        } else {
            showParameter.setPkId(sumAreaEvalRecordOfCurr.getLong("id"));
        }
        showParameter.setStatus(status);
        showParameter.setFormId("epa_evalsumareains");
        showParameter.setCustomParam("param_config_id", sumConf.getPkValue());
        showParameter.setCustomParam("param_assess_form_id", assessformDy.getPkValue());
        // ruleId caches the assessment rule's primary key as a string.
        this.getView().getPageCache().put("ruleId", assessformDy.getPkValue().toString());

        // 总评值区间最大最小值
        BigDecimal scoreSysMaxScore = BigDecimal.ZERO;
        // The score system's max and min default to 0 when the score system is missing or a value
        // is null, and they are passed as plain strings such as "100" or "0".
        BigDecimal scoreSysMinScore = BigDecimal.ZERO;
        Long scoreSystemId = assessformDy.getDynamicObject("scoresystem").getLong("id");
        DynamicObject scoreSystemDy = APP_SERVICE.queryScoreSystemById(scoreSystemId);
        if (scoreSystemDy != null){
            scoreSysMaxScore = (scoreSystemDy.getBigDecimal("maxscore")==null ? BigDecimal.ZERO: scoreSystemDy.getBigDecimal("maxscore"));
            scoreSysMinScore = (scoreSystemDy.getBigDecimal("minscore")==null ? BigDecimal.ZERO: scoreSystemDy.getBigDecimal("minscore"));
        }
        showParameter.setCustomParam("scoreSysMaxScoreString", scoreSysMaxScore.toPlainString());
        showParameter.setCustomParam("scoreSysMinScoreString", scoreSysMinScore.toPlainString());

        setAssessFormParamInfo(assessformDy, showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("sumareaap");
        setAreaEvalRecordInitField(taskInfo, showParameter);

        // Selects the permission entry whose key equals the summary configuration id, and passes
        // its field settings as JSON when one exists.
        List<ContentAreaEntryEvaDto> sumProcessPermSetting = getSumProcessPermSetting(taskInfo,assessformDy.getLong("sumconf"));
        Map<Long, ContentAreaEntryEvaDto> sumEntryEvaDtoMap = convert2MapByAreaConf(sumProcessPermSetting);
        // 动态权限
        ContentAreaEntryEvaDto sumEntryEvaDto = sumEntryEvaDtoMap.get(assessformDy.getLong("sumconf"));
        if (sumEntryEvaDto != null){
            showParameter.setCustomParam("sumPermSettingJsonStr",JSON.toJSONString(sumEntryEvaDto.getContentfieldentry()));
        }

        //获取缓存中的评估和评级值
        String evalCacheVal = this.getView().getPageCache().get("evalValue");
        // evalValue is forwarded only when cached. saveSumAreaPage removes it after the summary
        // page is saved.
        if (evalCacheVal != null) {
            showParameter.setCustomParam("evalValue", evalCacheVal);
        }
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
        // sumAreaPageId is always cached, but the sumareapageid field is written only when the
        // summary page is not read-only. Save, validation, calculation and the submit dialog read
        // the field, so a view-only summary page is left out of them.
        this.getView().getPageCache().put("sumAreaPageId", showParameter.getPageId());
        if (status != OperationStatus.VIEW) {
            this.getView().getModel().setValue("sumareapageid", showParameter.getPageId());
        }

        // The history cards are built from all summary records for this evaluation, not only from
        // the current task's record.
        showSumAreaEvalRecordView(assessformDy, sumAreaEvalRecords, sumConf);
    }



    /**
     * Like getProcessPermSetting, but the node definition is resolved from the task's run node
     * here. The run node must have a definition record, because it is read without a null check.
     */
    private List<ContentAreaEntryEvaDto> getSumProcessPermSetting(DynamicObject taskInfo,Long areaConfigId) {
        Long processpermsetting = this.getProcessPermSettingId();
        DynamicObject ruNodeDy =
                APP_SERVICE.queryFlowDefNodeIdByruNodeId(taskInfo.getLong("flowrunode.id"));

        return APP_SERVICE.queryProcessPermSettingByKeyFieldNew(processpermsetting, ruNodeDy.getLong("flownodedef.id"));
    }


    /**
     * Hides the overall-score and overall-level labels and their separator before data binding,
     * then decides whether the back button is shown for this task.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(false, new String[]{"oselabel", "olelabel", "oseline"});
        Long taskId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("taskId"));

        // 返回按钮的显示与隐藏
        this.showBackBtn(taskId);
    }

    /**
     * On the first node's first role there is nothing to return to, so the back button is hidden,
     * and so is batch reject on a multi-evaluation parent. Otherwise preRoleIsCrossNode is cached
     * as "true" or "false" for the area pages.
     */
    private void showBackBtn(Long taskId) {
        // 查询当前节点是否为流程的第一个节点的第一个角色
        boolean firstNodeAndRole =
                APP_SERVICE.isFirstNodeAndRole(taskId);
        if (firstNodeAndRole) {
            this.getView().setVisible(false, new String[]{"bar_back"});
            // 隐藏批量退回操作
            this.isShowBatchReject(false);
        }else{
            boolean crossNodeOfPreRule = APP_SERVICE.isCrossNodeOfPreRole(taskId);
            this.getView().getPageCache().put("preRoleIsCrossNode","false");
            if(crossNodeOfPreRule){
                this.getView().getPageCache().put("preRoleIsCrossNode","true");
            }
        }
    }

    /**
     * Acts only when the parent is the multi-evaluation form. The visibility change is made on the
     * parent view and forwarded with sendFormAction.
     */
    private void isShowBatchReject(boolean isShow) {
        //父页面
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String parentViewEntityId = parentView.getEntityId();
            if ("epa_actevalobj_eval_multi".equals(parentViewEntityId)) {
                parentView.setVisible(isShow, new String[]{"reject"});
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Rebuilds the summary-record card entry from this evaluation's summary records whose task is
     * PROCESSED. If there are none, the record panels are hidden. Rows are deleted and recreated
     * in init mode, so the entry holds no stale or duplicated rows. The page is then marked
     * unchanged, and each configured summary field is shown with its custom or default caption.
     */
    private void showSumAreaEvalRecordView(DynamicObject evalRuleDy, DynamicObject[] sumAreaEvalRecords, DynamicObject sumConf) {
        //被评估人的总评估推送
        //这里是已评估的任务 加减积分的评估有数据(总评和评级显示为空值)但是是未提交的评估 所以要过滤
        List<DynamicObject> recordList = Arrays.stream(sumAreaEvalRecords).filter(record -> StringUtils.equals(record.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())).collect(Collectors.toList());
        this.getView().setVisible(!ObjectUtils.isEmpty(recordList), new String[]{"recordopap", "sumarearecordap"});
        if (ObjectUtils.isEmpty(recordList)) {
            return;
        }
        this.closeSumAreaRecord();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The rows are deleted and created between beginInit and endInit, so that they are loaded
        // as initial data rather than as user edits.
        model.beginInit();
        //先删除再添加
        model.deleteEntryData("sumrecordentry");
        TableValueSetter vs = new TableValueSetter();
        vs.addField("handler");
        vs.addField("sumrecord");
        vs.addField("flowrunode");
        vs.addField("flowrurole");
        //添加数据
        for (DynamicObject recordDy : recordList) {
            // Each row holds values in the order of the addField calls: handler id, summary record
            // id, run node and run role.
            vs.addRow(new Object[]{recordDy.get("flowrutask.handler.id"),recordDy.getPkValue(), recordDy.get("flowrunode"), recordDy.get("flowrurole")});
        }
        model.batchCreateNewEntryRow("sumrecordentry", vs);

        DynamicObjectCollection sumRecordEntry = this.getModel().getEntryEntity("sumrecordentry");

        // 获取绩效等级
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(evalRuleDy.getLong("id"));


        for (DynamicObject sumRecord : sumRecordEntry) {
            // The copied fields are filled from the referenced objects, so every card shows node
            // weight, role weight, avatar and score without extra queries.
            sumRecord.set("nodeweight", sumRecord.get("flowrunode.nodeweight"));
            sumRecord.set("roleweight", sumRecord.get("flowrurole.roleweight"));
            sumRecord.set("handlerhead", sumRecord.get("handler.picturefield"));

            sumRecord.set("ose", sumRecord.get("sumrecord.ose"));
            // The stored level code is replaced by its localized caption from the rule's
            // performance levels. If no level matches, ole stays unset.
            perfLevelItems.stream().filter(
                    perfLevelItem -> HRStringUtils.equals(perfLevelItem.getValue(), sumRecord.getString("sumrecord.ole"))
            ).findFirst().ifPresent(comboItem -> {
                sumRecord.set("ole", comboItem.getCaption().getLocaleValue());
            });

        }


        model.endInit();
        this.getView().updateView("sumrecordentry");
        // Clears the dirty flag so that rebuilding the entry at load time does not count as a
        // change to this page.
        this.getModel().setDataChanged(false);
        CardEntry sumRecordCard = this.getControl("sumrecordentry");
        this.getView().setVisible(Boolean.FALSE, new String[]{"oseap", "oleap", "evalap"});
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        for (DynamicObject filedInfo : filedEntry) {
            DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            // isShow is always true here, so each configured field's "<number>ap" child panel is
            // made visible in every card row.
            boolean isShow = true;
            int size = sumRecordEntry.size();
            for (int i = 0; i < size; i++) {
                sumRecordCard.setChildVisible(isShow, i, new String[]{filedKey + "ap"});
            }
            Label filedNameLab = this.getView().getControl(filedKey + "lab");
            if (filedNameLab != null) {
                //查看是都有自定义名称,如果有直接覆盖
                String fieldCustName = filedInfo.getString("fieldcustname");
                // The custom caption wins when it is not empty. A full-width colon is appended, so
                // a field named Score shows "Score：".
                String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
                filedNameLab.setText(fieldName + "：");
            }
        }
    }

    /**
     * Loads the per-node evaluation history into evaluationlist once per page. After the first
     * load, clickedId is set to "sumrecordentry" and later clicks return early. The history
     * combines summary, adjustment, node and proxy records for this evaluation. Node values from
     * nodes later than the current task's node are blanked. The assembled data is passed as JSON
     * to the node-history page.
     */
    private void setDetailField(String  SUM_AREA_CLICKED) {
        Long taskId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("taskId"));
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        int numAccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");


        String clickedId = this.getPageCache().get("clickedId");
        // This early return comes before any panel changes, so a repeat click leaves the view
        // exactly as the first load left it.
        if (HRStringUtils.equals("sumrecordentry", clickedId)){
            return;
        }

        this.getPageCache().put("isHideSoePanel","false");
        this.setLabelText("indicatorlabel", ResManager.loadKDString("总评", "ActEvalObjDetailEdit_8", "opmc-epa-formplugin"));
        this.getView().setVisible(Boolean.FALSE, new String[]{"viewdetail","emptyap"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"otherevaltitle","evaluationlist"});
        this.setGrow(1,this.getView());
        Long actEvalObjId = (Long) this.getModel().getValue("id");
        // 所有总评记录
        DynamicObject[] sumRecord = APP_SERVICE.querySumRecordByActEvalObjId(actEvalObjId);
        // 所有加减记录
        DynamicObject[] adjRecord = APP_SERVICE.queryAdjRecordByActEvalObjId(actEvalObjId);
        // 所有环节(指标要素)
        DynamicObject[] ndrRecord = APP_SERVICE.queryNdrRecordByActEvalObjId(actEvalObjId);
        // 所有代评记录
        DynamicObject[] genAreaRecord = APP_SERVICE.queryGenRecordByActEvalObjId(actEvalObjId);

        // 所有代评的任务Id
        List<Long> genTaskIdList =  Arrays.asList(genAreaRecord).stream().map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
        // 所有环节Map
        Map<Long, String> ndrMap = Arrays.asList(ndrRecord).stream().collect(Collectors.toMap(x -> x.getLong("flowrunode"), y -> (y.getBigDecimal("sont").setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros()).toPlainString()));
        // 所有总评任务Id
        List<Long> sumTaskIdList = Arrays.asList(sumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());

        // Task ids from summary and proxy records, without duplicates. assembleSumEvalData
        // receives the task objects loaded here.
        List<Long> mergedList = Stream.concat(sumTaskIdList.stream(), genTaskIdList.stream()).distinct().collect(Collectors.toList());
        // 所有的任务Task
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);
        // Keyed by run node id. When several tasks share a node, the later one is kept.
        Map<Long, DynamicObject> taskNodeMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("flowrunode.id"), Function.identity(),(v1,v2)->v2));
        // 组装展示的数据
        LinkedHashMap<String, Object> nodeMap = assembleSumEvalData(taskObjs, adjRecord, sumRecord,assessForm);

        // The current task's permission configuration must contain flowrunodeIndex, because it is
        // unboxed without a check.
        Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(taskId);
        int currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
        for (Long flowrunodeKey : ndrMap.keySet()) {
            DynamicObject taskObj = taskNodeMap.get(flowrunodeKey);
            if(!HRObjectUtils.isEmpty(taskObj)) {
                int nodeIndex = taskObj.getInt("flowrunode.index");
                // Example: the current task is at node index 2 and a node's task is at index 3, so
                // that node's value is replaced by null and is not shown. Nodes with no matching
                // task keep their value.
                if (currentNodeIndex < nodeIndex) {
                    ndrMap.put(flowrunodeKey, null);
                }
            }
        }

        // The node-history page is opened in EDIT status inside the evaluationlist container, with
        // the history map and the node values as JSON strings.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_actevalind_flownode");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("evaluationlist");
        formShowParameter.setCustomParam("flowNodeMap", JSON.toJSONString(nodeMap));
        formShowParameter.setCustomParam("ndrMap", JSON.toJSONString(ndrMap));
        formShowParameter.setCustomParam("maxRoleCount", MAX_ROLE_COUNT);
        formShowParameter.setHasRight(Boolean.TRUE);
        this.getView().showForm(formShowParameter);
        this.getPageCache().put("clickedId", "sumrecordentry");
    }

    /**
     * Sets the grow property ("gr") of otherevalap. setDetailField uses 1 so the panel fills the
     * free space.
     */
    private void setGrow(int growVal,IFormView view) {
        Map<String, Object> propsMap = new HashMap<>(16);
        propsMap.put("gr", growVal);
        view.updateControlMetadata("otherevalap", propsMap);
    }

    /**
     * Builds the history map that the node page shows. Each key is
     * "runNodeId__SEPARATOR__nodeName__SEPARATOR__weight", and its value is a list of entries
     * holding role name, avatar, handler name and, where permitted, score, level and comment.
     * Adjustment entries are inserted first. Summary entries of PROCESSED tasks then follow from
     * the highest node index to the lowest. The LinkedHashMap keeps this insertion order in the
     * JSON.
     */
    private LinkedHashMap<String, Object> assembleSumEvalData(DynamicObject[] tasks, DynamicObject[] actEvalObjAdjRecord, DynamicObject[] actEvalObjSumRecord, DynamicObject assessForm) {
        // 最终结果
        LinkedHashMap<String, Object> evalRecordMap = new LinkedHashMap<>(16);
        // Number precision and rounding type come from the rule. Scores are rounded to numaccuracy
        // places and printed without trailing zeros, so with 2 places a rounded 85.50 prints as
        // "85.5".
        Long sumperflevelId = assessForm.getLong("sumperflevel.id");
        int numAccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        // 所有加减分任务Id
        List<Long> adjTaskIdList = Arrays.asList(actEvalObjAdjRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        // 所有总评任务Id
        List<Long> sumTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());

        List<Long> containCrossTaskIdList = Arrays.asList(tasks).stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());

        // Adjustment and summary task ids are combined and then joined with the caller's task ids
        // without duplicates, so one query loads every task any record refers to.
        List<Long> taskIdList = Stream.of(adjTaskIdList, sumTaskIdList).flatMap(Collection::stream).collect(Collectors.toList());

        List<Long> mergedList = Stream.concat(taskIdList.stream(), containCrossTaskIdList.stream()).distinct().collect(Collectors.toList());
        // 所有的任务Task
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);

        //所有处理完成的任务 必须按顺序从低节点位到高节点位依次排序
        List<DynamicObject> processedTasks = Arrays.stream(taskObjs).filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus")) && !adjTaskIdList.contains(obj.getLong("id"))).sorted(Comparator.comparingInt(x -> x.getInt("flowrunode.index"))).collect(Collectors.toList());
        // 降序处理排序
        Collections.reverse(processedTasks);
        // 所有的任务不需要排序
        Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream().filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus"))).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));

        // Keyed by node definition id. The anonymity settings of each history task are looked up
        // from this map.
        Map<Long, Object> permCfgMap = APP_SERVICE.queryBatchProcessPermSettingScope(mergedList);

        Long currentTaskId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("taskId"));
        Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(currentTaskId);
        Long currUserId = RequestContext.get().getCurrUserId();

        // The current task's role turnover order. isBeforeRole compares each history task's role
        // against it.
        int currentTurnoversort = (int) permissionConfig.get("turnoversort");
        // 先组装加减分
        if (actEvalObjAdjRecord != null && actEvalObjAdjRecord.length > 0) {
            // Adjustments are added before the summary entries, so their keys come first in the
            // map.
            this.assembleAdjEvalData(taskMap, permCfgMap, actEvalObjAdjRecord, evalRecordMap, currentTurnoversort, sumperflevelId, permissionConfig, numAccuracy, scaleType);
        }

        // 组装总评
        for (DynamicObject task : processedTasks) {
            Long taskId = task.getLong("id");
            // Only PROCESSED tasks are in taskMap, so a task with another status produces no key.
            DynamicObject taskInfo = taskMap.get(taskId);
            if(!HRObjectUtils.isEmpty(taskInfo)) {
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
                //操作人
                Long modifierId = taskInfo.getLong("handler.id");
                BigDecimal flowrunodeWeight = taskInfo.getBigDecimal("flowrunode.nodeweight");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                Long flowruroleId = taskInfo.getLong("flowrurole.id");
                String flowrunodeId = taskInfo.getString("flowrunode.id");
                //操作人头像
                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");
                //匿名处理
                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
                Map<String, Object> anonymousConfig = (Map<String, Object>) permCfgMap.get(flowDefNodeId);
                String anonymous = "not_anonymous";
                // When a task's node has no anonymity setting, "not_anonymous" is used and names
                // are always shown.
                if (anonymousConfig != null && anonymousConfig.get("anonymous") != null) {
                    anonymous = anonymousConfig.get("anonymous").toString();
                }

                // The current node index is taken only when the node's anonymity setting includes
                // flowrunodeIndex. Otherwise it stays 0, and then isBeforeRole treats every task
                // with a positive node index as later than the current one.
                int currentNodeIndex = 0;
                if (anonymousConfig != null && anonymousConfig.get("flowrunodeIndex") != null) {
                    currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
                }

                // These two values are written into the shared permissionConfig before the
                // visibility checks that receive the whole map. Each task replaces the previous
                // task's values.
                permissionConfig.put("histurnoversort", taskInfo.getInt("flowrurole.turnoversort"));
                permissionConfig.put("hisflowrurole", taskInfo.getLong("flowrurole.id"));

                // Names and avatar are masked only when the node is anonymous, the task counts as
                // before or at this role according to isBeforeRole, and the handler is not the
                // current user. A user always sees their own entries.
                if (HRStringUtils.equals(anonymous, ProcPermAnonymityEnum.ANONYMOUS.getCode()) &&
                        isBeforeRole(flowrunodeIndex, currentNodeIndex, flowruroleId, currentTurnoversort)) {
                    if(!modifierId.equals(currUserId)) {
                        flowruroleName = ANONYMOUS_STR;
                        modifierName = ANONYMOUS_STR;
                        //操作人头像
                        modifierPicturefield = "";
                    }
                }

                List<Map<String, Object>> hisItemList = new ArrayList<>(10);
                if (!iscrossnode) {
                    DynamicObject evalRecord = Arrays.stream(actEvalObjSumRecord).filter(obj -> taskId.equals(obj.getLong("flowrutask.id"))).findFirst().orElse(null);
                    if (evalRecord != null) {
                        BigDecimal soe = evalRecord.getBigDecimal("ose");
                        String evaldesc = evalRecord.getString("eval");
                        String ole = evalRecord.getString("ole");
                        // 获取显示文本
                        String oleShowText = getOleShowText(sumperflevelId, ole);
                        // Several roles of one node share a key, so the existing list is reused
                        // and the entries accumulate under that node.
                        hisItemList = (List<Map<String, Object>>) evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString());
                        if (hisItemList == null) {
                            hisItemList = new ArrayList<>(10);
                        }

                        Map<String, Object> flowrunodeMap = new HashMap<>(16);
                        flowrunodeMap.put("flowruroleName", flowruroleName);
                        flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                        flowrunodeMap.put("modifierName", modifierName);

                        // 是否显示分数
                        boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                        if (isShowSoe) {
                            flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
                        }

                        boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                        if (isShowOle) {
                            flowrunodeMap.put("ole", oleShowText);
                        }

                        boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                        if (isShowEvaldesc) {
                            flowrunodeMap.put("evaldesc", evaldesc);
                        }

                        hisItemList.add(flowrunodeMap);
                    }
                }
                // The key includes the node weight with trailing zeros stripped, so a weight of
                // 30.00 gives a key ending "__SEPARATOR__30".
                evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);
            }
        }

        return evalRecordMap;
    }

    /**
     * Adds adjustment entries to the history map. Masking and per-field visibility follow the same
     * rules as summary entries. Values come from the adjustment record: atcs as score, ins as
     * comment and atcl as level code. The key ends in "__SEPARATOR__" with no weight part, so a
     * node's adjustments are grouped under a different key than its summary entries.
     */
    private void assembleAdjEvalData(Map<Long, DynamicObject> taskMap, Map<Long, Object> permCfgMap, DynamicObject[] actEvalObjAdjRecord, LinkedHashMap<String, Object> evalRecordMap, int currentTurnoversort, Long sumperflevelId, Map<String, Object> permissionConfig, int numAccuracy, String scaleType) {
        Long currUserId = RequestContext.get().getCurrUserId();

        for (DynamicObject evalRecord : actEvalObjAdjRecord) {
            // 加减分获取指标要素环节为空值
            Long taskId = evalRecord.getLong("flowrutask.id");
            // Adjustment records whose task is not PROCESSED are not in taskMap and are skipped.
            DynamicObject taskInfo = taskMap.get(taskId);
            if(!HRObjectUtils.isEmpty(taskInfo)) {
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
                //操作人
                Long modifierId = taskInfo.getLong("handler.id");
                BigDecimal flowrunodeWeight = taskInfo.getBigDecimal("flowrunode.nodeweight");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                String flowrunodeId = taskInfo.getString("flowrunode.id");
                Long flowruroleId = taskInfo.getLong("flowrurole.id");
                //操作人头像
                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");

                //匿名处理
                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
                Map<String, Object> anonymousConfig = (Map<String, Object>) permCfgMap.get(flowDefNodeId);
                String anonymous = "not_anonymous";
                if (anonymousConfig != null && anonymousConfig.get("anonymous") != null) {
                    anonymous = anonymousConfig.get("anonymous").toString();
                }
                // As with summary entries, the current node index stays 0 unless this node's
                // anonymity setting includes flowrunodeIndex.
                int currentNodeIndex = 0;
                if (anonymousConfig != null && anonymousConfig.get("flowrunodeIndex") != null) {
                    currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
                }

                if (HRStringUtils.equals(anonymous, ProcPermAnonymityEnum.ANONYMOUS.getCode())
                        && isBeforeRole(flowrunodeIndex, currentNodeIndex, flowruroleId, currentTurnoversort)) {

                    if(!modifierId.equals(currUserId)) {
                        flowruroleName = ANONYMOUS_STR;
                        modifierName = ANONYMOUS_STR;
                        //操作人头像
                        modifierPicturefield = "";
                    }
                }
                BigDecimal soe = evalRecord.getBigDecimal("atcs");
                String evaldesc = evalRecord.getString("ins");
                String ole = evalRecord.getString("atcl");

                // 获取显示文本
                String oleShowText = getOleShowText(sumperflevelId, ole);

                // Written before the field checks, which receive permissionConfig. Each record
                // replaces the previous record's values.
                permissionConfig.put("histurnoversort", taskInfo.getInt("flowrurole.turnoversort"));
                permissionConfig.put("hisflowrurole", taskInfo.getLong("flowrurole.id"));

                List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__");
                if (hisItemList == null) {
                    hisItemList = new ArrayList<>(10);
                }

                // A cross-node adjustment adds no entry, but the key is still stored below with
                // its list.
                if (!iscrossnode) {
                    Map<String, Object> flowrunodeMap = new HashMap<>(16);
                    flowrunodeMap.put("flowruroleName", flowruroleName);
                    flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                    flowrunodeMap.put("modifierName", modifierName);

                    // 是否显示分数
                    boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                    if (isShowSoe) {
                        flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
                    }

                    boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                    if (isShowOle) {
                        flowrunodeMap.put("ole", oleShowText);
                    }

                    boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                    if (isShowEvaldesc) {
                        flowrunodeMap.put("evaldesc", evaldesc);
                    }

                    hisItemList.add(flowrunodeMap);
                }

                evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__", hisItemList);
            }
        }

    }

    // 判断是否需要对当前用户隐藏该任务的处理人信息
    private boolean isBeforeRole(int flowrunodeIndex, int currentNodeIndex, Long flowruroleId, int currentTurnoversort) {
        // 当前用户为被评估人
        String actEvalObjUserId = this.getView().getPageCache().get("actEvalObjUserId");
        // Returns true when the task's handler should be masked. That is the case when the current
        // user is the person being evaluated, when the task's node is later than the current node,
        // or when it is the same node (index above 0) and the task role's turnover order is not
        // lower than the current role's. Example: both at node 2, task role turnoversort 3,
        // current 2, gives true.
        long currUserId = RequestContext.get().getCurrUserId();
        if (HRStringUtils.equals(String.valueOf(currUserId), actEvalObjUserId)){
            return true;
        }

        // 任务节点位于当前节点之后
        if (flowrunodeIndex > currentNodeIndex) {
            return true;
        }
        // 任务节点等于当前节点
        if(flowrunodeIndex == currentNodeIndex && currentNodeIndex > 0){
            // 判断任务人员顺序号是否不低于当前角色
            // 是，则返回true；否则返回false
            // 流程审批记录
            Long evalflowinsId = this.getModel().getDataEntity().getLong("evalflowins.id");
            // Loads the runtime process of this record's flow instance to find the role records of
            // the current node.
            WorkflowRuProcBo flowRuProcBo = FLOW_RUN_SUP_DOMAIN_SERVICE.getRuProcInstance(evalflowinsId);
            List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();
            // Run nodes are numbered from 1, so node index n is list element n-1. The size check
            // keeps that element inside the list.
            if (flowRuNodeBoList != null && flowRuNodeBoList.size() >= currentNodeIndex) {
                // 某节点
                FlowRuNodeBo flowRuNodeBo = flowRuNodeBoList.get(currentNodeIndex - 1);
                if (flowRuNodeBo != null){
                    List<FlowRuRoleBo> flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();
                    if (flowRuRoleBoList != null){
                        // If the task's role is not found among the node's roles, turnoversort
                        // stays 0, and the result is true only when the current turnover order is
                        // 0 or below.
                        int turnoversort = 0;
                        // 某节点的角色审批记录
                        for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
                            Long pkValue = (Long) flowRuRoleBo.getFlowRuRole().getPkValue();
                            if (HRObjectUtils.equals(pkValue,flowruroleId)){
                                turnoversort = (Integer) flowRuRoleBo.getFlowRuRole().get("turnoversort");
                            }
                        }
                        // 任务中当前所在节点的当前角色 turnoversort
                        if (turnoversort >= currentTurnoversort){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the localized caption of the performance level whose value equals ole. It returns
     * null when ole is null, when nothing matches, or when the matching caption is null. Level
     * items are queried again on every call.
     */
    private String getOleShowText(Long sumperflevelId, String ole) {

        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByLevel(sumperflevelId);
        String evalLevel = null;
        if (perfLevelItems != null){
            for (ComboItem perfLevelItem : perfLevelItems) {
                if (perfLevelItem == null){
                    continue;
                }

                String perfLevelItemValue = perfLevelItem.getValue();
                if (ole != null && ole.equals(perfLevelItemValue)){
                    LocaleString caption = perfLevelItem.getCaption();
                    if (caption != null){
                        evalLevel = caption.getLocaleValue();
                        break;
                    }
                }
            }
        }

        return evalLevel;
    }

    /**
     * Decides whether a history field ("sum", "level" or "comment") is visible, according to that
     * field's scope in the current task's permission configuration. A missing or unknown scope
     * hides the field. Example with the current node at index 2 and scope show_pre: nodes 1 and 2
     * are shown, and node 3 is hidden.
     */
    private static boolean isShowFieldByPermission(Map<String, Object> permissionConfig, int flowrunodeIndex, long modifierId, String field) {
        boolean isShow = false;
        String scope = (String) permissionConfig.get(field);
        if (scope != null) {
            // When a scope is set, flowrunodeIndex must be present in the map, because it is
            // unboxed here.
            int currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
            switch (scope) {
                case "show_self":
                    long currUserId = RequestContext.get().getCurrUserId();
                    isShow = modifierId == currUserId;
                    break;
                case "show_selfnode":
                    isShow = flowrunodeIndex == currentNodeIndex;
                    break;
                case "show_pre":
                    isShow = flowrunodeIndex <= currentNodeIndex;
                    break;
                case "show_all":
                    isShow = true;
                    break;
                // The user's own entries are always shown. Entries from earlier nodes are shown.
                // For the same node the decision goes to IndicatorDetailUtils. Later nodes stay
                // hidden.
                case "show_selfandpre":
                    currUserId = RequestContext.get().getCurrUserId();
                    if (modifierId == currUserId) {
                        return true;
                    } else {
                        if (flowrunodeIndex < currentNodeIndex) {
                            isShow = true;
                        } else if (flowrunodeIndex == currentNodeIndex) {
                            //只有客户端和对当前流程要有DB 的有权查看
                            isShow = IndicatorDetailUtils.isShowBySelfAndPre(permissionConfig, modifierId, currUserId);
                        } else {
                            isShow = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return isShow;
    }

    /**
     * Copies the rule's calculation settings to a child page. The score limits are sent twice: as
     * the raw BigDecimal, which may be null, and as a plain string in which null becomes "0", so a
     * missing maximum yields limitmaxscoreString "0".
     */
    private void setAssessFormParamInfo(DynamicObject assessFormDy, BaseShowParameter showParameter) {
        showParameter.setCustomParam("consistentwitharea", assessFormDy.getString("consistentwitharea"));
        showParameter.setCustomParam("scorecalcway", assessFormDy.getString("scorecalcway"));
        showParameter.setCustomParam("evalway", assessFormDy.getString("evalway"));
        showParameter.setCustomParam("evasumlimit", assessFormDy.getString("evasumlimit"));
        showParameter.setCustomParam("numaccuracy", assessFormDy.getString("numaccuracy"));
        // The rule must have a score system, because its id is read without a null check.
        showParameter.setCustomParam("scoresystem", assessFormDy.getDynamicObject("scoresystem").getLong("id"));
        showParameter.setCustomParam("scaletype", assessFormDy.getString("scaletype"));
        showParameter.setCustomParam("issupcalcsum", assessFormDy.getBoolean("issupcalcsum"));
        showParameter.setCustomParam("allowexceedupper", assessFormDy.getBoolean("allowexceedupper"));
        showParameter.setCustomParam("limitmaxscore", assessFormDy.getBigDecimal("limitmaxscore"));
        BigDecimal limitMaxScore = assessFormDy.getBigDecimal("limitmaxscore") == null? BigDecimal.ZERO : assessFormDy.getBigDecimal("limitmaxscore");
        showParameter.setCustomParam("limitmaxscoreString", limitMaxScore.toPlainString());
        showParameter.setCustomParam("allowexceedlower", assessFormDy.getBoolean("allowexceedlower"));
        showParameter.setCustomParam("limitminscore", assessFormDy.getBigDecimal("limitminscore"));
        BigDecimal limitMinScore = assessFormDy.getBigDecimal("limitminscore") == null? BigDecimal.ZERO : assessFormDy.getBigDecimal("limitminscore");
        showParameter.setCustomParam("limitminscoreString", limitMinScore.toPlainString());
        showParameter.setCustomParam("areaMarker",COMMON_AREA_CLICKED);
        //设置评估总结判断 如果是统一的那么就是必填否则不必填 (因为后台保存的时候没有必填项的校验)
        showParameter.setCustomParam("evasumlimit",assessFormDy.getString("evasumlimit"));
    }

    /**
     * Gives the child page the ids it needs to create an evaluation record tied to this record,
     * this activity and period, and this task's run process, node, role and task.
     */
    private void setAreaEvalRecordInitField(DynamicObject taskInfo, BaseShowParameter showParameter) {
        DynamicObject evalObjDy = this.getModel().getDataEntity();
        showParameter.setCustomParam("actevalobj", evalObjDy.getLong("id"));
        showParameter.setCustomParam("assessyear", evalObjDy.getInt("assessyear"));
        showParameter.setCustomParam("assessperiod", evalObjDy.getString("assessperiod"));
        showParameter.setCustomParam("activity", evalObjDy.getLong("activity.id"));
        showParameter.setCustomParam("perforg", evalObjDy.getLong("perforg.id"));
        showParameter.setCustomParam("flowrunode", taskInfo.getLong("flowrunode.id"));
        showParameter.setCustomParam("flowrurole", taskInfo.getLong("flowrurole.id"));
        // 添加ruTaskId
        showParameter.setCustomParam("flowrutask", taskInfo.getLong("id"));
        showParameter.setCustomParam("flowruproc", taskInfo.getLong("flowruproc.id"));


    }

    /**
     * Saves every editable child page and then the summary page. It is called from
     * beforeDoOperation after the task checks pass. If no page list is cached, nothing is saved.
     * Each child first gets up to 2 s for its model to load. A child without the page-load marker
     * cancels the whole save with a wait tip. Children earlier in the list have already received
     * the operation by then.
     */
    public void doSave(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();

        // 页面是否加载
        String subEvalRecordPageListStr = this.getView().getPageCache().get("subEvalRecordPageList");
        if (subEvalRecordPageListStr == null) {
            return;
        }
        List<String> subEvalRecordPageList = (List<String>) SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        long startMillis = System.currentTimeMillis();
        long endMillis = System.currentTimeMillis();
        for (String subEvalRecordPage : subEvalRecordPageList) {
            startMillis = System.currentTimeMillis();
            if (HRStringUtils.isBlank(subEvalRecordPage)) {
                continue;
            }
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            // Children that were never opened, and read-only children, are skipped; only editable
            // area pages receive the operation.
            if (subAreaPage == null || OperationStatus.VIEW == subAreaPage.getFormShowParameter().getStatus()) {
                continue;
            }
            IDataModel model = subAreaPage.getModel();
            boolean dataLoaded = model.isDataLoaded();
            LOG.info("***save Operation dataLoaded:{}",dataLoaded);
            // 目前设置2S钟为最长等待时间，中间停的时间为80ms
            long startWaitMillis = System.currentTimeMillis();
            // Polls every 80 ms. After 2000 ms the loop stops and the load marker below decides
            // whether saving continues.
            long maxWaitMillis = 2000L;
            while (!model.isDataLoaded()) {
                try {
                    Thread.sleep(80L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                long endWaitMillis = System.currentTimeMillis();
                if (endWaitMillis - startWaitMillis > maxWaitMillis) {
                    break;
                }
            }
            String page_load = subAreaPage.getPageCache().get("page_load_finished_key");
            // page_load_finished_key is the child's own signal that loading is done. If it is
            // missing, the save is cancelled and the user is asked to wait.
            if (page_load == null){
                getView().showTipNotification(ResManager.loadKDString("保存中，请稍后。","ActEvalObjDetailEdit_9","opmc-epa-formplugin"));
                args.setCancel(Boolean.TRUE);
                return;
            }

            // The child receives the same operation key. BACKEN_SAVE is copied from the caller's
            // option, defaulting to "false", and ishasright is set to "true".
            String backenSave = source.getOption().getVariableValue("BACKEN_SAVE", "false");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("BACKEN_SAVE",backenSave);
            subAreaPage.invokeOperation(operateKey, option);
            endMillis = System.currentTimeMillis();
            LOG.info("ActEvalObjDetailEdit save usetime:{}",endMillis - startMillis);

        }


        startMillis = System.currentTimeMillis();
        // The summary page is saved after all children. saveSumAreaPage has its own time limit and
        // retries.
        this.saveSumAreaPage(System.currentTimeMillis());
        endMillis = System.currentTimeMillis();
        LOG.info("ActEvalObjDetailEdit saveSumAreaPage usetime:{}",endMillis - startMillis);
    }

    /**
     * A task counts as invalid once it is RETURNED, EXPIRED or PROCESSED. An unknown status (null)
     * counts as valid.
     */
    public boolean isTaskStatusValid(){
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");
        FlowRuTaskStatusEnum taskStatus = APP_SERVICE.getTaskStatus(taskId);
        if (taskStatus == null){
            return true;
        }
        String statusCode = taskStatus.getCode();
        if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode)
                || FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode)
                || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)){
            return false;
        }
        return true;

    }



    /**
     * Handles the page's operations by key. save checks the tasks and then saves the child pages.
     * submiteval saves, checks status, waits for any running total calculation, and then validates
     * and opens a confirmation. calculateose recomputes the total. rollbacktask saves and opens
     * the rollback confirmation. caltotalscorefirst is handled separately at the end.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if (StringUtils.equals(operateKey,"save")){
            // 判断任务状态
            boolean isValid = true;
            String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");
            // The status check covers the current task and every merged task, in the unspecified
            // order of a HashSet.
            List<Long> taskIdList = getTaskIdList(taskId);
            FlowRuTaskStatusEnum taskStatus = APP_SERVICE.getTaskStatusForCheck(taskIdList);
            if (taskStatus!=null){
                String statusCode = taskStatus.getCode();
                if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode)
                        || FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode)
                        || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)){
                    isValid = false;
                }
            }

            // In cross-node mode the save is also refused if the indicator snapshot taken at load
            // no longer matches. The status problem is reported first when both apply.
            boolean indicatorChangeOfCross = isChangeOfCross();
            // Tips are suppressed when the option IS_NOT_SHOW_TASK_VALIDATE_TIPS is "true", which
            // invokeSaveOp sets, so saves started by submit or rollback fail silently.
            if (!isValid || indicatorChangeOfCross){
                args.setCancel(true);
                if (!isValid){
                    doShowSaveTips(source,taskStatus);
                }else if (indicatorChangeOfCross){
                    showNotSaveTips(source);
                }
                return;
            }
            // The rollback mark of every involved task is reset before the children are saved.
            APP_SERVICE.resetRollBackedMark(taskIdList);
            this.doSave(args);
        }else if(StringUtils.equals(operateKey,"submiteval")){
            long startMillis = System.currentTimeMillis();
            // invokeSaveOp runs this view's save operation, so the save branch above runs first
            // with its checks, without tips.
            invokeSaveOp();
            long endMillis = System.currentTimeMillis();
            LOG.info("ActEvalObjDetailEdit OP_SUBMIT_EVAL usetime:{}",endMillis - startMillis);
            String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");
            try {
                List<Long> taskIdList = getTaskIdList(taskId);
                // Throws KDException with a message when a task or its process cannot be
                // submitted. The catch below shows the message, refreshes and cancels the submit.
                APP_SERVICE.checkEvalTaskAndProcStatus(taskIdList);
            } catch (KDException bizException) {
                String message = bizException.getMessage();
                IFormView parentView = this.getView().getParentView();
                if (parentView != null){
                    String parentViewEntityId = parentView.getEntityId();
                    if ("epa_actevalobj_eval_multi".equals(parentViewEntityId)){
                        parentView.showTipNotification(message);
                        // 解决未转态更新问题
                        parentView.getPageCache().put("isEmptyPage", "true");
                        // On a multi-evaluation parent, the parent is refreshed with isEmptyPage
                        // set to "true", and the flag is reset right after. Execution then goes on
                        // to refresh this view and cancel.
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        parentView.invokeOperation("refresh", option);
                        parentView.getPageCache().put("isEmptyPage", "false");
                        getView().sendFormAction(parentView);
                    }else{
                        // With any other parent, a confirm box is shown, the propChanged and
                        // needSubmit flags are cleared and the submit is cancelled without
                        // refreshing this view.
                        getView().showConfirm(message, MessageBoxOptions.OK);
                        getView().getPageCache().put("propChanged","false");
                        getView().getPageCache().put("needSubmit", "false");
                        args.setCancel(true);
                        return;
                    }
                }else{
                    getView().showTipNotification(message);
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                // 刷新，读DB，然后重新设值
                this.getView().invokeOperation("refresh", option);
                // Clearing propChanged and needSubmit after the refresh means the reloaded page is
                // not treated as having unsaved or pending changes.
                getView().getPageCache().put("propChanged","false");
                getView().getPageCache().put("needSubmit", "false");
                args.setCancel(true);
                return;
            }
            try {
                // A fixed 600 ms pause before reading the calculating flag, which gives a
                // concurrent calculateose time to set it.
                Thread.sleep(600L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            IHRAppCache epaCache = HRAppCache.get("epa");
            String currentViewPageId = this.getView().getPageId();
            // The flag is kept per page id in the application cache "epa", so a calculateose
            // started in another request for this page is visible here.
            String calculating = epaCache.get(ObjEvaluationUtils.getCalculateKey(currentViewPageId), String.class);
            if("true".equals(calculating)) {
                long startTime = System.currentTimeMillis();
                long endTime = System.currentTimeMillis();
                String calculateKey = ObjEvaluationUtils.getCalculateKey(currentViewPageId);
                // Polls every 200 ms for up to 10000 ms. When the time runs out, the submit
                // continues anyway.
                while (endTime - startTime < MAX_WAIT_SENCONDS) {
                    calculating = epaCache.get(calculateKey, String.class);
                    if (!"true".equals(calculating)) {
                        break;
                    }
                    try {
                        Thread.sleep(EVERY_WAIT_SENCONDS);
                        endTime = System.currentTimeMillis();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                // Cross-node tasks go to the cross-submit dialog; all others go through full
                // validation and the score confirmation.
                if (this.isCrossEval()){
                    showCrossConfirm(args);
                }else {
                    executeSubmitTask(args);
                }
                // The flag is removed after submit handling so that a stale "true" does not delay
                // the next submit.
                epaCache.remove(calculateKey);
            }else{
                if (this.isCrossEval()){
                    showCrossConfirm(args);
                }else {
                executeSubmitTask(args);
                }
                epaCache.remove(ObjEvaluationUtils.getCalculateKey(currentViewPageId));
            }
        }else if(StringUtils.equals(operateKey,"calculateose")){
            try {
                String currentViewPageId = this.getView().getPageId();
                IHRAppCache epaCache = HRAppCache.get("epa");
                // Sets the per-page calculating flag before recomputing, so a submit in progress
                // waits for the new total.
                epaCache.put(ObjEvaluationUtils.getCalculateKey(currentViewPageId), "true");
                this.calculateOse();
                epaCache.put(ObjEvaluationUtils.getCalculateKey(currentViewPageId), "false");
            } catch (Exception e) {
                // Any failure is logged, shown as a calculation-failed error, and cancels the
                // operation.
                LOG.error(e.getMessage(), e);
                this.getView().showErrorNotification(ResManager.loadKDString("总分计算失败，请重试。", "ActEvalObjDetailEdit_17", "opmc-epa-formplugin"));
                args.setCancel(true);
            }finally {
                // Runs even when calculateOse throws, so the flag never stays "true". The
                // exception is logged, shown to the user and cancels the operation.
                String currentViewPageId = this.getView().getPageId();
                IHRAppCache epaCache = HRAppCache.get("epa");
                epaCache.put(ObjEvaluationUtils.getCalculateKey(currentViewPageId), "false");
            }

        }else if (StringUtils.equals(operateKey,"rollbacktask")){
            long startMillis = System.currentTimeMillis();
            // Pending changes are saved first, silently, before the rollback confirmation.
            invokeSaveOp();
            long endMillis = System.currentTimeMillis();
            LOG.info("ActEvalObjDetailEdit OP_ROLLBACK_TASK SAVE usetime:{}",endMillis - startMillis);
            String subEvalRecordPageListStr = this.getView().getPageCache().get("subEvalRecordPageList");
            List<String> subEvalRecordPageList = (List<String>) SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
            // The rollback proceeds only when every child page in the cached list has set its load
            // marker. The first one without it cancels with the wait tip.
            for (String subEvalRecordPage : subEvalRecordPageList) {
                IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
                String page_load = subAreaPage.getPageCache().get("page_load_finished_key");
                if (page_load == null){
                    getView().showTipNotification(ResManager.loadKDString("保存中，请稍后。","ActEvalObjDetailEdit_9","opmc-epa-formplugin"));
                    args.setCancel(Boolean.TRUE);
                    return;
                }
            }
            showRollBackConfirm();


        }
        // Runs for caltotalscorefirst only. No other key matches, so this switch adds nothing to
        // the branches above.
        switch (operateKey){
            case "caltotalscorefirst":
                this.calTotalScoreFirst();
                break;
            default:
                break;
        }
    }

    /**
     * Like getAllTaskIdIncludeMerge, but taskId is required, since a missing value fails in
     * parseLong. Duplicates between taskId and the merged ids are removed through the set.
     */
    private List<Long> getTaskIdList(String taskId) {
        List<Long> taskIdList = new ArrayList<>(10);

        Set<Long> taskIdSet = new HashSet<>(16);
        taskIdSet.add(Long.parseLong(taskId));
        // 获取合并任务数据中的任务id
        String mergeTaskIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
        if (HRStringUtils.isNotEmpty(mergeTaskIdsStr)) {
            List<Long> mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr, List.class);
            if (mergeTaskIds != null){
                taskIdSet.addAll(mergeTaskIds);
            }
        }
        taskIdList.addAll(taskIdSet);
        return taskIdList;
    }

    /**
     * Outside cross-node mode this is always false. In cross-node mode, ObjEvaluationUtils
     * compares the snapshot taken at load with the indicators the tasks have now.
     */
    private boolean isChangeOfCross() {
        boolean indicatorChangeOfCross = false;
        if (this.isCrossEval()){
            String taskIndCountMapStr = this.getView().getPageCache().get("CURRENT_PAGE_MERGE_INDS");
            Set<Long> allTaskIdOfCross = getAllTaskIdIncludeMerge();
            List<Long> taskIdList = new ArrayList<>(10);
            taskIdList.addAll(allTaskIdOfCross);
            indicatorChangeOfCross = ObjEvaluationUtils.isIndicatorChangeOfCross(taskIndCountMapStr,taskIdList);
        }
        return indicatorChangeOfCross;
    }

    /**
     * Shows the "indicators changed, please refresh" tip unless the caller set
     * IS_NOT_SHOW_TASK_VALIDATE_TIPS to "true". Nothing is shown when the option has no variables
     * map.
     */
    private void showNotSaveTips(AbstractOperate source) {
        Map<String, String> variables = source.getOption().getVariables();
        if (variables != null){
            String isShowTips = variables.get("IS_NOT_SHOW_TASK_VALIDATE_TIPS");
            if (!"true".equals(isShowTips)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务指标数据已发生变动，请刷新界面。","ActEvalObjDetailEdit_10","opmc-epa-formplugin"));
            }

        }
    }

    /**
     * Shows a message that matches the failed status: returned, already evaluated or expired.
     * IS_NOT_SHOW_TASK_VALIDATE_TIPS set to "true" silences all of them.
     */
    private void doShowSaveTips(AbstractOperate source, FlowRuTaskStatusEnum taskStatus) {
        Map<String, String> variables = source.getOption().getVariables();
        if (variables != null){
            String isShowTips = variables.get("IS_NOT_SHOW_TASK_VALIDATE_TIPS");
            if (!"true".equals(isShowTips)) {
                if (taskStatus != null) {
                    String statusCode = taskStatus.getCode();
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode)) {
                        this.getView().showTipNotification(ResManager.loadKDString("保存失败，当前任务已退回。","ActEvalObjDetailEdit_11","opmc-epa-formplugin"));
                    } else if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)) {
                        this.getView().showTipNotification(ResManager.loadKDString("保存失败，当前任务已评估。","ActEvalObjDetailEdit_12","opmc-epa-formplugin"));
                    } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode)) {
                        // For an expired task on a multi-evaluation parent, the message goes to
                        // the parent, which is refreshed with isEmptyPage toggled. Otherwise a
                        // confirm box is shown on this page.
                        String message = ResManager.loadKDString("保存失败，当前任务已失效。","ActEvalObjDetailEdit_13","opmc-epa-formplugin");
                        IFormView parentView = this.getView().getParentView();
                        if (parentView != null) {
                            String parentViewEntityId = parentView.getEntityId();
                            if ("epa_actevalobj_eval_multi".equals(parentViewEntityId)) {
                                parentView.showTipNotification(message);
                                // 解决未转态更新问题
                                parentView.getPageCache().put("isEmptyPage", "true");
                                OperateOption option = OperateOption.create();
                                option.setVariableValue("ishasright", "true");
                                parentView.invokeOperation("refresh", option);
                                parentView.getPageCache().put("isEmptyPage", "false");
                                getView().sendFormAction(parentView);
                            } else {
                                getView().showConfirm(message, MessageBoxOptions.OK);
                            }
                        } else {
                            getView().showConfirm(message, MessageBoxOptions.OK);
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the first total score and sends it to the summary page. It needs a summary page id,
     * a non-empty list of normative and plus/minus pages, and all of them loaded. It adds
     * SSR_SCORE_AFTERBING from pages whose isPartInStr is "true", with a blank value counting as
     * 0. Example: A "30", B blank, C not participating "20" gives 30.
     */
    private void calTotalScoreFirst() {

        String subEvalRecordPageListStr = this.getView().getPageCache().get("subEvalGenAndSubPageList");
        List<String> subEvalGenAndSubPageList = (List<String>) SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);

        String sumAreaPageId = this.getView().getModel().getDataEntity(true).getString("sumareapageid");
        if (HRStringUtils.isBlank(sumAreaPageId)) {
            return;
        }

        if (subEvalGenAndSubPageList == null || subEvalGenAndSubPageList.isEmpty()){
            return;
        }
        // Requires every listed page and the summary page to have set their load markers.
        // Otherwise nothing is computed.
        boolean isSubPageLoaded = isSubPageLoadedForCal(subEvalGenAndSubPageList);
        if(isSubPageLoaded) {
            BigDecimal totalScore = BigDecimal.ZERO;
            // If any listed page can no longer be found, update becomes false and the total is not
            // sent, so a partial sum never reaches the summary page.
            boolean update = true;
            for (String subEvalRecordPage : subEvalGenAndSubPageList) {
                IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
                if (subAreaPage == null){
                    update = false;
                    break;
                }
                String isPartInStr = subAreaPage.getPageCache().get("isPartInStr");
                // 实际参与获取分数数据
                if ("true".equals(isPartInStr)) {
                    String ssr = subAreaPage.getPageCache().get("SSR_SCORE_AFTERBING");
                    if (HRStringUtils.isBlank(ssr)) {
                        ssr = "0";
                    }
                    BigDecimal ssrVal = new BigDecimal(ssr);
                    totalScore = totalScore.add(ssrVal);
                }
            }

            if (update){
                sumAreaPageId = this.getView().getModel().getDataEntity().getString("sumareapageid");
                if (!HRStringUtils.isBlank(sumAreaPageId)) {
                    IFormView sumAreaView = this.getView().getView(sumAreaPageId);
                    if (sumAreaView != null) {
                        IDataModel model = sumAreaView.getModel();
                        long startMillis = System.currentTimeMillis();
                        // Waits up to 30 s, polling every 80 ms, for the summary page's model. The
                        // total is sent even if the wait times out.
                        long maxWaitMillis = 30000L;
                        while (!model.isDataLoaded()) {
                            try {
                                Thread.sleep(80L);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            long endMillis = System.currentTimeMillis();
                            if (endMillis - startMillis > maxWaitMillis) {
                                break;
                            }
                        }
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        option.setVariableValue("totalScore", totalScore.toPlainString());
                        // firstInit "true" tells the summary page's updatetotalscore operation
                        // that this is the initial total; calculateOse sends "false".
                        option.setVariableValue("firstInit", "true");
                        sumAreaView.invokeOperation("updatetotalscore", option);
                        this.getView().sendFormAction(sumAreaView);
                        this.getView().updateView("sumareaap");
                    }
                }
            }

        }

    }

    /**
     * Returns true only when every listed page exists and has page_load_finished_key "true", the
     * list is not empty, and the summary page is loaded too. Example: 3 listed pages with 2 loaded
     * gives false. A missing page is not counted, so the total cannot be reached.
     */
    private boolean isSubPageLoadedForCal(List<String> subEvalRecordPageList) {

        boolean isSubPageLoaded = false;
        int loadedCount = 0;
        // 统计已加载完成的子页面
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            if(subAreaPage == null){
                continue;
            }
            String pageLoaded = subAreaPage.getPageCache().get("page_load_finished_key");
            if ("true".equals(pageLoaded)) {
                loadedCount = loadedCount + 1;
            }
        }
        if (loadedCount == subEvalRecordPageList.size()) {
            isSubPageLoaded = true;
        }

        if (subEvalRecordPageList == null || subEvalRecordPageList.size() == 0){
            isSubPageLoaded = false;
        }

        boolean sumAreaPageLoad = false;
        // Reads sumareapageid from the model. It stays empty when the summary page is read-only or
        // hidden, and then this check fails.
        String sumAreaPageId = (String)this.getView().getModel().getValue("sumareapageid");
        if (!HRStringUtils.isBlank(sumAreaPageId)) {
            IFormView view = this.getView().getView(sumAreaPageId);
            if (view != null){
                String pageLoaded = view.getPageCache().get("page_load_finished_key");
                if ("true".equals(pageLoaded)) {
                    sumAreaPageLoad = true;
                }
            }
        }else{
            sumAreaPageLoad = false;
        }
        return isSubPageLoaded && sumAreaPageLoad;

    }

    /**
     * Opens the rollback confirmation as a modal. It passes the task id, the singular mergeTaskId
     * parameter as BACK_MERGE_TASK_ID, the cross-node indicator snapshot, the run process and node
     * ids, and the merged task ids wrapped as one batch.
     */
    public void showRollBackConfirm(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_evalback_confirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");
        showParameter.setCustomParam("taskId",taskId);

        String mergeTaskIdJson = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskId");
        showParameter.setCustomParam("BACK_MERGE_TASK_ID",mergeTaskIdJson);

        String taskIndCountMapStr = this.getView().getPageCache().get("CURRENT_PAGE_MERGE_INDS");
        String mergeTaskIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
        List<Long> taskList = (List<Long>) JSON.parseObject(mergeTaskIdsStr, List.class);
        // Wraps the merged ids as a single batch, so "[5,6]" is sent as "[[5,6]]".
        List<List<Long>> batchTaskList = Collections.singletonList(taskList);

        DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(Long.parseLong(taskId));
        showParameter.setCustomParam("taskIndCountMapStr", taskIndCountMapStr);
        showParameter.setCustomParam("mergeTaskIdsStr", JSON.toJSONString(batchTaskList));
        showParameter.setCustomParam("ruProcId", taskInfo.getLong("flowruproc.id"));
        showParameter.setCustomParam("ruNodeId", taskInfo.getLong("flowrunode.id"));
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);

    }

    /**
     * Validates every child page with submitvalid and collects the results. Only when all of them
     * succeed does it close any validation view and open the cross-node submit modal, passing the
     * page list, merge parameters and indicator snapshot. Any failure caches the results, shows
     * the floating validation view and cancels the operation.
     */
    public void showCrossConfirm(BeforeDoOperationEventArgs args) {

        String subEvalRecordPageListStr = this.getView().getPageCache().get("subEvalRecordPageList");
        List<String> subEvalRecordPageList = (List<String>) SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        List<Map<String, Object>> validateList = new ArrayList<Map<String,Object>>(10);
        LOG.info("executeSubmitTask start");
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            invokeValidateOp(validateList, subAreaPage);
        }
        LOG.info("executeSubmitTask end");
        if (!this.isCrossEval()){
            long startMillis = System.currentTimeMillis();
            this.invokeSumAreaValidateOp(validateList,System.currentTimeMillis());
            long endMillis = System.currentTimeMillis();
            LOG.info("executeSubmitTask invokeSumAreaValidateOp use time:{}",endMillis - startMillis);
        }


        // Each result map's "success" value must be a non-null Boolean. A single false is enough
        // to fail.
        boolean fail = validateList.stream().anyMatch(validate -> !(Boolean) validate.get("success"));
        if (fail) {
            // 校验失败
            getView().getPageCache().put("validateList", SerializationUtils.toJsonString(validateList));
            // 显示校验信息
            this.showValidateView();
            args.setCancel(Boolean.TRUE);

        } else {
            this.removeValidView();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_crosssubmit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");
            showParameter.setCustomParam("taskId",taskId);
            showParameter.setCustomParam("subEvalRecordPageList",subEvalRecordPageListStr);

            //跨节点提交任务是单个任务提交 所以 任务id和详情考虑用这两个参数
            showParameter.setCustomParam("mergeTaskId",this.getView().getFormShowParameter().getCustomParam("mergeTaskId"));
            String taskIndCountMapStr = this.getView().getPageCache().get("CURRENT_PAGE_MERGE_INDS");
            String mergeTaskIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
            showParameter.setCustomParam("taskIndCountMapStr", taskIndCountMapStr);
            showParameter.setCustomParam("mergeTaskIdsStr", mergeTaskIdsStr);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Validates every child page and then the summary page. Any failure shows the validation view
     * and cancels. On success it reloads the assessment rule, marks NOT_REFRESH_FROM_SUBMIT and
     * opens the score confirmation through showAreaSubTotalAndTotal.
     */
    private void executeSubmitTask(BeforeDoOperationEventArgs args) {
        String subEvalRecordPageListStr = this.getView().getPageCache().get("subEvalRecordPageList");
        List<String> subEvalRecordPageList = (List<String>) SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        List<Map<String, Object>> validateList = new ArrayList<Map<String,Object>>(10);
        LOG.info("executeSubmitTask start");
        for (String subEvalRecordPage : subEvalRecordPageList) {
                IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
                invokeValidateOp(validateList, subAreaPage);
        }
        LOG.info("executeSubmitTask end");
        if (!this.isCrossEval()){
            long startMillis = System.currentTimeMillis();
            this.invokeSumAreaValidateOp(validateList,System.currentTimeMillis());
            long endMillis = System.currentTimeMillis();
            LOG.info("executeSubmitTask invokeSumAreaValidateOp use time:{}",endMillis - startMillis);
        }


        boolean fail = validateList.stream().anyMatch(validate -> !(Boolean) validate.get("success"));
        if (fail) {
            // 校验失败
            getView().getPageCache().put("validateList", SerializationUtils.toJsonString(validateList));
            // 显示校验信息
            this.showValidateView();
            args.setCancel(Boolean.TRUE);

        } else {
            this.removeValidView();
            Long activityId = this.getModel().getDataEntity().getLong("activity.id");
            DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
            Long assessFormId = activityObj.getLong("assessform.id");
            DynamicObject assessFormDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
            // Set just before the confirmation dialog opens; afterDoOperation clears it again
            // after the next save.
            this.getView().getPageCache().put(NOT_REFRESH_FROM_SUBMIT, "true");
            // 弹框显示
            this.showAreaSubTotalAndTotal(assessFormDy);
        }

    }

    /**
     * Cancels the operation with a tip and returns true when the task's evaluation process is
     * pending, stopped or deprecated, checked in that order. It returns false when none apply. The
     * messages are loaded from the opmc-epa-business resource project.
     */
    private boolean checkTaskProcStatus(BeforeDoOperationEventArgs args, Long taskId) {
        boolean isStatusPending = APP_SERVICE.isEvalTaskProcStatusPending(taskId);
        boolean isStatusStop = APP_SERVICE.isEvalTaskProcStatusStop(taskId);
        if (isStatusPending || isStatusStop) {

            if (isStatusPending) {
                String tips = ResManager.loadKDString("评估流程已挂起，请联系绩效管理员。",
                        "ActEvalObjDetailEdit_14", "opmc-epa-business");
                this.getView().showTipNotification(tips);
                args.setCancel(Boolean.TRUE);
                return true;
            }
            if (isStatusStop) {
                String tips = ResManager.loadKDString("评估流程已暂停，请联系绩效管理员。",
                        "ActEvalObjDetailEdit_15", "opmc-epa-business");
                this.getView().showTipNotification(tips);
                args.setCancel(Boolean.TRUE);
                return true;
            }
        }

        boolean deprecated = APP_SERVICE.isEvalTaskProcStatusDeprecated(taskId);
        if (deprecated) {
            String tips = ResManager.loadKDString("评估流程已废弃，不支持提交。",
                    "ActEvalObjDetailEdit_16", "opmc-epa-business");
            this.getView().showTipNotification(tips);
            args.setCancel(Boolean.TRUE);
            return true;
        }
        return false;
    }

    /**
     * Collects each scoring area's name and score for the submit confirmation. Attachment pages
     * are skipped, and so are pages where IS_ALLOW_EVAL_AREA or isPartInStr is not "true". Outside
     * cross-node mode the name gets the area weight as a percentage or the area's full score,
     * depending on the rule's calculation method. The list then goes to openSubmitConfirmForm.
     */
    public void showAreaSubTotalAndTotal(DynamicObject assessFormDy) {
        LOG.info("showAreaSubTotalAndTotal start");
        String subEvalRecordPageListStr = this.getView().getPageCache().get("subEvalRecordPageList");
        List<String> subEvalRecordPageList = (List<String>) SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);

        String scoreCalWay = assessFormDy.getString("scorecalcway");

        List<EvalSubmitShowInfoDto> submitShowInfoDtoList = new ArrayList<>(10);

        String areaWeigthDisplay = this.getView().getPageCache().get("areaWeigthDisplay");
        // If the weight-display setting was not cached at load time, it is recomputed from the
        // task's node permissions and cached for next time.
        if (HRStringUtils.isBlank(areaWeigthDisplay)){
            Long taskId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("taskId"));
            DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(taskId);
            DynamicObject ruNodeDy =
                    APP_SERVICE.queryFlowDefNodeIdByruNodeId(taskInfo.getLong("flowrunode.id"));
            long flowNodeDefId = 0L;
            if (ruNodeDy != null) {
                flowNodeDefId = ruNodeDy.getLong("flownodedef.id");
            }

            // 获取动态权限
            Long processPermSettingId = this.getProcessPermSettingId();
            Map<String, Object> permScopeMap = APP_SERVICE.queryProcessPermSettingScopeNew(processPermSettingId, flowNodeDefId);
            if (permScopeMap != null){
                String weightDisplay = (String) permScopeMap.get("weight");
                areaWeigthDisplay = weightDisplay;
                this.getView().getPageCache().put("areaWeigthDisplay", areaWeigthDisplay);
            }
        }


        for (String subEvalRecordPage : subEvalRecordPageList) {
            // A missing precision defaults to "2" decimal places.
            String numAccuracy = assessFormDy.getString("numaccuracy") == null ? "2" : assessFormDy.getString("numaccuracy");
            String scaleTypeStr = assessFormDy.getString("scaletype");
            int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            String formId = subAreaPage.getFormShowParameter().getFormId();
            if (StringUtils.equals(formId, AreaRegEnum.ATTACH_AREA.getEvalObjAreaPageIdOfEval())) {
                continue;
            }
            String isPartInStr = subAreaPage.getPageCache().get("isPartInStr");
            // 实际参与获取分数数据
            String isAllowEval = subAreaPage.getPageCache().get("IS_ALLOW_EVAL_AREA");
            //是否需要评估的字段为TRUE 才可以 来算总分 如果不需要评估该要素 也不进行 总分计算
            if ("true".equals(isAllowEval)  && "true".equals(isPartInStr)) {
                IDataModel model = subAreaPage.getModel();
                BigDecimal ssr = model.getDataEntity().getBigDecimal("ssr");
                if (ssr == null){
                    ssr = BigDecimal.ZERO;
                }

                EvalSubmitShowInfoDto infoDto = new EvalSubmitShowInfoDto();
                // A score cached by the child in ssrCacheValue overrides the model's ssr. A null
                // ssr counts as 0. The result is rounded to the rule's precision.
                String ssrCacheValue = subAreaPage.getPageCache().get("ssrCacheValue");
                if (!HRStringUtils.isBlank(ssrCacheValue)){
                    ssr = (new BigDecimal(ssrCacheValue));
                }
                ssr = ssr.setScale(Integer.parseInt(numAccuracy), scaleType);
                infoDto.setScore(ssr);
                // The child's cached weight and full score decide which suffix is possible. Their
                // presence matters, not their value; a blank value counts as 0.
                String weight = subAreaPage.getPageCache().get("areaWeightCache");
                boolean hasWeight = false;
                if (weight != null){
                    hasWeight = true;
                }
                boolean hasScore = false;
                String areaScore = subAreaPage.getPageCache().get("areaScoreCache");
                if (areaScore != null){
                    hasScore = true;
                }

                String areaName = subAreaPage.getPageCache().get("areaCustomerName");
                // 跨节点时，要素权重无权限配置
                if (!isCrossEval()){
                    // For the weight method with weights set to "display", a weight "30.00" with 2
                    // places gives "Name(30%)". For the sum method, a full score "40.5" gives
                    // "Name(40.5)".
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalWay) && hasWeight && "display".equals(areaWeigthDisplay)){
                        BigDecimal weightDecimal = BigDecimal.ZERO;
                        if (! HRStringUtils.isBlank(weight)){
                            weightDecimal = new BigDecimal(weight);
                        }

                        StringBuilder builder = new StringBuilder();
                        String plainString = weightDecimal.setScale(Integer.parseInt(numAccuracy), scaleType).stripTrailingZeros().toPlainString();
                        builder.append(areaName).append('(').append(plainString).append("%)");
                        areaName = builder.toString();
                    }else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalWay) && hasScore ) {
                        BigDecimal areaScoreDecimal = BigDecimal.ZERO;
                        if (!HRStringUtils.isBlank(areaScore)) {
                            areaScoreDecimal = new BigDecimal(areaScore);
                        }
                        String plainString = areaScoreDecimal.setScale(Integer.parseInt(numAccuracy), scaleType).stripTrailingZeros().toPlainString();

                        StringBuilder builder = new StringBuilder();
                        builder.append(areaName).append('(').append(plainString).append(")");
                        areaName = builder.toString();
                    }
                }

                infoDto.setName(areaName);
                submitShowInfoDtoList.add(infoDto);
            }

        }


        // 弹框
        openSubmitConfirmForm(assessFormDy, submitShowInfoDtoList);

    }

    /**
     * Opens the submit confirmation modal. It passes the area list as JSON, the task id, whether
     * the summary is shown in the flow, the cross-node flag, and the rounding settings. When the
     * summary page exists, its total score (null treated as 0, then rounded) and its level caption
     * are added. The level code is replaced by the matching caption of the rule's performance
     * levels.
     */
    private void openSubmitConfirmForm(DynamicObject assessFormDy,List<EvalSubmitShowInfoDto> submitShowInfoDtoList) {
        String numAccuracy = assessFormDy.getString("numaccuracy") == null ? "2" : assessFormDy.getString("numaccuracy");
        // A blank precision also falls back to "2", so parseInt below always gets a number string.
        if (HRStringUtils.isBlank(numAccuracy)){
            numAccuracy = "2";
        }
        String scaleTypeStr = assessFormDy.getString("scaletype");
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_evalsubittips");
        String jsonString = kd.bos.dataentity.serialization.SerializationUtils.toJsonString(submitShowInfoDtoList);
        showParameter.setCustomParam("areaSubTotalList", jsonString);
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");
        showParameter.setCustomParam("taskId",taskId);
        /**
         * 增加是否流程中显示参数
         */
        //查询总分配置
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessFormDy.getLong("sumconf"));
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
        showParameter.setCustomParam("isShowInFlow", isShowInFlow);
        showParameter.setCustomParam("isCrossEvaluate", this.isCrossEval());
        // 获取form 、总评值
        String sumAreaPageId = (String)this.getView().getModel().getValue("sumareapageid");
        IFormView sumAreaPage = this.getView().getView(sumAreaPageId);
        if (sumAreaPage != null){
            IDataModel model = sumAreaPage.getModel();
            long startMillis = System.currentTimeMillis();
            // Waits up to 60 s, polling every 200 ms, for the summary page's data before reading
            // the total. After a timeout it reads whatever is loaded.
            long maxWaitMillis = MAX_WAIT_MILLIS/2;
            while (!model.isDataLoaded()) {
                try {
                    Thread.sleep(EVERY_WAIT_SENCONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                long endMillis = System.currentTimeMillis();
                if (endMillis - startMillis > maxWaitMillis) {
                    break;
                }
            }

            DynamicObject dataEntity = model.getDataEntity();
            BigDecimal ose = dataEntity.getBigDecimal("ose") == null ? BigDecimal.ZERO : dataEntity.getBigDecimal("ose");
            if (ose != null){
                ose = ose.setScale(Integer.parseInt(numAccuracy), scaleType);
            }

            String level = dataEntity.getString("ole");
            long id = assessFormDy.getLong("id");
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(id);
            if (perfLevelItems != null){
                for (ComboItem perfLevelItem : perfLevelItems) {
                    if (perfLevelItem == null){
                        continue;
                    }
                    String value = perfLevelItem.getValue();
                    if (HRStringUtils.isBlank(value)){
                        continue;
                    }
                    // The last matching level item wins. If nothing matches, the raw level code is
                    // sent.
                    if (value.equals(level)){
                        level = perfLevelItem.getCaption().toString();
                    }
                }
            }

            showParameter.setCustomParam("totalScore", ose);
            showParameter.setCustomParam("totalLevel",level);


        }
        // 页面监听信息
        String subEvalRecordPageListStr = this.getView().getPageCache().get("subEvalRecordPageList");
        showParameter.setCustomParam("subEvalRecordPageList", subEvalRecordPageListStr);

        // Precision and rounding type are sent as numbers, so the dialog formats scores the same
        // way as the list it receives.
        showParameter.setCustomParam("numAccuracy",Integer.parseInt(numAccuracy));
        showParameter.setCustomParam("scaleType",scaleType);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);

        this.getView().showForm(showParameter);

    }


    /**
     * Runs submitvalid on the summary page and appends its result. It returns without adding
     * anything when there is no summary page, or when 120 s have passed since startMillis. After a
     * KDException it sleeps 10 ms and calls itself again with the same start time, outside
     * cross-node mode only. Each attempt waits up to 60 s for the page's data to load.
     */
    private void invokeSumAreaValidateOp(List<Map<String, Object>> validateList, Long startMillis) {
        if (startMillis == null) {
            startMillis = System.currentTimeMillis();
        }
        long endMillis = System.currentTimeMillis();
        if (endMillis - startMillis > MAX_WAIT_MILLIS) {
            return;
        }
        try{
            String sumAreaPageId = (String)this.getView().getModel().getValue("sumareapageid");
            IFormView sumAreaPage = this.getView().getView(sumAreaPageId);
            if(sumAreaPage == null){
                return;
            }

            IDataModel model = sumAreaPage.getModel();
            long waitStart = System.currentTimeMillis();
            long maxWaitMillis = MAX_WAIT_MILLIS/2;
            while (!model.isDataLoaded()) {
                try {
                    Thread.sleep(EVERY_WAIT_SENCONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                long now = System.currentTimeMillis();
                if (now - waitStart > maxWaitMillis) {
                    break;
                }
            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            // The result is stored in the same shape as invokeValidateOp uses: success flag, the
            // message under "areaname", and all error details.
            OperationResult operationResult = sumAreaPage.invokeOperation("submitvalid", option);

            boolean success = operationResult.isSuccess();
            String message = operationResult.getMessage();
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            Map<String, Object> validateMap = new HashMap<>(16);
            validateMap.put("success", success);
            validateMap.put("areaname", message);
            validateMap.put("errorInfo", allErrorInfo);
            validateList.add(validateMap);

        }catch (KDException exception){
            LOG.error(exception);
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                LOG.error(e);
            }
            LOG.info("Waiting for sumArea page to  load...");
            if (!this.isCrossEval()){
                invokeSumAreaValidateOp(validateList, startMillis);
            }
        }
    }

    /**
     * Replaces any open validation view with a new floating one at the bottom right. It caches the
     * new page id so that removeValidView can close it. The close callback uses the form id as its
     * action id, and closedCallBack turns that into showing the validation-info entry again.
     */
    private void showValidateView() {
        removeValidView();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId("epa_actevalvalidview");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_actevalvalidview"));
        this.getView().getPageCache().put("validViewPageId", showParameter.getPageId());
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Closes the cached validation view if it is still open, sends the close to the client and
     * hides the entry panel. A missing page id leaves nothing to close.
     */
    private void removeValidView() {
        String validViewId = this.getView().getPageCache().get("validViewPageId");
        IFormView view = this.getView().getView(validViewId);
        if (view != null) {
            view.close();
            getView().sendFormAction(view);
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"validateinfoap"});
    }

    /**
     * Only the validation view's close is handled: the entry panel is shown again so the user can
     * reopen the results by clicking it. Close callbacks from the area pages are ignored here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, "epa_actevalvalidview")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"validateinfoap"});
        }
    }

    /**
     * Runs submitvalid on one child and appends {success, areaname=message, errorInfo} to the
     * shared list that the submit methods check for failures. The page must exist, because it is
     * used without a null check.
     */
    private void invokeValidateOp(List<Map<String, Object>> validateList, IFormView areaPage) {

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult operationResult = areaPage.invokeOperation("submitvalid", option);

        boolean success = operationResult.isSuccess();
        String message = operationResult.getMessage();
        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();

        Map<String, Object> validateMap = new HashMap<>(16);
        validateMap.put("success", success);
        validateMap.put("areaname", message);
        validateMap.put("errorInfo", allErrorInfo);

        validateList.add(validateMap);
    }

    /**
     * 保存总评要素表单
     */
    private OperationResult saveSumAreaPage(Long startMillis) {

        // Saves the summary page. It returns null when 120 s have passed since startMillis, when
        // there is no page id, or when the page is missing or read-only. It waits up to 60 s for
        // the data to load and then invokes save. After a KDException it sleeps 100 ms and calls
        // itself again with the same start time, so all retries together stay within
        // MAX_WAIT_MILLIS.
        if (startMillis == null) {
            startMillis = System.currentTimeMillis();
        }

        long endMillis = System.currentTimeMillis();

        if (endMillis - startMillis > MAX_WAIT_MILLIS) {
            return null;
        }

        try{
            String sumAreaPageId = (String)this.getView().getModel().getValue("sumareapageid");
            if (HRStringUtils.isBlank(sumAreaPageId)) {
                return null;
            }
            IFormView sumAreaPage = this.getView().getView(sumAreaPageId);
            if (sumAreaPage == null || OperationStatus.VIEW == sumAreaPage.getFormShowParameter().getStatus()) {
                return null;
            }
            IDataModel model = sumAreaPage.getModel();
            long waitStart = System.currentTimeMillis();
            long maxWaitMillis = MAX_WAIT_MILLIS/2;
            while (!model.isDataLoaded()) {
                try {
                    Thread.sleep(EVERY_WAIT_SENCONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                long now = System.currentTimeMillis();
                if (now - waitStart > maxWaitMillis) {
                    break;
                }
            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            OperationResult operationResult = sumAreaPage.invokeOperation("save", option);

            // evalValue is used only when the summary page is opened, so it is removed once the
            // summary page has been saved.
            getView().getPageCache().remove("evalValue");
            return operationResult;
        }catch (KDException exception){
            LOG.error(exception);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                LOG.error(e);
            }
            LOG.info("Waiting for page to load...");

            return saveSumAreaPage(startMillis);
        }

    }

    /**
     * Recomputes the total from every child page except the attachment page, adding ssrCacheValue
     * where isPartInStr is "true" (blank counts as 0), and sends it to the summary page with
     * firstInit "false". Example: participating pages with "42.5" and blank give 42.5. Unlike
     * calTotalScoreFirst, it does not wait for pages to finish loading.
     */
    private void calculateOse() {
        String subEvalRecordPageListStr = this.getView().getPageCache().get("subEvalRecordPageList");
        List<String> subEvalRecordPageList = (List<String>) SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);

        BigDecimal ose = BigDecimal.ZERO;

        try {
            // A short 20 ms pause before reading the children's cached scores; an interruption is
            // only logged.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage());
        }

        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            String formId = subAreaPage.getFormShowParameter().getFormId();
            if (StringUtils.equals(formId, AreaRegEnum.ATTACH_AREA.getEvalObjAreaPageIdOfEval())) {
                continue;
            }
            String isPartInStr = subAreaPage.getPageCache().get("isPartInStr");
            // 实际参与获取分数数据
            if (HRStringUtils.equals(isPartInStr, "true")) {
                String ssrCacheValue = subAreaPage.getPageCache().get("ssrCacheValue");
                BigDecimal ssr = BigDecimal.ZERO;
                if (!HRStringUtils.isBlank(ssrCacheValue)){
                    ssr = new BigDecimal(ssrCacheValue);
                }
                ose = ose.add(ssr);
            }

        }

        // 获取form 、总评值
        String sumAreaPageId = this.getView().getModel().getDataEntity().getString("sumareapageid");
        // Without a summary page id, for example when the summary is hidden or read-only, the
        // computed total is not sent anywhere.
        LOG.info("sumAreaPageId:{}",sumAreaPageId);
        if (!HRStringUtils.isBlank(sumAreaPageId)) {
            IFormView sumAreaView = this.getView().getView(sumAreaPageId);
            if (sumAreaView != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("totalScore", ose.toPlainString());
                option.setVariableValue("firstInit","false");
                sumAreaView.invokeOperation("updatetotalscore", option);
                this.getView().sendFormAction(sumAreaView);
                this.getView().updateView("sumareaap");
            }

        }
    }

    /**
     * Runs after each operation. When invokeSaveOp started the operation, its result message is
     * hidden and the flag is cleared, so a save started by submit or rollback shows nothing. After
     * a save, NOT_REFRESH_FROM_SUBMIT is reset.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        String isInvokeOperation = this.getView().getPageCache().get("isInvokeOperation");
        // The flag is cleared by the first operation that completes after it was set, which is the
        // save that invokeSaveOp started.
        if (HRStringUtils.equals("true", isInvokeOperation) ) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult != null) {
                operationResult.setShowMessage(false);
            }
            this.getView().getPageCache().remove("isInvokeOperation");
        }
        if (StringUtils.equals(operateKey,"save")) {//暂未使用
            String isNotRefresh = this.getView().getPageCache().get(NOT_REFRESH_FROM_SUBMIT);
            if (!"true".equals(isNotRefresh)) {
            }
            getView().getPageCache().put(NOT_REFRESH_FROM_SUBMIT, "");
        }
    }

    /**
     * Runs this view's save with ishasright set and validation tips turned off. The
     * isInvokeOperation flag makes afterDoOperation hide the save's result message. The save goes
     * through beforeDoOperation's save branch, including its task checks and the child-page saves.
     */
    protected void invokeSaveOp() {
        this.getView().getPageCache().put("isInvokeOperation", "true");
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("IS_NOT_SHOW_TASK_VALIDATE_TIPS", "true");
        this.getView().invokeOperation("save", option);
    }



}
