/*
 * Drives the filter pop-up of an indicator workbench: a child view that edits admin-org, job,
 * position and indicator-status criteria and hands them back to its parent view. On binding, it
 * narrows the three multi-select lookups to id lists passed in the show parameters and pre-fills
 * them. It then builds the status drop-down and its default from the parent's "personcartentity"
 * rows or the parent page cache. Each button operation is answered in afterDoOperation by writing
 * back to the parent and invoking a matching "filter_*" operation on it. The parent's page cache
 * is the shared state: this form reads "allTaskStatus" and the last criteria from it and writes
 * "indstatus" into it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.indicator.enums.AuditStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.ConfStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.InDStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * @Description 指标工作台筛选
 */
public class IndicatorBatchFilterPlugin extends HRDataBaseEdit {


    /**
     * Runs once the form's data is bound. The custom params "orgId", "jobId" and "positionId"
     * limit what each lookup may offer, while "affiliateadminorg", "job" and "position" hold
     * values already chosen, so a lookup can be both restricted and pre-filled. Each param present
     * must be a List<Long>; a missing or empty one leaves that field alone.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The "in" filter restricts the lookup's candidates to the given ids; for example, orgId
        // [101, 102] lets only those two orgs be picked.
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("orgId"))) {
            List<Long> orgIds = (List<Long>) formShowParameter.getCustomParam("orgId");
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl("affiliateadminorg");
            basedataEdit.setQFilter(new QFilter("id", "in", orgIds));
        }
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("jobId"))) {
            List<Long> jobIds = (List<Long>) formShowParameter.getCustomParam("jobId");
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl("job");
            basedataEdit.setQFilter(new QFilter("id", "in", jobIds));
        }
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("positionId"))) {
            List<Long> positionIds = (List<Long>) formShowParameter.getCustomParam("positionId");
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl("position");
            basedataEdit.setQFilter(new QFilter("id", "in", positionIds));
        }
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("affiliateadminorg"))) {
            List<Long> ids = (List<Long>) formShowParameter
                    .getCustomParam("affiliateadminorg");
            // The model takes a multi-select basedata value as an array of primary keys, so the
            // List<Long> is copied into an Object[] of the same length before updateView pushes it
            // to the client.
            Object[] currencyIds = new Object[ids.size()];
            for (int i = 0; i < currencyIds.length; i++) {
                currencyIds[i] = ids.get(i);
            }
            getModel().setValue("affiliateadminorg", currencyIds);
            getView().updateView("affiliateadminorg");
        }
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("job"))) {
            List<Long> ids = (List<Long>) formShowParameter.getCustomParam("job");
            Object[] currencyIds = new Object[ids.size()];
            for (int i = 0; i < currencyIds.length; i++) {
                currencyIds[i] = ids.get(i);
            }
            getModel().setValue("job", currencyIds);
            getView().updateView("job");
        }
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("position"))) {
            List<Long> ids = (List<Long>) formShowParameter
                    .getCustomParam("position");
            Object[] currencyIds = new Object[ids.size()];
            for (int i = 0; i < currencyIds.length; i++) {
                currencyIds[i] = ids.get(i);
            }
            getModel().setValue("position", currencyIds);
            getView().updateView("position");
        }
        // setStatusItems runs before setDefaultStatus. The default is set only when WAITING or
        // PROCESSING is present, which is the same condition under which the matching pending item
        // has just been added to the combo.
        setStatusItems();
        setDefaultStatus();
        // The no-data label starts hidden; within this form only the "nodata" operation shows it.
        this.getView().setVisible(Boolean.FALSE, new String[]{"nodatalabelap"});
    }

    /*
    默认显示待处理状态
     */
    private void setDefaultStatus() {
        // Picks the pending value for the node type and writes it both to the combo and to the
        // parent page cache under "indstatus", so a later loadData restores the same default. With
        // no parent rows nothing happens. When no status is WAITING or PROCESSING, the field keeps
        // its current value, though updateView still refreshes it.
        IFormView parentView = this.getView().getParentView();
        DynamicObjectCollection parentEntry = parentView.getModel().getEntryEntity("personcartentity");
        if (!parentEntry.isEmpty()) {
            List<String> status = parentEntry.stream().map(dyc -> dyc.getString("status")).collect(Collectors.toList());
            // A non-empty JSON array cached by the parent under "allTaskStatus" replaces the
            // per-row statuses entirely. For example, rows holding only the PROCESSED code plus a
            // cache holding only the WAITING code yield just the WAITING code.
            String allTaskStatus = parentView.getPageCache().get("allTaskStatus");
            if (!StringUtils.isEmpty(allTaskStatus)) {
                status = JSONObject.parseArray(allTaskStatus, String.class);
            }
            // The node type is read from the first row only and chooses which status enum supplies
            // the default. A type matching none of the three constants leaves the default unset.
            Long nodeType = parentEntry.get(0).getLong("nodetype");
            if (nodeType.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                if (status.contains(FlowRuTaskStatusEnum.WAITING.getCode()) || status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                    getView().getParentView().getPageCache().put("indstatus", InDStatusEnum.TO_INDICATOR.getStatusCode());
                    this.getModel().setValue("indstatus", InDStatusEnum.TO_INDICATOR.getStatusCode());
                }
            } else if (nodeType.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                if (status.contains(FlowRuTaskStatusEnum.WAITING.getCode()) || status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                    getView().getParentView().getPageCache().put("indstatus", AuditStatusEnum.TO_AUDIT.getStatusCode());
                    this.getModel().setValue("indstatus", AuditStatusEnum.TO_AUDIT.getStatusCode());
                }
            } else if (nodeType.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                if (status.contains(FlowRuTaskStatusEnum.WAITING.getCode()) || status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                    getView().getParentView().getPageCache().put("indstatus", ConfStatusEnum.TO_CONFIRM.getStatusCode());
                    this.getModel().setValue("indstatus", ConfStatusEnum.TO_CONFIRM.getStatusCode());
                }
            }
            this.getView().updateView("indstatus");
        }
    }

