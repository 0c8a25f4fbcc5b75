/*
 * Shows the execution plans of one assessment scheme as a column of embedded cards, grouped by
 * object scope or by time tag depending on the "combovalue" field. The page cache holds the search
 * text and the combo choice. Binding, searching, changing the combo, finishing an operation or
 * closing a child form all redraw through initData and then addCardPanel. The scheme id and cycle
 * type come from this form's custom params, and org and adminorg come from the parent view's
 * model; all of them are handed on to each child form it opens. Batch add and the tip label both
 * compare how many plans exist against the expected count, which is periods per scheme times
 * object scopes.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;
import kd.opmc.epa.formplugin.web.utils.TimeTagUtil;
import kd.opmc.pbs.business.application.service.timetag.TimeTagApplicationService;

/**
 * Registers itself as the enter listener of the search box, so pressing enter there reaches
 * search() on this same instance.
 */
public class ExecuteSchemeDynamicPlugin extends HRDataBaseEdit implements SearchEnterListener {
    /**
     * Service singletons shared by every instance of the plugin; the plugin keeps all per-page
     * state in the page cache, not in fields.
     */
    private static final TimeTagApplicationService TIME_TAG_APPLICATION_SERVICE = TimeTagApplicationService.getInstance();
    private static final ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = ObjectScopeApplicationService.getInstance();
    private static final ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    // cycle type number -> period code (year, half year, quarter, month)
    private final Map<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder()
            .put("1010_S", "Y")
            .put("1020_S", "H")
            .put("1030_S", "Q")
            .put("1040_S", "M")
            .build();

    /**
     * Without this registration, search() is never called, and the search box would not filter the
     * cards.
     */
    @Override
    public void registerListener(EventObject e) {
        Search search = getControl("searchap");
        search.addEnterListener(this);
    }

    /**
     * The text is cached before the redraw so that later redraws reuse the same filter. Those
     * redraws come from afterBindData, a combo change and child forms closing.
     */
    @Override
    public void search(SearchEnterEvent event) {
        String text = event.getText();
        getView().getPageCache().put("searchText", text);
        initData(text);

    }

