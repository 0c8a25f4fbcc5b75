/*
 * Backs a filter pop-up over a parent view, with multi-select fields for administrative
 * organization, position and person, plus a task status field. The F7 lookups on the three
 * multi-select fields are limited to id lists that the parent keeps in its own page cache. The
 * form opens prefilled from selected_* custom parameters. After each successful cancel, reset or
 * confirm, the plugin invokes the matching filter_* operation on the parent view and pushes that
 * view's actions to the client. This plugin's own page cache holds the last confirmed selection as
 * JSON id arrays plus a status string: confirm writes it, reset empties it and cancel reads it
 * back.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class EvaluateOverallFilterEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String ADMINORG = "adminorg";
    private static final String POSITION = "position";
    private static final String PERSON = "person";
    private static final String TASKSTATUS = "taskstatus";
    /**
     * Key of the panel holding the no-data hint. It is hidden after every bind and every
     * successful operation, and shown again only by the nodata operation.
     */
    private static final String NODATALABELAP = "nodatalabelap";
    /**
     * Operation keys invoked on the parent view, not on this form.
     */
    private static final String FILTER_RESET = "filter_reset";
    private static final String FILTER_CANCEL = "filter_cancel";
    private static final String FILTER_CONFIRM = "filter_confirm";
    /**
     * Keys of this form's own operations, matched in afterDoOperation.
     */
    private static final String CANCEL = "cancel";
    private static final String CONFIRM = "confirm";
    private static final String RESET = "reset";
    private static final String NODATA = "nodata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks this plugin onto the three multi-select fields only; the task status field gets no
        // F7 hook.
        BasedataEdit adminOrgCtrl = this.getControl(ADMINORG);
        adminOrgCtrl.addBeforeF7SelectListener(this);
        BasedataEdit positionCtrl = this.getControl(POSITION);
        positionCtrl.addBeforeF7SelectListener(this);
        BasedataEdit perosnCtrl = this.getControl(PERSON);
        perosnCtrl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String controlKey = ((Control) beforeF7SelectEvent.getSource()).getKey();
        // The id lists come from the parent's cache, not this form's, so this form needs a parent
        // view to open a lookup.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String adminOrgIdStr;
        switch (controlKey) {
            case ADMINORG:
                adminOrgIdStr = pageCache.get("adminorgId");
                if (!StringUtils.isEmpty(adminOrgIdStr)) {
                    List<Long> adminOrgIdList = JSONObject.parseArray(adminOrgIdStr, Long.class);
                    if (!HRObjectUtils.isEmpty(adminOrgIdList)) {
                        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", QCP.in, adminOrgIdList.toArray()));
                    }
                }
                break;
            case POSITION:
                String positionIdStr = pageCache.get("positionId");
                if (!StringUtils.isEmpty(positionIdStr)) {
                    List<Long> positionIdList = JSONObject.parseArray(positionIdStr, Long.class);
                    if (!HRObjectUtils.isEmpty(positionIdList)) {
                        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", QCP.in, positionIdList.toArray()));
                    }
                }
                break;
            case PERSON:
                String personIdStr = pageCache.get("personId");
                if (!StringUtils.isEmpty(personIdStr)) {
                    List<Long> personIdList = JSONObject.parseArray(personIdStr, Long.class);
                    if (!HRObjectUtils.isEmpty(personIdList)) {
                        // Only the person lookup is switched to multi-select, and only when a
                        // restricting id list exists.
                        listShowParameter.setMultiSelect(Boolean.TRUE);
                        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", QCP.in, personIdList.toArray()));
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //行政组织
        List<Long> selectedAdminOrgIdList = (List<Long>) formShowParameter.getCustomParam("selected_adminorgId");
        if (!HRObjectUtils.isEmpty(selectedAdminOrgIdList)) {
            this.getModel().setValue(ADMINORG, selectedAdminOrgIdList.toArray());
            this.getView().updateView(ADMINORG);
        }
        //任职岗位
        List<Long> selectedPositionIdList = (List<Long>) formShowParameter.getCustomParam("selected_positionId");
        if (!HRObjectUtils.isEmpty(selectedPositionIdList)) {
            this.getModel().setValue(POSITION, selectedPositionIdList.toArray());
            this.getView().updateView(POSITION);
        }
        //被评估人
        List<Long> selectedpersonIds = (List<Long>) formShowParameter.getCustomParam("selected_personId");
        if (!HRObjectUtils.isEmpty(selectedpersonIds)) {
            this.getModel().setValue(PERSON, selectedpersonIds.toArray());
            this.getView().updateView(PERSON);
        }
        //任务状态
        String selectedTaskStatus = (String) formShowParameter.getCustomParam("selected_taskstatus");
        if (!HRStringUtils.isEmpty(selectedTaskStatus)) {
            this.getModel().setValue(TASKSTATUS, selectedTaskStatus);
            this.getView().updateView(TASKSTATUS);
        }
        // Until the first confirm or reset, the opening selection counts as the confirmed one.
        if (this.getPageCache().get("selected_adminorgId") == null) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The cache is seeded from the model after the values above are set, so it holds what
            // the fields actually contain. The ids are stored as JSON, for example "[5,7]".
            this.getPageCache().put("selected_adminorgId", JSON.toJSONString(selectedIds(dataEntity, ADMINORG)));
            this.getPageCache().put("selected_positionId", JSON.toJSONString(selectedIds(dataEntity, POSITION)));
            this.getPageCache().put("selected_personId", JSON.toJSONString(selectedIds(dataEntity, PERSON)));
            String initialTaskStatus = dataEntity.getString(TASKSTATUS);
            // A null status is stored as an empty string, which a later cancel writes back as an
            // empty status.
            this.getPageCache().put("selected_taskstatus", initialTaskStatus == null ? "" : initialTaskStatus);
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{NODATALABELAP});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        // The hint is hidden first, so it stays visible only right after a nodata operation, which
        // shows it at the end of this method.
        this.getView().setVisible(Boolean.FALSE, new String[]{NODATALABELAP});
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Current field values are read before the switch; only confirm uses them, to record what
        // the user chose.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection selectedAdminOrgs = dataEntity.getDynamicObjectCollection(ADMINORG);
        // Each row of a multi-select basedata collection points at the picked record through
        // fbasedataid, whose id is the selected id.
        List<Long> selectedAdminOrgIds = selectedAdminOrgs.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());

        DynamicObjectCollection selectedPositions = dataEntity.getDynamicObjectCollection(POSITION);
        List<Long> selectedPositionIds = selectedPositions.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());

        DynamicObjectCollection selectedPersons = dataEntity.getDynamicObjectCollection(PERSON);
        List<Long> selectedPersonIds = selectedPersons.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());

        String selectedTaskStatus = dataEntity.getString(TASKSTATUS);
        switch (operateKey) {
            // Puts back the values saved by the last confirm, or the opening selection before any
            // confirm. An empty cache entry or empty array, as after reset, clears the field.
            case CANCEL:
                //行政组织
                String selectedAdminOrgIdStr = this.getPageCache().get("selected_adminorgId");
                List<Long> adminOrgIds = HRStringUtils.isEmpty(selectedAdminOrgIdStr) ? null : JSON.parseObject(selectedAdminOrgIdStr, List.class);
                this.getModel().setValue(ADMINORG, adminOrgIds == null || adminOrgIds.isEmpty() ? new String[]{} : adminOrgIds.toArray());
                //任职岗位
                String selectedPositionIdStr = this.getPageCache().get("selected_positionId");
                List<Long> positionIds = HRStringUtils.isEmpty(selectedPositionIdStr) ? null : JSON.parseObject(selectedPositionIdStr, List.class);
                this.getModel().setValue(POSITION, positionIds == null || positionIds.isEmpty() ? new String[]{} : positionIds.toArray());
                //被评估人
                String selectedPersonIdStr = this.getPageCache().get("selected_personId");
                List<Long> personIds = HRStringUtils.isEmpty(selectedPersonIdStr) ? null : JSON.parseObject(selectedPersonIdStr, List.class);
                this.getModel().setValue(PERSON, personIds == null || personIds.isEmpty() ? new String[]{} : personIds.toArray());
                //任务状态
                String selectedTaskStatusStr = this.getPageCache().get("selected_taskstatus");
                this.getModel().setValue(TASKSTATUS, selectedTaskStatusStr == null ? "" : selectedTaskStatusStr);

                // The parent's filter_cancel runs after the fields are restored. sendFormAction
                // then pushes the parent view's queued changes to the client, because this call
                // runs in the pop-up's request.
                this.getView().getParentView().invokeOperation(FILTER_CANCEL);
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case RESET:
                //清空已选筛选条件
                String[] ids = new String[]{};
                this.getModel().setValue(ADMINORG, ids);
                this.getModel().setValue(POSITION, ids);
                this.getModel().setValue(PERSON, ids);
                this.getModel().setValue(TASKSTATUS, "");

                //行政组织
                this.getPageCache().put("selected_adminorgId", "");
                //任职岗位
                this.getPageCache().put("selected_positionId", "");
                //被评估人
                this.getPageCache().put("selected_personId", "");
                //任务状态
                this.getPageCache().put("selected_taskstatus", "");

                // Null is returned to the parent as this form's data before filter_reset runs on
                // the parent.
                this.getView().returnDataToParent(null);
                this.getView().getParentView().invokeOperation(FILTER_RESET);
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case CONFIRM:
                // The parent's filter_confirm runs before the cache is updated. The values stored
                // are those read at the top of this method; for example, organization ids 101 and
                // 102 are stored as "[101,102]" and put back by a later cancel.
                this.getView().getParentView().invokeOperation(FILTER_CONFIRM);
                this.getView().sendFormAction(this.getView().getParentView());
                //行政组织
                this.getPageCache().put("selected_adminorgId", JSON.toJSONString(selectedAdminOrgIds));
                //任职岗位
                this.getPageCache().put("selected_positionId", JSON.toJSONString(selectedPositionIds));
                //被评估人
                this.getPageCache().put("selected_personId", JSON.toJSONString(selectedPersonIds));
                //任务状态
                this.getPageCache().put("selected_taskstatus", selectedTaskStatus);
                break;
            default:
        }
        // nodata falls to the default branch above, so its only effect is to reveal the no-data
        // hint.
        if (HRStringUtils.equals(NODATA, operateKey)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{NODATALABELAP});
        }
    }

    /**
     * Does the same extraction as afterDoOperation: it maps each row of the named multi-select
     * field to its fbasedataid.id. A field with no picks gives an empty list, which is stored as
     * "[]".
     */
    private List<Long> selectedIds(DynamicObject dataEntity, String key) {
        return dataEntity.getDynamicObjectCollection(key).stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());
    }
}