    /**
     * Rebuilds the indicator-status combo from the same status source as setDefaultStatus. Each
     * helper appends at most four items, one per status group present, in a fixed order, so
     * duplicates in the status list never produce duplicate items. A node type outside the three
     * constants installs an empty list, and with no parent rows nothing changes, not even the
     * cached "status".
     */
    private void setStatusItems() {
        //指标状态下拉项:indstatus
        IFormView parentView = this.getView().getParentView();
        DynamicObjectCollection parentEntry = parentView.getModel().getEntryEntity("personcartentity");
        if (!parentEntry.isEmpty()) {
            List<String> status = parentEntry.stream().map(dyc -> dyc.getString("status")).collect(Collectors.toList());
            String allTaskStatus = parentView.getPageCache().get("allTaskStatus");
            if (!StringUtils.isEmpty(allTaskStatus)) {
                status = JSONObject.parseArray(allTaskStatus, String.class);
            }
            Long nodeType = parentEntry.get(0).getLong("nodetype");
            List<ComboItem> list = new ArrayList<>(16);
            if (nodeType.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                getIndicatorItems(status, list);
            } else if (nodeType.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                getAudioItems(status, list);
            } else if (nodeType.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                getConfirmItems(status, list);
            }
            ComboEdit indStatus = this.getControl("indstatus");
            indStatus.setComboItems(list);
            // The effective status list is also kept in this form's own page cache as one
            // comma-joined string; two codes a and b become "a,b".
            String statusStr = String.join(",", status);
            this.getPageCache().put("status", statusStr);
        }
    }