    /**
     * Order matters here: the cards are built first, then the tip label is computed from the plan
     * counts, then the permission button is hidden if needed.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String searchText = getView().getPageCache().get("searchText");
        initData(searchText);
        setTipsContent();
        setVisible();
    }

    /**
     * Only the combo field triggers a redraw. The new choice is written to the cache before
     * initData runs, because initData prefers the cached value and pushes it back into the model.
     * Without that step, the old cached value would overwrite the user's new choice.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        if ("combovalue".equals(fieldKey)) {
            String searchText = getView().getPageCache().get("searchText");
            String combo = (String) this.getModel().getValue("combovalue");
            this.getView().getPageCache().put("combovalue", combo);
            initData(searchText);
        }
    }

    /**
     * The scheme status check runs for every operation and may cancel it. For "permissionbatch",
     * the operation is also cancelled with an error notification when the scheme has no execution
     * plans yet.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, this.getView());
        FormOperate source = (FormOperate) args.getSource();
        if (HRStringUtils.equals(source.getOperateKey(), "permissionbatch")) {
            Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
            DynamicObject[] executeScheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, "");
            if(ObjectUtils.isEmpty(executeScheme) ){
                getView().showErrorNotification(ResManager.loadKDString("考核周期与执行计划还未生成，请先新增考核周期与执行计划后再批量设置权限", "ExecuteSchemeDynamicPlugin_0", "opmc-epa-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * Runs after an operation succeeds. Add-scheme and batch-add open modal forms, and
     * permissionbatch opens either the permission page or a picker. Any other operation key
     * redraws the cards with an empty search text, not the cached one.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        switch (args.getOperateKey()) {
            case "addscheme":
                addShowForm("epa_executescheme", OperationStatus.ADDNEW);
                break;
            case "addbatch":
                batchAdd(schemeId);
                break;
            case "permissionbatch":
                DynamicObject[] executeScheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, null);
                if(ObjectUtils.isEmpty(executeScheme)){
                    return;
                }
                // Groups plans by form and workflow id. For example, assessform 5 with
                // perfworkflow 7 gives the key "5-7", so plans that share both ids land in one
                // group.
                Map<String, List<DynamicObject>> map = Arrays.stream(executeScheme)
                        .collect(Collectors.groupingBy(scheme -> scheme.getLong("assessform.id") + "-" + scheme.getLong("perfworkflow.id")));
                if (ObjectUtils.isEmpty(map)) {
                    return;
                }
                // With exactly one plan, the permission page opens directly in single-plan mode.
                // Otherwise the user first picks plans in a modal, and that modal's result comes
                // back through closedCallBack under "permissionbatch".
                if (map.size() == 1 && executeScheme.length == 1) {
                    Map<String,Object> returnDate = Maps.newHashMap();
                    returnDate.put("executeschemeId",executeScheme[0].getString("id"));
                    returnDate.put("BATCH_SETTING",false);
                    // Passes whatever the page cache holds under "currentSelectMap"; in single
                    // mode showPermissionBatch does not read this entry.
                    returnDate.put("exeIdsNNames",getPageCache().get("currentSelectMap"));
                    showPermissionBatch(returnDate);

                } else {
                    permissionBatch(schemeId);
                }
                break;
            default:
                initData("");
        }
    }

    /**
     * Opens the plan picker as a modal. The action id "permissionbatch" routes its returned map to
     * showPermissionBatch via closedCallBack.
     */
    private void permissionBatch(Long schemeId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_permissionbatch");
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "permissionbatch"));
        getView().showForm(showParameter);
    }

    /**
     * Blocks batch add when every expected plan already exists. Expected equals periods per year
     * summed over the period config rows, times the number of object scopes. For example, one
     * quarter row plus one month row gives 4 + 12 = 16; with 3 scopes that is 48. If 48 or more
     * plans exist, an error notification is shown; otherwise the batch-add form opens in edit
     * status.
     */
    private void batchAdd(Long schemeId) {
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        // With no period config rows, the scheme's own cycle type stands in as a single synthetic
        // row, so a yearly scheme with no rows counts 1 period.
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        int timeTagCount = 0;
        for (DynamicObject data : periodconfentity) {
            String cycle = TAG_MAP.get(data.getString("pcycletype.number"));
            switch (cycle) {
                case "Y":
                    timeTagCount += 1;
                    break;
                case "H":
                    timeTagCount += 2;
                    break;
                case "Q":
                    timeTagCount += 4;
                    break;
                case "M":
                    timeTagCount += 12;
                    break;
                default:
            }
        }
        DynamicObject[] objectScopes = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
        DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, null);
        int allSize = timeTagCount * objectScopes.length;
        // Uses >= rather than ==, so more plans than expected still counts as complete.
        boolean allDatas = datas.length >= allSize;
        if (allDatas) {
            getView().showErrorNotification(ResManager.loadKDString("评估对象范围的考核执行计划已全部生成，无需再次新增", "ExecuteSchemeDynamicPlugin_1", "opmc-epa-formplugin"));
        } else {
            addShowForm("epa_executescheme_add", OperationStatus.EDIT);
        }
    }


    /**
     * A null return value does nothing, not even a redraw. The add forms redraw with the cached
     * search text and return early, as does "permissionbatch", so both skip initData("") below.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        //当返回值为空时，不执行任何操作
        if (returnData != null) {
            switch (actionId) {
                case "epa_executescheme":
                case "epa_executescheme_add":
                    String searchText = getView().getPageCache().get("searchText");
                    initData(searchText);
                    // Only a Map result gets a notification, and only its "success" count is
                    // shown. Appending "" passes the count to MessageFormat as text, so 1000
                    // prints as "1000" rather than the grouped number form "1,000".
                    if (returnData instanceof Map) {
                        Integer success = (Integer) ((Map<?, ?>)returnData).get("success");
                        Integer all = (Integer) ((Map<?, ?>)returnData).get("all");
                        String message = MessageFormat.format(ResManager.loadKDString("成功新增{0}个考核执行计划。", "ExecuteSchemeDynamicPlugin_2", "opmc-epa-formplugin"), success+"");
                        getView().showSuccessNotification(message);
                    }
                    // The tip label is recomputed because the number of plans may have changed.
                    setTipsContent();
                    return;
                case "permissionbatch":
                    showPermissionBatch(returnData);
                    return;
                default:
            }
            initData("");
        }
    }

    /**
     * Expects a map with a String "executeschemeId" and a Boolean "BATCH_SETTING". It opens the
     * permission form in a new main tab, with the page id taken from the plan id.
     */
    private void showPermissionBatch(Object returnData) {
        Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
        String executeschemeId = (String) returnDataMap.get("executeschemeId");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_batch_permissionset");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setPageId(String.valueOf(executeschemeId));
        baseShowParameter.setCustomParam("executeschemeId", executeschemeId);
        Boolean isBatch = (Boolean) returnDataMap.get("BATCH_SETTING");
        baseShowParameter.setCustomParam("BATCH_SETTING", isBatch);
        // Single-plan mode loads the plan, then finds the dynamic permission record matching that
        // plan, its form, its workflow and bindtype "1". The record id and the plan name are
        // passed on. Batch mode instead forwards the selection map and card name carried in the
        // returned map.
        if (!isBatch) {
            DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryBySchemeId(Long.valueOf(executeschemeId));
            QFilter excutescheme = new QFilter("excutescheme", "=",Long.valueOf(executeschemeId));
            QFilter assessform = new QFilter("assessform", "=", executescheme.getLong("assessform.id"));
            QFilter perfworkflow = new QFilter("perfworkflow", "=", executescheme.getLong("perfworkflow.id"));
            QFilter bindtype = new QFilter("bindtype", "=", "1");
            DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("epa_dynamicpermission","id",new QFilter[]{excutescheme,assessform,perfworkflow,bindtype});
            baseShowParameter.setCustomParam("processpermsetting", permissionObj.getLong("id"));
            baseShowParameter.setCustomParam("locknumber", executescheme.getString("name"));
        } else {
            baseShowParameter.setCustomParam("currentSelectMap", returnDataMap.get("exeIdsNNames"));
            baseShowParameter.setCustomParam("schemeCardName", returnDataMap.get("schemeCardName"));
        }
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Loads the scheme's plans filtered by the search text and decides the grouping mode. A cached
     * combo value wins and is written back into the model and view. If nothing is cached, the
     * model value is read and then cached, so every later redraw stays in the same mode.
     */
    private void initData(String searchText) {
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, searchText);
        String combo;
        String comboCache = getView().getPageCache().get("combovalue");
        if (comboCache == null) {
            combo = (String) this.getModel().getValue("combovalue");
        } else {
            combo = comboCache;
            this.getModel().setValue("combovalue", combo);
            this.getView().updateView("combovalue");
        }
        getView().getPageCache().put("combovalue", combo);
        DynamicObject[] dys;
        Map<String, List<DynamicObject>> map;
        // Combo "1" builds cards per time tag and groups plans by time tag name. Any other value
        // builds cards per object scope and groups plans by scope name. Because the group key is a
        // name, two scopes with the same name share one plan list.
        if ("1".equals(combo)) {
            Long cycleType = (Long) getView().getFormShowParameter().getCustomParam("cycletype");
            List<DynamicObject> timeTagRange = TimeTagUtil.getTimeTagRange(schemeId, cycleType);
            dys = timeTagRange.toArray(new DynamicObject[0]);
            map = Arrays.stream(datas).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("timetag").getString("name")));
        } else {
            dys = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
            map = Arrays.stream(datas).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("assessscope").getString("name")));
        }
        addCardPanel(map, dys, combo, searchText);
    }

    /**
     * Builds a fresh "schemepanel" column flex panel and fills it with card containers, each
     * hosting a child form shown in that container. It then replaces the panel's metadata in the
     * view. The row count from the scheme's period config sets each scope card's height.
     */
    private void addCardPanel(Map<String, List<DynamicObject>> map, DynamicObject[] dys, String combo, String searchText) {
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        int rows = getRows(scheme, periodconfentity);
        FlexPanelAp contentap = new HRFlexPanelAp.Builder("schemepanel")
                .setDirection("column")
                .setAlignItems("stretch")
                .setJustifyContent("flex-start")
                .setWrap(false)
                .setGrow(1)
                .setShrink(1)
                .setOverflow("visible")
                .build();
        List<FlexPanelAp> controls = new ArrayList<>(10);
        // This page is embedded in a parent view whose model has "org" and "adminorg" reference
        // fields; their ids are passed to every child form.
        DynamicObject orgDyn = (DynamicObject) getView().getParentView().getModel().getValue("org");
        DynamicObject adminOrgDyn = (DynamicObject) getView().getParentView().getModel().getValue("adminorg");
        // Time mode shows a single card containing the time-tag form. Its height is 38px per plan
        // counted across all of the scheme's object scopes, plus three rows; for example, 10 plans
        // give 38 × 13 = 494px.
        if ("1".equals(combo)) {
            DynamicObject[] objects = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
            List<Long> assess = Arrays.stream(objects).map(data -> data.getLong("id")).collect(Collectors.toList());
            QFilter[] filters = {new QFilter("assessscope.id", "in", assess)};
            int count = EXECUTE_SCHEME_APPLICATION_SERVICE.count(filters);
            int gridHeight = 38 * (count + 3);
            FlexPanelAp cardAp = new HRFlexPanelAp.Builder("")
                    .setGrow(1)
                    .setHeight(gridHeight + "px")
                    .setShrink(1)
                    .build();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_excutescheme_time");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(cardAp.getKey());
            showParameter.setCustomParam("schemeId", schemeId);
            showParameter.setCustomParam("org", orgDyn.getLong("id"));
            showParameter.setCustomParam("adminorg", adminOrgDyn.getLong("id"));
            showParameter.setCustomParam("searchtext", searchText);
            this.getView().showForm(showParameter);
            controls.add(cardAp);
        } else {
            // Scope mode creates one card per object scope, keyed "cardap" plus the scope id. A
            // card whose scope has plans gets a height of 39px × (rows + 3); for example, 16 rows
            // give 741px. Empty scopes keep the builder's default height.
            for (int i = 0; i < dys.length; i++) {
                QFilter[] filters = {new QFilter("assessscope.id", "=", dys[i].getLong("id"))};
                int count = EXECUTE_SCHEME_APPLICATION_SERVICE.count(filters);
                FlexPanelAp cardAp = new HRFlexPanelAp.Builder("cardap" + dys[i].getLong("id")).build();
                if (count > 0) {
                    int height = 39;
                    cardAp = new HRFlexPanelAp.Builder("cardap" + dys[i].getLong("id"))
                            .setHeight(height * (rows + 3) + "px")
                            .build();
                }
                controls.add(cardAp);
                String name = dys[i].getString("name");
                List<DynamicObject> datas = map.get(name);
                // Plan ids are ordered by time tag number, compared as strings, so the entry form
                // receives them in that order. A scope with no matching plans gets an empty list.
                List<Long> ids = ObjectUtils.isEmpty(datas) ? new ArrayList<>(10) : datas.stream()
                        .sorted(Comparator.comparing(dy -> dy.getDynamicObject("timetag").getString("number")))
                        .map(dy -> dy.getLong("id"))
                        .collect(Collectors.toList());
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_excutescheme_entry");
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(cardAp.getKey());
                showParameter.setCustomParam("schemeId", schemeId);
                showParameter.setCustomParam("objectscope", dys[i].getLong("id"));
                showParameter.setCustomParam("org", orgDyn.getLong("id"));
                showParameter.setCustomParam("adminorg", adminOrgDyn.getLong("id"));
                showParameter.setCustomParam("ids", ids);
                showParameter.setCustomParam("name", name);
                showParameter.setCustomParam("searchtext", searchText);
                // Closing an entry card uses the same action id as the add forms, so
                // closedCallBack redraws with the cached search text.
                showParameter.setCloseCallBack(new CloseCallBack(this, "epa_executescheme"));
                this.getView().showForm(showParameter);
            }
        }
        // The cards are attached only after all child forms were shown into their target keys. The
        // whole panel is then pushed to the client in one metadata update.
        contentap.getItems().addAll(controls);
        getView().updateControlMetadata(contentap.getKey(), contentap.createControl());
    }

    // number of periods per scheme, used to size each card
    private int getRows(DynamicObject scheme, DynamicObjectCollection periodconfentity) {
        // Sums periods per year for each period config row: Y=1, H=2, Q=4, M=12. For example, one
        // half-year row plus one quarter row gives 6.
        int rows = 0;
        Map<String, String> tag_map = ImmutableBiMap.<String, String>builder()
                .put("1010_S", "Y")
                .put("1020_S", "H")
                .put("1030_S", "Q")
                .put("1040_S", "M")
                .build();
        // With no config rows, the scheme's own cycle type number decides the count directly,
        // giving the same totals as the synthetic row used in batchAdd.
        if (periodconfentity.size() == 0) {
            String number = tag_map.get(scheme.getString("cycletype.number"));
            switch (number) {
                case "Y":
                    rows = 1;
                    break;
                case "H":
                    rows = 2;
                    break;
                case "Q":
                    rows = 4;
                    break;
                case "M":
                    rows = 12;
                    break;
            }
        } else {
            for (DynamicObject dyn : periodconfentity) {
                String number = tag_map.get(dyn.getString("pcycletype.number"));
                switch (number) {
                    case "Y":
                        rows += 1;
                        break;
                    case "H":
                        rows += 2;
                        break;
                    case "Q":
                        rows += 4;
                        break;
                    case "M":
                        rows += 12;
                        break;
                    default:
                }
            }
        }
        return rows;
    }

    /**
     * Opens the given form as a modal with the scheme, org, adminorg and cycle type. The
     * "epa_executescheme" form uses a BaseShowParameter and the others a plain FormShowParameter.
     * Both close with action id "epa_executescheme", so a non-null result triggers a redraw.
     */
    private void addShowForm(String formId, OperationStatus status) {
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        Long cycleType = (Long) getView().getFormShowParameter().getCustomParam("cycletype");
        FormShowParameter showParameter = "epa_executescheme".equals(formId) ? new BaseShowParameter() : new FormShowParameter();
        DynamicObject orgDyn = (DynamicObject) getView().getParentView().getModel().getValue("org");
        DynamicObject adminOrgDyn = (DynamicObject) getView().getParentView().getModel().getValue("adminorg");
        showParameter.setFormId(formId);
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("org", orgDyn.getLong("id"));
        showParameter.setCustomParam("adminorg", adminOrgDyn.getLong("id"));
        showParameter.setCustomParam("cycletype", cycleType);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_executescheme"));
        String subViewId = getView().getPageCache().get("currentOperationSubview");
        // When a sub view id was cached, its "cardShowTag" and "cardShowTagId" params are copied
        // to the new form. The cache key is then removed, so they apply to this one opening only.
        if (!StringUtils.isEmpty(subViewId)) {
            IFormView view = getView().getView(subViewId);
            showParameter.setCustomParam("cardShowTag", view.getFormShowParameter().getCustomParam("cardShowTag"));
            showParameter.setCustomParam("cardShowTagId", view.getFormShowParameter().getCustomParam("cardShowTagId"));
            getView().getPageCache().remove("currentOperationSubview");
        }
        getView().showForm(showParameter);
    }


    /**
     * Shows created versus expected plans in the "content" label, using the same expected count as
     * batchAdd. When complete, it disables "addbatch" and sets one background on "flexpanelap41".
     * Otherwise it enables the button and sets the other background. For example, 20 of 48 gives
     * the pending message "(20/48)".
     */
    private void setTipsContent() {
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        int timeTagCount = 0;
        for (DynamicObject data : periodconfentity) {
            String cycle = TAG_MAP.get(data.getString("pcycletype.number"));
            switch (cycle) {
                case "Y":
                    timeTagCount += 1;
                    break;
                case "H":
                    timeTagCount += 2;
                    break;
                case "Q":
                    timeTagCount += 4;
                    break;
                case "M":
                    timeTagCount += 12;
                    break;
                default:
            }
        }
        DynamicObject[] objectScopes = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
        DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, null);
        int allSize = timeTagCount * objectScopes.length;
        int initSize = 0;
        String message = "";
        if (!ObjectUtils.isEmpty(datas) && datas.length > 0) {
            boolean allDatas = datas.length >= allSize;
            // With no plans, initSize stays 0, so the pending message shows 0 against the expected
            // total.
            initSize = datas.length;
            if (allDatas) {
                message = MessageFormat.format(ResManager.loadKDString("明细计划全部新增完成 ({0}/{1})", "ExecuteSchemeDynamicPlugin_3", "opmc-epa-formplugin"), initSize, allSize+ "");
                this.getView().setEnable(Boolean.FALSE, new String[]{"addbatch"});
                Map<String,Object>bcstyle = new HashMap<>(16);
                bcstyle.put("bc","#DCFAE4");
                getView().updateControlMetadata("flexpanelap41",bcstyle);
            } else {
                message = MessageFormat.format(ResManager.loadKDString("明细计划待新增 ({0}/{1})", "ExecuteSchemeDynamicPlugin_4", "opmc-epa-formplugin"), initSize, allSize +"");
                this.getView().setEnable(Boolean.TRUE, new String[]{"addbatch"});
                Map<String,Object>bcstyle = new HashMap<>(16);
                bcstyle.put("bc","#FFF1D4");
                getView().updateControlMetadata("flexpanelap41",bcstyle);
            }
        } else {
            message = MessageFormat.format(ResManager.loadKDString("明细计划待新增 ({0}/{1})", "ExecuteSchemeDynamicPlugin_4", "opmc-epa-formplugin"), initSize, allSize+ "");
            this.getView().setEnable(Boolean.TRUE, new String[]{"addbatch"});
            Map<String,Object>bcstyle = new HashMap<>(16);
            bcstyle.put("bc","#FFF1D4");
            getView().updateControlMetadata("flexpanelap41",bcstyle);
        }
        // Both the panel and the label are refreshed after the text is set, so the new background
        // and message reach the client together.
        Label resultLab = getControl("content");
        resultLab.setText(message);
        getView().updateView("flexpanelap41");
        getView().updateView("content");
    }
    private void setVisible(){
        // Hides the permission batch button when the current user lacks the given permission item
        // on "epa_scheme" in app "epa". Users who hold it keep the button as the layout defines
        // it.
        long currUserId = RequestContext.get().getCurrUserId();
        boolean hasModeifyPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_scheme", "4715a0df000000ac");
        if (!hasModeifyPermission) {
            this.getView().setVisible(false,new String[]{"permissionbatch"});
        }

    }
}
