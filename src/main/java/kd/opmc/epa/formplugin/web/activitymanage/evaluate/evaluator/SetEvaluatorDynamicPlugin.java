/*
 * Builds a page that lists an activity's flows in a drop-down and shows the nodes of the chosen
 * flow as cards. Clicking a card loads a list form for that node into a panel on the page. Before
 * binding, the flows are loaded and marked default from the activity's work-flow entries, and each
 * flow's node ids are stored as JSON in this page's cache; the combo and the cards are then built
 * from that cache. The parent view's page cache holds the shared keys currentSelectFlow,
 * lastSelectRow and datachange: refresh restores from them and page release clears them. The
 * export controls check permission and then download a two-sheet Excel file.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.common.utils.export.EPAExportDataHelper;
import kd.opmc.epa.common.vo.ExportSheetBO;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * Form plugin that also listens for row clicks on the entryentity card entry, so card clicks reach
 * entryRowClick.
 */
public class SetEvaluatorDynamicPlugin extends HRDataBaseEdit implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(SetEvaluatorDynamicPlugin.class);
    /**
     * Service singletons are fetched once when the class loads and are shared by every instance of
     * the plugin.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final AssessActivityApplicationService ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    /**
     * Page-cache key for a JSON object mapping each flow id to its ordered node ids.
     * initFlowNodeMap writes it and dealWithSetter reads it; the JSON keys come back as strings.
     */
    private static final String FLOW_NODE_MAP = "flowNodeMap";
    /**
     * Keys of the three export controls. click() does not tell them apart, so any of them starts
     * the same export.
     */
    private static final String EXPORT_FLEX_AP = "exportflexap";
    private static final String EXPORT_VECTOR_AP = "exportvectorap";
    private static final String EXPORT_LABEL_AP = "exportlabelap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry nodeEntry = this.getView().getControl("entryentity");
        nodeEntry.addRowClickListener(this);
        // Routes clicks on all three export controls to click().
        addClickListeners(EXPORT_FLEX_AP, EXPORT_VECTOR_AP, EXPORT_LABEL_AP);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the model's changed flag before closing, so combo and card values set by code are
        // not treated as unsaved edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 剔除缓存中附加的信息
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            parentView.getPageCache().remove("datachange");
        }
        // activity and nodeindex come from the opener and are read again by showRightList and by
        // both export queries.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Object nodexIndex = this.getView().getFormShowParameter().getCustomParam("nodeindex");
        // Keys are flow primary keys; each Long value is the count shown in brackets in the combo
        // caption.
        Map<Object, Long> flowMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvalFlowsMap(activityId, nodexIndex);
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowMap.keySet());
        // 查询活动对应绩效工作流程
        DynamicObject perfWorkFlow = ACTIVITY_APPLICATION_SERVICE.queryPerfWorkFlow(activityId);
        // Collectors.toMap throws IllegalStateException if two entries share a flowvid, so each
        // flowvid must appear once in flowentry.
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        Map<Long, Boolean> temMap = (Map) flowEntry.stream().collect(Collectors.toMap((itemL) -> {
            return itemL.getLong("flowvid");
        }, (itemB) -> {
            return itemB.getBoolean("isdefaultflow");
        }));
        // Copies isdefault onto each loaded flow whose id has an entry. Flows without an entry
        // keep their own isdefault, which buildComboItem reads next.
        Arrays.stream(flows).forEach((item) -> {
            if (temMap.containsKey(item.getLong("id"))) {
                item.set("isdefault", temMap.get(item.getLong("id")));
            }

        });
        // Order matters: the node map must be cached and flowcombo given a value before
        // addNodeCard, because dealWithSetter reads both.
        this.initFlowNodeMap(flows);
        this.buildComboItem(flowMap, flows);
        //添加卡片
        this.addNodeCard();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Highlights the first card once the data is bound.
        this.chooseFirstCard();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // A new flow invalidates the stored row index, which belonged to the old flow's cards. So
        // the flow is recorded, lastSelectRow is dropped, and the cards are rebuilt with the first
        // one selected.
        if ("flowcombo".equals(name)) {
            //重新添加流程卡片，并选中第一张
            String flowId = (String) this.getModel().getValue("flowcombo");
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            // A null cache means the parent view is gone; getParentViewPageCache has already asked
            // the user to close, so the cards are left as they are.
            if (null == parentViewPageCache) {
                return;
            }
            parentViewPageCache.put("currentSelectFlow", flowId);
            parentViewPageCache.remove("lastSelectRow");
            this.addNodeCard();
            this.chooseFirstCard();
        }
    }

    /**
     * 初始化流程节点
     */
    private void initFlowNodeMap(DynamicObject[] flows) {
        // Keys are flow ids and values are the node ids of the procedure named on each flow's
        // first entryentity row; no other row is read. A flow with no rows fails on get(0), and a
        // repeated flow id fails in toMap. Each flow costs one procedure query.
        Map<Long, List<Long>> flowNodeMap = (Map) Arrays.stream(flows).collect(Collectors.toMap((flow) -> {
            return flow.getLong("id");
        }, (flow) -> {
            Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
            DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
            return (List) flowProc.getDynamicObjectCollection("nodeentry").stream().map((dy) -> {
                return dy.getLong("id");
            }).collect(Collectors.toList());
        }));
        // fastjson writes the Long keys as JSON object keys, so they read back as strings; this is
        // why dealWithSetter looks them up with String.valueOf.
        String mapStr = JSONObject.toJSONString(flowNodeMap);
        this.getView().getPageCache().put(FLOW_NODE_MAP, mapStr);
        // 流程与流程节点的id关联关系
    }

    /**
     * 构造流程下拉项
     *
     * @param flowMap 绩效流程对应流程信息
     * @param flows   实际流程信息
     */
    private void buildComboItem(Map<Object, Long> flowMap, DynamicObject[] flows) {
        // Only the first flow marked default is listed first. The other flows, further default
        // flows included, follow in their order.
        DynamicObject defaultFlow = Arrays.stream(flows).filter((dy) -> {
            return dy.getBoolean("isdefault");
        }).findFirst().orElse(null);
        // Default flow first, then the rest, so index 0 is the default flow when one exists.
        List<ComboItem> combos = new ArrayList(10);
        if (defaultFlow != null) {
            String name = defaultFlow.getString("name");
            Long count = flowMap.get(defaultFlow.getPkValue());
            // Caption is the name plus the count in full-width brackets: name "A" with count 12
            // gives "A（12）". A flow missing from flowMap gives a null count, shown as "A（null）".
            String value = name + "（" + count + "）";
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(defaultFlow.getPkValue()));
            item.setCaption(new LocaleString(value));
            item.setValue(String.valueOf(defaultFlow.getPkValue()));
            combos.add(item);
        }

        // The identity check excludes only the chosen default object. When defaultFlow is null,
        // every flow passes.
        Arrays.stream(flows).filter((dy) -> {
            return dy != defaultFlow;
        }).forEach((dy) -> {
            String name = dy.getString("name");
            Long count = flowMap.get(dy.getPkValue());
            // String.format builds the same caption as the default branch.
            String value = name + String.format("（%s）", count);
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(dy.getPkValue()));
            item.setCaption(new LocaleString(value));
            item.setValue(String.valueOf(dy.getPkValue()));
            combos.add(item);
        });
        ComboEdit comboEdit = (ComboEdit) this.getControl("flowcombo");
        comboEdit.setComboItems(combos);
        // Preselects the first item, the default flow when there is one. With no flows,
        // combos.get(0) throws IndexOutOfBoundsException.
        this.getModel().setValue("flowcombo", combos.get(0).getId());
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 刷新页面后保留流程和最后一次选中的流程节点
        if (HRStringUtils.equals(args.getOperateKey(), "refresh")) {
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if (parentViewPageCache == null) {
                return;
            }
            String selectFlow = parentViewPageCache.get("currentSelectFlow");
            // selectRow is read before the combo is set. Setting the combo can reach
            // propertyChanged, which removes lastSelectRow from the cache, so the row is kept in a
            // local variable first.
            String selectRow = parentViewPageCache.get("lastSelectRow");
            if (!ObjectUtils.isEmpty(selectFlow)) {
                this.getModel().setValue("flowcombo", selectFlow);
            }
            if (ObjectUtils.isEmpty(selectRow)) {
                return;
            }
            CardEntry card = this.getControl("entryentity");
            card.selectCard(Integer.parseInt(selectRow));
            // Dropping lastSelectRow after reselecting stops entryRowClick from treating the
            // restored row as already loaded, so its list is shown again.
            parentViewPageCache.remove("lastSelectRow");
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        // Only clicks on the entryentity card entry are handled; other sources fall through.
        if (source instanceof CardEntry && HRStringUtils.equals("entryentity", ((CardEntry) source).getKey())) {
            boolean nullView = this.getView().getParentView() == null; // 执行过程已关闭时
            boolean dataChange = this.getView().getParentView() != null && StringUtils.isNotBlank(this.getView().getParentView().getPageCache().get("datachange")); // 父页面数据已变更
            // If the parent view is closed or has flagged a change, the user is asked to close
            // this page. confirmCallBack closes it when the answer is Yes.
            if (nullView || dataChange) {
                this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "SetEvaluatorDynamicPlugin_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
                return;
            } else {
                int row = evt.getRow();
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
                IPageCache parentViewPageCache = this.getParentViewPageCache();
                if (parentViewPageCache == null) {
                    return;
                }
                String lastSelectRowStr = parentViewPageCache.get("lastSelectRow");
                // A click on the row already recorded does nothing, which avoids reloading the
                // same list.
                if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                    int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                    if (lastSelectRow == row) {
                        return;
                    }
                }
                // Marks only the clicked card as selected and clears the flag on every other row.
                for (int i = 0; i < nodeEntry.size(); ++i) {
                    this.getView().getModel().setValue("isselected", row == i, i);
                }
                // The row is stored before the list is shown, so a later refresh can restore it.
                parentViewPageCache.put("lastSelectRow", String.valueOf(row));
                Object pkValue = nodeEntry.get(row).getDynamicObject("flownode").getPkValue();
                // crossscore must not be null, because showRightList unboxes it to choose the list
                // form.
                Boolean crossscore = (Boolean) nodeEntry.get(row).getDynamicObject("flownode").get("crossscore");
                // The list receives a 1-based sequence: card row 0 is sent as seq 1.
                this.showRightList(pkValue, row + 1, crossscore);
            }
        }

    }

    /**
     * Opens a bos_list inside the listpanel container, passing the activity, flow, node, sequence
     * and nodeindex as custom parameters.
     */
    private void showRightList(Object pkValue, int seq, Boolean crossscore) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Object nodeIndex = this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Object flowId = this.getModel().getValue("flowcombo");
        // A node with crossscore true opens epa_evalobjindlist_corss; any other node opens
        // epa_evalobjrolequery_all.
        String billFormId = crossscore ? "epa_evalobjindlist_corss" : "epa_evalobjrolequery_all";
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        // InContainer with target listpanel embeds the list in this page rather than opening a new
        // window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("listpanel");
        parameter.setCustomParam("activity", activityId);
        parameter.setCustomParam("flowDefId", flowId);
        parameter.setCustomParam("flownode", pkValue);
        parameter.setCustomParam("seq", seq);
        parameter.setCustomParam("nodeindex", nodeIndex);
        this.getView().showForm(parameter);
    }

    /**
     * Rebuilds the card rows for the flow currently in flowcombo. The setter is filled before the
     * old rows are deleted, then the new rows are created in one batch.
     */
    private void addNodeCard() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit bracket the delete and the batch insert, treating the rebuild as
        // initialisation rather than as row-by-row edits.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        this.dealWithSetter(setter);
        // Old rows go first, so the cards show only the current flow's nodes.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        // Pushes the rebuilt rows to the client.
        this.getView().updateView("entryentity");
    }

    /**
     * Fills three columns, flownode, nodeposition and isselected, in the order each addRow array
     * follows. The first row gets "top" and is selected, the last gets "bottom", and middle rows
     * get null. For example, nodes [11, 22, 33] give top, null, bottom; a single node gets only
     * "top", because the seq == 1 check wins.
     */
    private void dealWithSetter(TableValueSetter setter) {
        int seq = 1;
        setter.addField("flownode", new Object[0]);
        setter.addField("nodeposition", new Object[0]);
        setter.addField("isselected", new Object[0]);
        // Converted to a string because the cached JSON keys are strings.
        String flowId = String.valueOf(this.getModel().getValue("flowcombo"));
        String mapStr = this.getView().getPageCache().get(FLOW_NODE_MAP);
        JSONObject jsonObject = JSONObject.parseObject(mapStr);
        Object nodes = jsonObject.get(flowId);
        // Round-trips through JSON to turn the parsed array, whose smaller numbers fastjson may
        // hold as Integer, into a List<Long>.
        List<Long> nodeIds = JSONObject.parseArray(JSONObject.toJSONString(nodes), Long.class);
        Iterator nodeIdIterator = nodeIds.iterator();

        while (nodeIdIterator.hasNext()) {
            Long nodeId = (Long) nodeIdIterator.next();
            String position = null;
            if (seq == 1) {
                position = "top";
            } else if (nodeIds.indexOf(nodeId) == nodeIds.size() - 1) {
                position = "bottom";
            }
            setter.addRow(new Object[]{nodeId, position, seq == 1});
            ++seq;
        }

    }

    /**
     * Highlights card index 0; this throws if the flow has no nodes.
     */
    private void chooseFirstCard() {
        CardEntry nodeCard = this.getControl("entryentity");
        nodeCard.selectCard(0);
    }

    /**
     * Returns the parent's page cache. If the parent view is gone, it shows the close prompt and
     * returns null, so callers must stop on null.
     */
    private IPageCache getParentViewPageCache() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "SetEvaluatorDynamicPlugin_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return null;
        } else {
            return parentView.getPageCache();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the closeView prompt is handled, and the view closes only on a Yes result.
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().close();
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Clears the three shared keys from the parent cache, so a page opened later starts with
        // no saved flow, row or change flag.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            parentView.getPageCache().remove("lastSelectRow");
            parentView.getPageCache().remove("currentSelectFlow");
            parentView.getPageCache().remove("datachange");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The export runs only when the permission check passes; otherwise the check has already
        // shown an error.
        if (this.checkActivityPermission()) {
            this.exportExcel();
        }

    }

    protected boolean checkActivityPermission() {
        // Checks the epa_activity entity with the two codes passed as they are. When the check
        // fails, an error notification is shown and false is returned.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无考核活动的执行过程管理权限", "SetEvaluatorDynamicPlugin_1", "opmc-epa-formplugin", new Object[0]));
        }
        return isPass;
    }

    private void exportExcel() {
        // The file name ends with the current time formatted as yyyyMMddHHmmss, a 14-digit stamp.
        String excelName = MessageFormat.format(ResManager.loadKDString("导出列表_设置评估人_{0}", "SetEvaluatorDynamicPlugin_2", "opmc-epa-formplugin", new Object[0]), HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
        List<HRExportHeadObject> headDataList = this.getExportHead();
        List<Map<String, Object>> exportDataList = this.getExportData();
        List<HRExportHeadObject> acrossExportHeadDataList = this.getAcrossExportHead();
        List<Map<String, Object>> acrossExportDataList = this.getAcrossExportData();

        String exportUrl = null;
        // Two sheets in a fixed order: the whole-bill node evaluators first, then the cross-node
        // evaluators. Each sheet pairs its rows with the matching head list.
        ExportSheetBO exportSheetBO = new ExportSheetBO(ResManager.loadKDString("设置评估人_整单节点", "SetEvaluatorDynamicPlugin_3", "opmc-epa-formplugin", new Object[0]), exportDataList, headDataList);
        ExportSheetBO acrossExportSheetBO = new ExportSheetBO(ResManager.loadKDString("设置评估人_交叉节点", "SetEvaluatorDynamicPlugin_4", "opmc-epa-formplugin", new Object[0]), acrossExportDataList, acrossExportHeadDataList);
        List<ExportSheetBO> exportSheetBOs = new ArrayList(10);
        exportSheetBOs.add(exportSheetBO);
        exportSheetBOs.add(acrossExportSheetBO);
        // On IOException the error is logged and a notification shown. exportUrl then stays null,
        // so the download step below is skipped.
        try {
            exportUrl = EPAExportDataHelper.getExportExcelUrl(excelName, exportSheetBOs);
        } catch (IOException e) {
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("导出失败", "SetEvaluatorDynamicPlugin_19", "opmc-epa-formplugin", new Object[0]));
        }

        // An empty or null URL triggers no download.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }

    }

    /**
     * Each head key must equal a key that getExportData puts into its row maps. The list order
     * sets the column order of the first sheet's 12 columns.
     */
    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList();
        headDataList.add(new HRExportHeadObject("perffilenumber", ResManager.loadKDString("绩效档案编码", "SetEvaluatorDynamicPlugin_5", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "SetEvaluatorDynamicPlugin_6", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "SetEvaluatorDynamicPlugin_7", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("adminorg.name", ResManager.loadKDString("挂靠行政组织", "SetEvaluatorDynamicPlugin_8", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("process.name", ResManager.loadKDString("流程名称", "SetEvaluatorDynamicPlugin_9", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("node.name", ResManager.loadKDString("节点名称", "SetEvaluatorDynamicPlugin_10", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("role.name", ResManager.loadKDString("角色名称", "SetEvaluatorDynamicPlugin_11", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("turnoversort", ResManager.loadKDString("流转顺序", "SetEvaluatorDynamicPlugin_12", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("handle.name", ResManager.loadKDString("评估人", "SetEvaluatorDynamicPlugin_13", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("setup", ResManager.loadKDString("手动设置", "SetEvaluatorDynamicPlugin_14", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("job.name", ResManager.loadKDString("岗位", "SetEvaluatorDynamicPlugin_15", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("belongcom.name", ResManager.loadKDString("所属公司", "SetEvaluatorDynamicPlugin_16", "opmc-epa-formplugin", new Object[0])));
        return headDataList;
    }

    /**
     * Returns one map per evaluator row from the service. An empty or null result gives an empty
     * list, so the sheet has headings only.
     */
    private List<Map<String, Object>> getExportData() {
        List<Map<String, Object>> exportDataList = new ArrayList(10);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Object nodexIndex = this.getView().getFormShowParameter().getCustomParam("nodeindex");
        List<EvaluatorListDataBO> formulatorRoleListData = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatorListData(activityId, nodexIndex);
        if (ObjectUtils.isEmpty(formulatorRoleListData)) {
            return exportDataList;
        } else {
            Iterator dataIterator = formulatorRoleListData.iterator();

            while (dataIterator.hasNext()) {
                EvaluatorListDataBO dataBO = (EvaluatorListDataBO) dataIterator.next();
                // A HashMap is enough because column order comes from the head list, not from the
                // map.
                Map<String, Object> exportData = new HashMap(16);
                exportData.put("perffilenumber", dataBO.getPerfFileNumber());
                exportData.put("name", dataBO.getName());
                exportData.put("number", dataBO.getNumber());
                exportData.put("process.name", dataBO.getProcessName());
                exportData.put("node.name", dataBO.getNodeName());
                exportData.put("handle.name", dataBO.getHandle());
                exportData.put("setup", dataBO.getIsSetHandler());
                exportData.put("role.name", dataBO.getRole());
                exportData.put("turnoversort", dataBO.getTurnoversort());
                exportData.put("job.name", dataBO.getJob());
                exportData.put("adminorg.name", dataBO.getAdminorg());
                exportData.put("belongcom.name", dataBO.getBelongCom());
                exportDataList.add(exportData);
            }

            return exportDataList;
        }
    }

    /**
     * Differs from getExportHead: it adds indicatorname, drops role.name and turnoversort, and
     * labels handle.name differently.
     */
    private List<HRExportHeadObject> getAcrossExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList();
        headDataList.add(new HRExportHeadObject("perffilenumber", ResManager.loadKDString("绩效档案编码", "SetEvaluatorDynamicPlugin_5", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "SetEvaluatorDynamicPlugin_6", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "SetEvaluatorDynamicPlugin_7", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("adminorg.name", ResManager.loadKDString("挂靠行政组织", "SetEvaluatorDynamicPlugin_8", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("indicatorname", ResManager.loadKDString("指标名称", "SetEvaluatorDynamicPlugin_17", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("process.name", ResManager.loadKDString("流程名称", "SetEvaluatorDynamicPlugin_9", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("node.name", ResManager.loadKDString("节点名称", "SetEvaluatorDynamicPlugin_10", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("handle.name", ResManager.loadKDString("角色评估人", "SetEvaluatorDynamicPlugin_18", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("setup", ResManager.loadKDString("手动设置", "SetEvaluatorDynamicPlugin_14", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("job.name", ResManager.loadKDString("岗位", "SetEvaluatorDynamicPlugin_15", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("belongcom.name", ResManager.loadKDString("所属公司", "SetEvaluatorDynamicPlugin_16", "opmc-epa-formplugin", new Object[0])));
        return headDataList;
    }

    /**
     * Maps the cross-node rows onto the keys in getAcrossExportHead. An empty or null result gives
     * an empty list, just as getExportData does.
     */
    private List<Map<String, Object>> getAcrossExportData() {
        List<Map<String, Object>> exportDataList = new ArrayList(10);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Object nodexIndex = this.getView().getFormShowParameter().getCustomParam("nodeindex");
        List<AcrossEvaluatorListDataBO> formulatorRoleListData = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getAcrossEvaluatorListData(activityId, nodexIndex);
        if (ObjectUtils.isEmpty(formulatorRoleListData)) {
            return exportDataList;
        } else {
            Iterator dataIterator = formulatorRoleListData.iterator();

            while (dataIterator.hasNext()) {
                AcrossEvaluatorListDataBO dataBO = (AcrossEvaluatorListDataBO) dataIterator.next();
                Map<String, Object> exportData = new HashMap(16);
                // The across rows use different getter names for the same columns, such as
                // getFileNo for perffilenumber and getEvalName for handle.name.
                exportData.put("perffilenumber", dataBO.getFileNo());
                exportData.put("name", dataBO.getName());
                exportData.put("number", dataBO.getPersonNumber());
                exportData.put("adminorg.name", dataBO.getAdminOrgName());
                exportData.put("indicatorname", dataBO.getIndName());
                exportData.put("process.name", dataBO.getFlowName());
                exportData.put("node.name", dataBO.getDefNodeName());
                exportData.put("handle.name", dataBO.getEvalName());
                exportData.put("setup", dataBO.getIsSetHandler());
                exportData.put("job.name", dataBO.getJob());
                exportData.put("belongcom.name", dataBO.getBelongCom());
                exportDataList.add(exportData);
            }

            return exportDataList;
        }
    }
}
