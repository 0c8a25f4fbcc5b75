/*
 * Drives the execution page of one interview activity, whose id comes from the "interact" custom
 * parameter set by the opener, so every lookup keys off that id. Before binding it fills the
 * header labels from the activity record and writes per-status object counts into the three tab
 * captions. After binding it takes a modify mutex on the activity and activates the
 * to-be-interviewed tab. Selecting a tab embeds a status list in that tab and caches the child
 * page id so later selections refresh it instead of reopening it. The cached "isLocked" flag links
 * lock acquisition to the release in pageRelease.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.utils.InterViewObjUtils;

/**
 * 面谈流程执行
 *
 */
public class InterviewProcessExecuteEditPlugin extends HRDynamicFormBasePlugin implements TabSelectListener, ClickListener {
    /**
     * Shared singleton used both to load the activity record and to count its interview objects by
     * status.
     */
    private final static InterviewActivityConfApplication INTERVIEW_ACTIVITY_CONF_APPLICATION = InterviewActivityConfApplication.getInstance();

    /**
     * Each key gets "lab" appended to find its label control, and is also the key into the map
     * built in initActivityInfo.
     */
    private final static String[] LABEL_KEY_STR = {"activityname", "activitystatus", "interviewform", "interviewflow", "relatedactivity"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the activity icon opens the activity configuration form for the current
        // activity.
        Vector vector = this.getControl("activityicon");
        vector.addClickListener(this);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only "activityicon" is handled; clicks from any other source fall through and do
        // nothing.
        switch (key) {
            case "activityicon": {
                //判断权限
                boolean hasPermission = InterViewObjUtils.checkInterViewProcessPermission(getView());
                // When the permission check fails the click is ignored and no form opens.
                if (!hasPermission) {
                    return;
                }
                showInterActInfoPage();
                break;
            }
            default:
                break;
        }
    }
    private void showInterActInfoPage() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long activityId = this.getInterActId();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_interactconf");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id combines this page id, the app id and the activity id, so the opened tab's
        // id is tied to this page and this activity.
        showParameter.setPageId(this.getView().getPageId() + formShowParameter.getAppId() + activityId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setPkId(activityId);
        // The "source" marker tells the opened configuration form that it was launched from
        // process execution.
        showParameter.setCustomParam("source", "processExecute");
        this.getView().showForm(showParameter);
    }