    /**
     * Maps task statuses to confirm-stage items. WAITING or PROCESSING give one TO_CONFIRM entry,
     * then PROCESSED, RETURNED and EXPIRED give DONE_CONFIRM, BACK_AUDIT and LOSE_CONFIRM. For
     * example, {PROCESSING, EXPIRED} yields [TO_CONFIRM, LOSE_CONFIRM]. Here the done item
     * precedes the returned one, unlike the other two helpers.
     */
    private void getConfirmItems(List<String> status, List<ComboItem> list) {
        if (status.contains(FlowRuTaskStatusEnum.WAITING.getCode()) || status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ConfStatusEnum.TO_CONFIRM.getName()));
            comboItem.setValue(ConfStatusEnum.TO_CONFIRM.getStatusCode());
            list.add(comboItem);
        }
        if (status.contains(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ConfStatusEnum.DONE_CONFIRM.getName()));
            comboItem.setValue(ConfStatusEnum.DONE_CONFIRM.getStatusCode());
            list.add(comboItem);
        }
        if (status.contains(FlowRuTaskStatusEnum.RETURNED.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ConfStatusEnum.BACK_AUDIT.getName()));
            comboItem.setValue(ConfStatusEnum.BACK_AUDIT.getStatusCode());
            list.add(comboItem);
        }
        if (status.contains(FlowRuTaskStatusEnum.EXPIRED.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ConfStatusEnum.LOSE_CONFIRM.getName()));
            comboItem.setValue(ConfStatusEnum.LOSE_CONFIRM.getStatusCode());
            list.add(comboItem);
        }
    }

    /**
     * Same mapping for the audit stage using AuditStatusEnum, ordered pending, returned, done,
     * expired; an empty status list adds nothing.
     */
    private void getAudioItems(List<String> status, List<ComboItem> list) {
        if (status.contains(FlowRuTaskStatusEnum.WAITING.getCode()) || status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(AuditStatusEnum.TO_AUDIT.getName()));
            comboItem.setValue(AuditStatusEnum.TO_AUDIT.getStatusCode());
            list.add(comboItem);
        }
        if (status.contains(FlowRuTaskStatusEnum.RETURNED.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(AuditStatusEnum.BACK_AUDIT.getName()));
            comboItem.setValue(AuditStatusEnum.BACK_AUDIT.getStatusCode());
            list.add(comboItem);
        }
        if (status.contains(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(AuditStatusEnum.DONE_AUDIT.getName()));
            comboItem.setValue(AuditStatusEnum.DONE_AUDIT.getStatusCode());
            list.add(comboItem);
        }
        if (status.contains(FlowRuTaskStatusEnum.EXPIRED.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(AuditStatusEnum.LOSE_AUDIT.getName()));
            comboItem.setValue(AuditStatusEnum.LOSE_AUDIT.getStatusCode());
            list.add(comboItem);
        }
    }

    /**
     * Same mapping using InDStatusEnum, ordered pending, returned, done, expired; the list passed
     * in is appended to, not cleared.
     */
    private void getIndicatorItems(List<String> status, List<ComboItem> list) {
        if (status.contains(FlowRuTaskStatusEnum.WAITING.getCode()) || status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(InDStatusEnum.TO_INDICATOR.getName()));
            comboItem.setValue(InDStatusEnum.TO_INDICATOR.getStatusCode());
            list.add(comboItem);
        }
        if (status.contains(FlowRuTaskStatusEnum.RETURNED.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(InDStatusEnum.BACK_INDICATOR.getName()));
            comboItem.setValue(InDStatusEnum.BACK_INDICATOR.getStatusCode());
            list.add(comboItem);
        }
        if (status.contains(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(InDStatusEnum.DONE_INDICATOR.getName()));
            comboItem.setValue(InDStatusEnum.DONE_INDICATOR.getStatusCode());
            list.add(comboItem);
        }
        if (status.contains(FlowRuTaskStatusEnum.EXPIRED.getCode())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(InDStatusEnum.LOSE_INDICATOR.getName()));
            comboItem.setValue(InDStatusEnum.LOSE_INDICATOR.getStatusCode());
            list.add(comboItem);
        }
    }

    /**
     * Acts only when the operation result exists and reports success, then branches on the
     * operation key. Each branch that invokes an operation on the parent ends with sendFormAction,
     * so actions queued on the parent view during this request reach the client. Failed or
     * result-less operations do nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!HRObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"nodatalabelap"});
            FormOperate operate = (FormOperate) args.getSource();
            if ("reset".equals(operate.getOperateKey())) {
                //重置
                String[] ids = new String[0];
                // An empty String[] clears the three multi-selects. The parent receives null data
                // and then runs "filter_reset".
                this.getModel().setValue("affiliateadminorg", ids);
                this.getModel().setValue("job", ids);
                this.getModel().setValue("position", ids);
                this.getModel().setValue("indstatus", null);
                this.getView().returnDataToParent(null);
                this.getView().getParentView().invokeOperation("filter_reset");
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().setVisible(Boolean.FALSE, new String[]{"nodatalabelap"});
            }
            if ("cancel".equals(operate.getOperateKey())) {
                //关闭
                this.getView().getParentView().invokeOperation("filter_cancel");
                this.getView().sendFormAction(this.getView().getParentView());
            }
            // Collects the chosen ids per field into a map keyed by field name. An empty selection
            // maps to null rather than an empty list: two orgs and no job or position give
            // {affiliateadminorg=[id1, id2], job=null, position=null}. The map is handed back
            // before "filter_confirm" runs on the parent.
            if (HRStringUtils.equals("save", operate.getOperateKey())) {
                //确定
                Map<String, List<Long>> returnMap = new HashMap<>(16);
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("affiliateadminorg");
                if (orgs.size() == 0) {
                    returnMap.put("affiliateadminorg", null);
                } else {
                    // Multi-select basedata rows hold the referenced record under "fbasedataid",
                    // so each id is read through that path.
                    List<Long> ids = orgs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
                    returnMap.put("affiliateadminorg", ids);
                }
                DynamicObjectCollection jobs = dataEntity.getDynamicObjectCollection("job");
                if (jobs.size() == 0) {
                    returnMap.put("job", null);
                } else {
                    List<Long> ids = jobs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
                    returnMap.put("job", ids);
                }
                DynamicObjectCollection positions = dataEntity.getDynamicObjectCollection("position");
                if (positions.size() == 0) {
                    returnMap.put("position", null);
                } else {
                    List<Long> ids = positions.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
                    returnMap.put("position", ids);
                }
                this.getView().returnDataToParent(returnMap);
                this.getView().getParentView().invokeOperation("filter_confirm");
                this.getView().sendFormAction(this.getView().getParentView());
            }
            if (HRStringUtils.equals("loaddata", operate.getOperateKey())) {
                //切换初始化过滤时加载数据
                loadData();
            }
            if (HRStringUtils.equals("nodata", operate.getOperateKey())) {
                //无数据的时候显示
                this.getView().setVisible(Boolean.TRUE, new String[]{"nodatalabelap"});
            }
        }
    }

    /**
     * Restores the criteria last cached on the parent view. "affiliateadminorg", "job" and
     * "position" are JSON arrays of Long ids, "indstatus" is a plain string, and any key that is
     * missing or empty clears its field to null. Status items are rebuilt last from the current
     * parent rows, after the status value has been written.
     */
    private void loadData() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"nodatalabelap"});
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String affIdsStr = pageCache.get("affiliateadminorg");
        if (!StringUtils.isEmpty(affIdsStr)) {
            // Same List-to-Object[] copy as in afterBindData; a cached "[]" gives a zero-length
            // array.
            List<Long> ids = JSONObject.parseArray(affIdsStr, Long.class);
            Object[] currencyIds = new Object[ids.size()];
            for (int i = 0; i < currencyIds.length; i++) {
                currencyIds[i] = ids.get(i);
            }
            this.getModel().setValue("affiliateadminorg", currencyIds);
        } else {
            this.getModel().setValue("affiliateadminorg", null);
        }
        String jobsStr = pageCache.get("job");
        if (!StringUtils.isEmpty(jobsStr)) {
            List<Long> ids = JSONObject.parseArray(jobsStr, Long.class);
            Object[] currencyIds = new Object[ids.size()];
            for (int i = 0; i < currencyIds.length; i++) {
                currencyIds[i] = ids.get(i);
            }
            this.getModel().setValue("job", currencyIds);
        } else {
            this.getModel().setValue("job", null);
        }
        String positionsStr = pageCache.get("position");
        if (!StringUtils.isEmpty(positionsStr)) {
            List<Long> ids = JSONObject.parseArray(positionsStr, Long.class);
            Object[] currencyIds = new Object[ids.size()];
            for (int i = 0; i < currencyIds.length; i++) {
                currencyIds[i] = ids.get(i);
            }
            this.getModel().setValue("position", currencyIds);
        } else {
            this.getModel().setValue("position", null);
        }
        String indStatus = pageCache.get("indstatus");
        if (!StringUtils.isEmpty(indStatus)) {
            this.getModel().setValue("indstatus", indStatus);
        } else {
            this.getModel().setValue("indstatus", null);
        }
        setStatusItems();
    }
}