    private Long getInterActId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The cast expects the opener to have stored a Long; if the parameter is absent, null is
        // returned and callers pass it on unchanged.
        return (Long) formShowParameter.getCustomParam("interact");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Labels and counts are filled before binding so the first render already shows them.
        this.initActivityInfo();
        this.refreshObjNum();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The lock is taken after binding; if it cannot be acquired, addMutexLock closes this
        // view.
        this.addMutexLock();
        this.showDefaultTab();
    }

    /**
     * 展示默认的tab
     */
    private void showDefaultTab() {
        Tab tab = this.getControl("tabap");
        tab.activeTab("tobeinterviewap");
    }

    /**
     * 刷新各状态面谈对象数量
     */
    private void refreshObjNum() {
        // Keys are tab-key prefixes: "ap" is appended to find the TabPage, and "num" to read the
        // count from statMap.
        Map<String, String> tabKeyMap = new HashMap<String, String>() {{
            put("tobeinterview", ResManager.loadKDString("待面谈（%s）", "InterviewProcessExecuteEditPlugin_0", "opmc-epa-formplugin"));
            put("inhand", ResManager.loadKDString("面谈中（%s）", "InterviewProcessExecuteEditPlugin_1", "opmc-epa-formplugin"));
            put("complete", ResManager.loadKDString("已完成（%s）", "InterviewProcessExecuteEditPlugin_2", "opmc-epa-formplugin"));
        }};
        Long activityId = this.getInterActId();
        //定义数量集合
        Map<String, Integer> statMap = new HashMap<>(16);
        statMap.put("tobeinterviewnum", 0);
        statMap.put("inhandnum", 0);
        statMap.put("completenum", 0);

        //按照状态分组，查询活动面谈对象数量
        Map<String, Integer> objCountGroupByStatus = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryObjCountGroupByStatus(activityId);
        if (objCountGroupByStatus != null) {
            Integer tobeNum = objCountGroupByStatus.get(InterStatusEnum.JOINED.getStatus());
            if (tobeNum != null) {
                statMap.put("tobeinterviewnum", tobeNum);
            }
            Integer inHandNum = objCountGroupByStatus.get(InterStatusEnum.HAVE_IN_HAND.getStatus());
            if (inHandNum != null) {
                statMap.put("inhandnum", inHandNum);
            }
            // The completed caption sums COMPLETED and ENDED; for example, 3 completed and 2 ended
            // gives "已完成（5）". A missing COMPLETED count is set to 0 so the addition does not unbox
            // null.
            Integer completeNum = objCountGroupByStatus.get(InterStatusEnum.COMPLETED.getStatus());
            if (completeNum == null) {
                completeNum = 0;
            }
            Integer endNum = objCountGroupByStatus.get(InterStatusEnum.ENDED.getStatus());
            if(endNum != null){
                completeNum += endNum;
            }

            statMap.put("completenum", completeNum);
        }
        //刷新标签名称
        for (Map.Entry<String, String> tabKeyEntry : tabKeyMap.entrySet()) {
            String tabKey = tabKeyEntry.getKey();
            TabPage tabPage = this.getControl(tabKey + "ap");
            if (tabPage != null) {
                // The template is passed back through loadKDString under a per-tab resource key,
                // with the tab's count filling %s.
                tabPage.setText(new LocaleString(ResManager.loadKDString(tabKeyEntry.getValue(), "InterviewProcessExecuteEditPlugin_refreshObjNum_" + tabKey, "opmc-epa-formplugin", statMap.get(tabKey + "num"))));
            }
        }
    }

    /**
     * 初始化活动面谈信息
     */
    private void initActivityInfo() {
        Long activityId = this.getInterActId();
        DynamicObject dynamicObject = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryInterviewProcessInfoById(activityId);
        Map<String, String> actInfoMap = new HashMap<>(16);
        // When no activity is found, the map stays empty and the loop below sets every label's
        // text to null.
        if (dynamicObject != null) {
            String activityName = dynamicObject.getString("name");
            String activitystatus = dynamicObject.getString("activitystatus");
            // Falls back to the TO_BE text when the stored status code matches no enum value.
            String intActStatusName = InterActStatusEnum.TO_BE.getText();
            InterActStatusEnum interActStatusEnum = InterActStatusEnum.getEnum(activitystatus);
            if (interActStatusEnum != null) {
                intActStatusName = interActStatusEnum.getText();
            }
            String interformName = dynamicObject.getString("interform.name");
            String flowName = dynamicObject.getString("perfworkflow.name");

            //相关活动
            DynamicObjectCollection relActivityList = dynamicObject.getDynamicObjectCollection("activityids");
            List<String> activityNameList = new ArrayList<>(10);
            for (DynamicObject activityObj : relActivityList) {
                // Takes the name from the object at property index 1 of each row; the names are
                // later joined with a full-width comma.
                activityNameList.add(activityObj.getDynamicObject(1).getString("name"));
            }

            actInfoMap.put("activityname", activityName);
            actInfoMap.put("activitystatus", intActStatusName);
            actInfoMap.put("interviewform", ResManager.loadKDString("面谈表单：%s", "InterviewProcessExecuteEditPlugin_4", "opmc-epa-formplugin", interformName));
            actInfoMap.put("interviewflow", ResManager.loadKDString("面谈流程：%s", "InterviewProcessExecuteEditPlugin_5", "opmc-epa-formplugin", flowName));
            actInfoMap.put("relatedactivity", ResManager.loadKDString("关联活动：%s", "InterviewProcessExecuteEditPlugin_6", "opmc-epa-formplugin", String.join("，", activityNameList)));
        }
        //设置文本值
        for (String labelKey : LABEL_KEY_STR) {
            Label control = this.getControl(labelKey + "lab");
            if (control != null) {
                control.setText(actInfoMap.get(labelKey));
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The page cache maps a tab key to the page id of the list shown in it; that entry is
        // written at the end of this method.
        String tabViewPageId = this.getView().getPageCache().get(tabKey);
        IFormView rightListView = this.getView().getView(tabViewPageId);
        //刷新视图
        if (rightListView != null) {
            rightListView.invokeOperation("refresh");
            this.getView().sendFormAction(rightListView);
            return;
        }

        // The list is opened inside the selected tab's container and receives the activity id
        // under the same "interact" parameter.
        ListShowParameter parameter = new ListShowParameter();
        Long interActId = this.getInterActId();
        parameter.setCustomParam("interact", interActId);
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(tabKey);
        switch (tabKey) {
            case "tobeinterviewap": {
                parameter.setBillFormId("epa_todointerviewobj");
                this.getView().showForm(parameter);
                break;
            }
            case "inhandap": {
                parameter.setBillFormId("epa_interviewingobj");
                this.getView().showForm(parameter);
                break;
            }
            case "completeap": {
                parameter.setBillFormId("epa_interviewedobj");
                this.getView().showForm(parameter);
                break;
            }
            default:
                break;
        }
        // The page id is cached even for an unmatched tab key, where no form was shown.
        this.getView().getPageCache().put(tabKey, parameter.getPageId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            // "refreshnum" recomputes only the tab captions; the header labels are left unchanged.
            case "refreshnum":
                this.refreshObjNum();
                break;
            default:
                break;
        }
    }

    /**
     * 增加悲观锁
     */
    private void addMutexLock() {
        // While the cache holds "true", later calls skip acquiring the lock again.
        String isLocked = this.getView().getPageCache().get("isLocked");
        if (!"true".equals(isLocked)) {
            Long interActId = this.getInterActId();
            DynamicObject interActInfo = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryInterviewProcessInfoById(interActId);
            // Assumes the activity record exists; its number is passed to the lock info alongside
            // the id-based lock key.
            String number = interActInfo.getString("number");
            String lockId = interActId + "";
            this.getPageCache().put("id", lockId);
            // Locks the activity id for the "modify" operation on entity epa_interviewprocess
            // within group "process_netctrl".
            MutexLockInfo lockInfo = new MutexLockInfo(lockId, number, "process_netctrl", "epa_interviewprocess", "modify", true, "default");
            DataMutex dataMutex = DataMutex.create();
            // A false result means another session already holds the lock.
            boolean require = dataMutex.require(lockInfo);
            if (!require) {
                // Storing "false" tells releaseMutex not to release a lock this page never
                // acquired.
                this.getView().getPageCache().put("isLocked", "false");
                Map<String, String> currLockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", "epa_interviewprocess");
                MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
                // The holder's user id in the lock info is parsed and resolved to a name through
                // the user cache; the name stays blank when the user is not found.
                long userId = Long.parseLong(currLockInfo.get("userid"));
                Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
                DynamicObject userObj = cacheUserObjs.get(userId);
                String personName = "";
                if (userObj != null) {
                    personName = userObj.getString("name");
                }
                final String errMsg = ResManager.loadKDString("{0}正在PC端编辑该记录，请稍后再试或联系系统管理员。", "InterviewProcessExecuteEditPlugin_7", "opmc-epa-formplugin", personName);
                // The error is shown on the parent view and pushed to it explicitly because this
                // view is about to close.
                this.getView().getParentView().showErrorNotification(errMsg);
                this.getView().sendFormAction(this.getView().getParentView());
                // Clearing the data-changed flag lets the view close without an unsaved-changes
                // prompt.
                this.getModel().setDataChanged(false);
                this.getView().close();
            } else {
                this.getView().getPageCache().put("isLocked", "true");
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        this.releaseMutex();
    }

    /**
     * 释放锁
     */
    private void releaseMutex() {
        String isLocked = this.getView().getPageCache().get("isLocked");
        // The lock is released unless acquisition is recorded as failed, so it is also released
        // when the flag was never set.
        if (!"false".equals(isLocked)) {
            Long interActId = this.getInterActId();
            String lockId = interActId + "";
            //释放锁
            MutexHelper.release("epa_interviewprocess", "modify", lockId);
        }
    }
}
