/*
 * Builds a picker of batch permission-setting cards for the execution plans of the scheme whose id
 * the caller passes as the "schemeId" custom parameter. When the form gets new data, the plans are
 * grouped by their assessment form id and performance workflow id. Each group becomes one
 * clickable card in the "contextap" container, with a plan-detail form embedded inside it. The
 * page cache carries state between events: "schemeCardSize", one JSON of plan ids and names under
 * each card key, and "currentSelectMap" plus "schemeCardName", which are written when a card is
 * clicked. Before any operation runs, a selection must exist and none of its plans may be locked.
 * After a successful confirm, the selection goes back to the parent view and this view closes.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mutex.DataMutex;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;

/**
 * 批量设置中动态生成权限设置方案卡片，选择后返回
 */
public class PermissionBatchDynamicPlugin extends AbstractFormPlugin {

    /**
     * One shared service instance for all plugin instances; this class uses it only to load the
     * execution plans of a scheme.
     */
    private static final ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();

    /**
     * Cards are created at runtime, so the form metadata has no controls for their keys. For any
     * key containing "schemecardap" (case-insensitive), this supplies a Container bound to this
     * view and model, with this plugin as its click listener, so that clicking a card reaches
     * click(). Keys built by buildSchemeCardAp start with that prefix.
     */
    @Override
    public void onGetControl(OnGetControlArgs evt) {
        super.onGetControl(evt);

        // 定义选择卡片容器事件
        if (evt.getKey().toLowerCase(Locale.ROOT).contains("schemecardap")) {
            Container container = new Container();
            container.setKey(evt.getKey());
            container.setView(this.getView());
            container.setModel(this.getModel());
            container.addClickListener(this);
            evt.setControl(container);
        }
    }

    /**
     * Draws the cards and fills the page cache that click() and beforeDoOperation later read;
     * nothing is selectable until this has run.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");

        // 查询所有的考核执行计划
        DynamicObject[] executeScheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
        // With no plans, no card is drawn and "schemeCardSize" is never cached, so click() returns
        // at once and beforeDoOperation cancels every operation because nothing can be selected.
        if (ObjectUtils.isEmpty(executeScheme)) {
            return;
        }

        // 对查询的列表计划进行分组，不同的计划在不同的容器中显示
        // 按评估表单和绩效流程分组，相同组合的计划合并在一个容器中
        Map<String, List<DynamicObject>> map = Arrays.stream(executeScheme)
                .collect(Collectors.groupingBy(scheme ->
                                scheme.getLong("assessform.id") + "-" + scheme.getLong("perfworkflow.id"),
                        LinkedHashMap::new, Collectors.toList()));

        // 合并后如果集合为0，直接返回
        if (ObjectUtils.isEmpty(map)) {
            return;
        }
        // One card per distinct form/flow pair; for example, five plans using two pairs give
        // keySize 2. LinkedHashMap keeps the order in which each pair first appears, so card index
        // i points to the same group in every loop below and in the cache keys.
        int keySize = map.size();

        // 存入分组大小，在单击事件中，根据分组大小循环
        getPageCache().put("schemeCardSize", String.valueOf(keySize));

        // 提取所有的评估表单和绩效流程
        Map<Long, String> assessFormMap = Arrays.stream(executeScheme).filter(scheme -> !ObjectUtils.isEmpty(scheme.getDynamicObject("assessform")))
                .collect(Collectors.toMap(scheme -> scheme.getLong("assessform.id"), scheme -> scheme.getString("assessform.name"), (v1, v2) -> v2));
        // Both maps resolve an id, taken back from a group key, to a display name; when ids
        // repeat, the last name wins. Plans without an assessment form object are left out of
        // assessFormMap, and a missing workflow name becomes an empty string.
        Map<Long, String> perfWorkFlowMap = Arrays.stream(executeScheme).collect(Collectors.toMap(scheme -> scheme.getLong("perfworkflow.id"), scheme -> scheme.getString("perfworkflow.name") == null ? "" : scheme.getString("perfworkflow.name"), (v1, v2) -> v2));

        // 绘制总数计划
        Label size = this.getControl("size");
        // The label shows the number of cards (groups), not the number of plans.
        size.setText(String.valueOf(keySize));

        // 每个分组绘制一张方案卡片
        for (int i = 0; i < keySize; i++) {
            // Splits the group key back into its two ids, e.g. "101-202" gives assessFormId "101"
            // and flowId "202"; toArray() follows insertion order, so the i-th key matches the
            // i-th values list read further down.
            String[] exeScheme = map.keySet().toArray()[i].toString().split("-");
            String assessFormId = exeScheme[0];
            String flowId = exeScheme[1];

            // 获取占位容器contextap，定义一个卡片，循环绘制容器...
            Container contextAp = this.getControl("contextap");

            // 定义一个卡片
            FlexPanelAp schemeCardAp = buildSchemeCardAp(i);
            // 绘制方案序号
            FlexPanelAp sizePanelAp = buildSizePanelAp(i);
            // 绘制方案中的计划中的评估表单与绩效流程
            FlexPanelAp formFlowAp = buildFormFlowAp(assessFormMap, perfWorkFlowMap, i, assessFormId, flowId);
            // 放置考核执行计划明细的容器
            FlexPanelAp exeSchemeCardEntryAp = new HRFlexPanelAp.Builder("exeshcmecardentryap" + this.getView().getPageId() + i)
                    // 缩小处理
                    .setShrink(0)
                    .setGrow(0)
                    .setHeight("90px")
                    .setOverflow("hidden")
                    // 横向布局
                    .setDirection("row")
                    // 溢出宽度换行
                    .setWrap(true)
                    .build();

            // 搭建卡片容器视图
            // 将方案序号、评估表单与绩效流程、计划明细放在相同的卡片容器下
            schemeCardAp.getItems().add(sizePanelAp);
            // Child order sets the vertical layout of the column card: number row (24px plus 12px
            // top and 4px bottom margin), form/flow block (70px plus 2px), and detail area (90px),
            // about 202px inside the 218px card.
            schemeCardAp.getItems().add(formFlowAp);
            schemeCardAp.getItems().add(exeSchemeCardEntryAp);
            List<Map<String, Object>> controls = new ArrayList<>(10);
            // createControl turns the designed metadata into a control map, and addControls
            // appends the finished card to the contextap container on the client.
            controls.add(schemeCardAp.createControl());
            contextAp.addControls(controls);

            // 从分组中取出计划ID与名称集合
            List<DynamicObject> executeSchemeList = (List<DynamicObject>) map.values().toArray()[i];
            // Ids and names are collected from the same list, so index k of exeIds matches index k
            // of exeNames; beforeDoOperation depends on this pairing to name locked plans.
            List<Long> exeSchemeIds = executeSchemeList.stream().map(scheme -> scheme.getLong("id")).collect(Collectors.toList());
            List<String> exeSchemeNames = executeSchemeList.stream().map(scheme -> scheme.getString("name")).collect(Collectors.toList());
            // 将其放入map中，存储ID与Name
            IPageCache pageCache = this.getView().getPageCache();
            // Cached as JSON under the card's own key, so click() can copy this exact string into
            // "currentSelectMap" when that card is chosen.
            Map<String, Object> idNameMap = new HashMap<>(2);
            idNameMap.put("exeIds", exeSchemeIds);
            idNameMap.put("exeNames", exeSchemeNames);
            // 放入缓存，方便单击查询执行方案
            pageCache.put("schemecardap" + this.getView().getPageId() + i, SerializationUtils.toJsonString(idNameMap));
            // 绘制考核执行计划的明细卡片
            String schemeCardApKey = "schemecardap" + this.getView().getPageId() + i;
            // Embeds the detail form into the card's entry panel, passing the plan ids and the
            // card key.
            showFlexPanelAp(exeSchemeCardEntryAp.getKey(), exeSchemeIds, schemeCardApKey);
        }
    }

    /**
     * 获取选中的卡片信息，判断其中的计划是否已被锁定
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before every operation on this form, not only confirm, so all of them are blocked
        // until a card is selected.
        super.beforeDoOperation(args);
        String currentSelectMap = this.getPageCache().get("currentSelectMap");

        // 未选中卡片时，提示下，并阻止操作
        if (HRStringUtils.isEmpty(currentSelectMap)) {
            this.getView().showMessage(ResManager.loadKDString("请选择批量设置方案", "PermissionBatchDynamicPlugin_0", "opmc-epa-formplugin", new Object[]{}));
            args.setCancel(true);
            return;
        }

        // 解析选中的集合，遍历判断锁的状态
        Map<String, Object> idNameMap = (Map<String, Object>) SerializationUtils.fromJsonString(currentSelectMap, Map.class);
        // Both lists come from the JSON written in afterCreateNewData and copied by click(), so
        // they arrive in matching order.
        List<Long> exeSchemeList = (List<Long>) idNameMap.get("exeIds");
        List<String> exeSchemeName = (List<String>) idNameMap.get("exeNames");

        // 遍历查询是否有锁，存在提示，并阻止
        if (exeSchemeList.size() == exeSchemeName.size()) {
            DataMutex dataMutex = DataMutex.create();
            StringBuilder lockNumber = new StringBuilder();
            int len = exeSchemeList.size();
            for (int i = 0; i < len; i++) {
                Long lockId = exeSchemeList.get(i);
                //查询是否有锁，存在则统计
                Map<String, String> lockInfo = dataMutex.getLockInfo(String.valueOf(lockId), "permission_netctrl", "epa_permissionsetting");
                if (lockInfo != null && lockInfo.size() > 0) {
                    // Names are joined with "、"; e.g. if plans A and C are locked, the builder
                    // holds "A、C、", and the substring below drops the trailing separator to show
                    // "A、C".
                    lockNumber.append(exeSchemeName.get(i)).append("、");
                }
            }

            // 统计长度
            if (lockNumber.length() > 0) {
                // 提示正在设置，阻止操作
                this.getView().showErrorNotification(ResManager.loadKDString("考核执行计划-{0}正在进行权限设置，请勿重复设置!", "PermissionBatchDynamicPlugin_1", "opmc-epa-formplugin", new Object[]{lockNumber.substring(0, lockNumber.length() - 1)}));
                // One error lists every locked plan and the operation is cancelled; with no locks
                // the operation goes ahead.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 确认成功后
        if ("confirm".equals(operateKey) & args.getOperationResult().isSuccess()) {
            // 将选中的方案返回到权限设置中
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
            // Returns the scheme id from the opening parameters; the chosen plan ids and names
            // travel separately through the cached selection JSON.
            showPermissionSetting(String.valueOf(schemeId), true);
        }
    }

    private void showPermissionSetting(String executeschemeId, boolean isBatch) {
        // The parent reads these keys. "exeIdsNNames" is the raw JSON string cached by click(),
        // and "schemeCardName" is the localized card title. The view closes only after the data is
        // handed back.
        Map<String, Object> returnDate = Maps.newHashMap();
        returnDate.put("executeschemeId", executeschemeId);
        returnDate.put("BATCH_SETTING", isBatch);
        returnDate.put("exeIdsNNames", this.getPageCache().get("currentSelectMap"));
        returnDate.put("schemeCardName", this.getPageCache().get("schemeCardName"));
        this.getView().returnDataToParent(returnDate);
        this.getView().close();
    }

    /**
     * Builds the card's middle block as a column of three 22px rows in this order: assessment
     * form, performance workflow, then a caption row for the plan details shown in the entry area
     * below.
     */
    private FlexPanelAp buildFormFlowAp(Map<Long, String> assessFormMap, Map<Long, String> perfWorkFlowMap, int i, String assessFormId, String flowId) {

        // 放置考核表单与绩效流程的容器
        FlexPanelAp formFlowAp = buildFormFlowAp(i);

        // 绘制表单
        FlexPanelAp formAp = buildFormAp(i, assessFormMap, assessFormId);
        formFlowAp.getItems().add(formAp);

        // 绘制流程
        FlexPanelAp flowAp = buildFlowAp(perfWorkFlowMap, i, flowId);
        formFlowAp.getItems().add(flowAp);

        // 绘制评估计划名称
        FlexPanelAp assessPlanNameAp = new HRFlexPanelAp.Builder("assessplannameap" + this.getView().getPageId() + i)
                // 缩小处理
                .setShrink(1)
                .setGrow(1)
                .setFontSize(12)
                .setHeight("22px")
                // 横向布局
                .setDirection("row")
                // 溢出宽度换行
                .setWrap(true)
                .build();
        // 放置考核计划名称
        formFlowAp.getItems().add(assessPlanNameAp);

        // Label keys carry only the index, while panel keys also carry the page id.
        LabelAp planNameLabel = new HRLabelAp.Builder("plannamelabel" + i).build();
        planNameLabel.setKey("plannamelabel" + i);
        planNameLabel.setName(new LocaleString(ResManager.loadKDString("考核执行计划：", "PermissionBatchDynamicPlugin_2", "opmc-epa-formplugin", new Object[]{i + 1})));
        planNameLabel.setHeight(new LocaleString("22px"));
        planNameLabel.setForeColor("#999999");

        assessPlanNameAp.getItems().add(planNameLabel);
        return formFlowAp;
    }

    /**
     * 绘制绩效流程信息
     *
     * @param perfWorkFlowMap 绩效流程ID与名称
     * @param i               下标
     * @param flowId          流程id
     * @return 返回流程容器
     */
    private FlexPanelAp buildFlowAp(Map<Long, String> perfWorkFlowMap, int i, String flowId) {
        // 绘制流程
        FlexPanelAp flowAp = new HRFlexPanelAp.Builder("flowap" + this.getView().getPageId() + i)
                // 缩小处理
                .setShrink(1)
                .setGrow(1)
                .setFontSize(12)
                .setHeight("22px")
                // 横向布局
                .setDirection("row")
                // 左对齐
                .setJustifyContent("flex-start")
                // 溢出宽度换行
                .setWrap(true)
                .setOverflow("hidden")
                .build();
        // A 2px bottom margin separates this row from the next; together with the form row's
        // margin it fills the 70px block with the three 22px rows (66px plus 4px).
        Style flowApStyle = new Style();
        Margin flowApMargin = new Margin();
        flowApMargin.setBottom("2px");
        flowApStyle.setMargin(flowApMargin);
        flowAp.setStyle(flowApStyle);

        // 标签，绩效流程
        LabelAp flowLabelAp = new HRLabelAp.Builder("flowlabelap" + i)
                .build();
        flowLabelAp.setKey("flowlabelap" + i);
        flowLabelAp.setName(new LocaleString(ResManager.loadKDString("绩效流程：", "PermissionBatchDynamicPlugin_3", "opmc-epa-formplugin", new Object[]{i + 1})));
        flowLabelAp.setHeight(new LocaleString("22px"));
        flowLabelAp.setForeColor("#999999");
        // A 60px caption plus a 175px name is 235px, which fits the 238px left inside the 270px
        // card after its 16px left and right padding.
        flowLabelAp.setWidth(new LocaleString("60px"));
        flowAp.getItems().add(flowLabelAp);

        // 流程名称
        LabelAp flowName = new HRLabelAp.Builder("flowname" + i)
                .build();
        flowName.setKey("flowname" + i);
        // flowId is parsed back to a Long because the map keys come from getLong; the name is a
        // plain LocaleString, not a resource lookup.
        flowName.setName(new LocaleString(perfWorkFlowMap.get(Long.parseLong(flowId))));
        flowName.setHeight(new LocaleString("22px"));
        flowName.setForeColor(" #666666");
        flowName.setWidth(new LocaleString("175px"));
        flowAp.getItems().add(flowName);

        return flowAp;
    }

    /**
     * 绘制评估表单细节信息
     *
     * @param assessFormMap 评估表单ID与名称
     * @param i             下标
     * @param assessFormId  评估表单ID
     * @return 返回表单容器
     */
    private FlexPanelAp buildFormAp(int i, Map<Long, String> assessFormMap, String assessFormId) {
        // 绘制表单
        FlexPanelAp formAp = new HRFlexPanelAp.Builder("formap" + this.getView().getPageId() + i)
                // 缩小处理
                .setShrink(1)
                .setGrow(1)
                .setFontSize(12)
                .setHeight("22px")
                // 横向布局
                .setDirection("row")
                // 左对齐
                .setJustifyContent("flex-start")
                // 溢出宽度换行
                .setWrap(true)
                .setOverflow("hidden")
                .build();
        Style formApStyle = new Style();
        Margin formApMargin = new Margin();
        formApMargin.setBottom("2px");
        formApStyle.setMargin(formApMargin);
        formAp.setStyle(formApStyle);

        // 标签，评估表单
        LabelAp assessFormLabelAp = new HRLabelAp.Builder("assessformlabelap" + i)
                .build();
        assessFormLabelAp.setKey("assessformlabelap" + i);
        assessFormLabelAp.setName(new LocaleString(ResManager.loadKDString("评估表单：", "PermissionBatchDynamicPlugin_4", "opmc-epa-formplugin", new Object[]{i + 1})));
        assessFormLabelAp.setHeight(new LocaleString("22px"));
        assessFormLabelAp.setForeColor("#999999");
        assessFormLabelAp.setWidth(new LocaleString("60px"));
        formAp.getItems().add(assessFormLabelAp);

        // 标签，评估表单名称
        LabelAp assessFormName = new HRLabelAp.Builder("assessformname" + i)
                .build();
        assessFormName.setKey("assessformname" + i);
        // Same lookup for the form name, using the id string split from the group key.
        assessFormName.setName(new LocaleString(assessFormMap.get(Long.parseLong(assessFormId))));
        assessFormName.setHeight(new LocaleString("22px"));
        assessFormName.setForeColor(" #666666");
        assessFormName.setWidth(new LocaleString("175px"));
        formAp.getItems().add(assessFormName);
        return formAp;

    }

    /**
     * Outer 70px column with fixed size (no grow or shrink). space-between spreads the three child
     * rows over its height, and overflow is hidden so longer content is clipped.
     */
    private FlexPanelAp buildFormFlowAp(int i) {
        // 放置考核表单与绩效流程的容器
        FlexPanelAp formFlowAp = new HRFlexPanelAp.Builder("formflowap" + this.getView().getPageId() + i)
                // 缩小处理
                .setShrink(0)
                .setGrow(0)
                .setHeight("70px")
                .setOverflow("hidden")
                // 溢出宽度换行
                .setWrap(true)
                // 纵向布局
                .setDirection("column")
                // 子元素两端对齐
                .setJustifyContent("space-between")
                // 子元素顶部对齐
                .setAlignItems("flex-start")
                .build();
        Style formFlowApStyle = new Style();
        Margin formFlowApMargin = new Margin();
        formFlowApMargin.setBottom("2px");
        formFlowApStyle.setMargin(formFlowApMargin);
        formFlowAp.setStyle(formFlowApStyle);
        return formFlowAp;
    }

    /**
     * 展示方案序号
     *
     * @param i 下标
     * @return 返回尺寸容器
     */
    private FlexPanelAp buildSizePanelAp(int i) {
        // 放置方案序号的容器
        FlexPanelAp sizePanelAp = new HRFlexPanelAp.Builder("sizepanelap" + this.getView().getPageId() + i)
                // 缩小处理
                .setShrink(0)
                .setGrow(0)
                .setFontSize(14)
                .setForeColor("#212121")
                .setHeight("24px")
                // 横向布局
                .setDirection("row")
                // 左对齐
                .setJustifyContent("flex-start")
                // 顶部对齐
                .setAlignItems("flex-start")
                .setOverflow("hidden")
                .build();
        Style sizePanelApStyle = new Style();
        Margin sizePanelApMargin = new Margin();
        sizePanelApMargin.setTop("12px");
        sizePanelApMargin.setBottom("4px");
        sizePanelApStyle.setMargin(sizePanelApMargin);
        sizePanelAp.setStyle(sizePanelApStyle);

        // 方案序号标签
        LabelAp numlabelAp = new HRLabelAp.Builder("schemenumlabel" + i)
                .build();
        numlabelAp.setKey("schemenumlabel" + i);
        // Cards are numbered from 1 (index 0 shows as scheme 1); click() rebuilds the same
        // localized string to cache as "schemeCardName".
        numlabelAp.setName(new LocaleString(ResManager.loadKDString("批量设置方案{0}", "PermissionBatchDynamicPlugin_5", "opmc-epa-formplugin", new Object[]{i + 1})));
        numlabelAp.setHeight(new LocaleString("24px"));
        numlabelAp.setFontWeight("bold");
        sizePanelAp.getItems().add(numlabelAp);

        return sizePanelAp;
    }

    /**
     * The card key "schemecardap" + page id + index must match what onGetControl recognizes, the
     * cache key written in afterCreateNewData, and the keys rebuilt in click(); changing one means
     * changing all of them.
     */
    private FlexPanelAp buildSchemeCardAp(int i) {
        // 放置方案卡片
        FlexPanelAp schemeCardAp = new HRFlexPanelAp.Builder("schemecardap" + this.getView().getPageId() + i)
                // 缩小处理
                .setShrink(0)
                .setGrow(0)
                .setBackColor("#F3F5F8")
                .setWidth("270px")
                .setHeight("218px")
                .setRadius("2")
                // 纵向布局
                .setDirection("column")
                // 左对齐
                .setJustifyContent("flex-start")
                // 拉伸对齐
                .setAlignItems("stretch")
                .setOverflow("hidden")
                .setShadow(true)
                .setClickable(true)
                .build();
        // Sets left and right margins, side borders, and the 16px horizontal padding that the
        // label widths are sized against.
        schemeCardAp.setStyle(getSchemeCardStyle(schemeCardAp));
        return schemeCardAp;
    }

    /**
     * 卡片样式
     *
     * @param schemeCardAp 卡片容器
     * @return 返回样式
     */
    private Style getSchemeCardStyle(FlexPanelAp schemeCardAp) {
        // Borders are set only on the left and right sides. The style is applied to the card here
        // and also returned, so the caller sets the same object again.
        Style schemeCardApStyle = new Style();
        // 定义margin
        Margin schemeCardApMargin = new Margin();
        schemeCardApMargin.setLeft("5px");
        schemeCardApMargin.setRight("5px");
        schemeCardApMargin.setBottom("10px");
        schemeCardApStyle.setMargin(schemeCardApMargin);

        Border border = new Border();
        border.setLeft("1px");
        border.setRight("1px");
        schemeCardApStyle.setBorder(border);

        // 定义padding
        Padding padding = new Padding();
        padding.setLeft("16px");
        padding.setRight("16px");
        schemeCardApStyle.setPadding(padding);

        schemeCardAp.setStyle(schemeCardApStyle);
        return schemeCardApStyle;
    }


    /**
     * 在容器中嵌入考核执行计划明细卡片页面
     *
     * @param targetKey        容器key
     * @param exeSchemeId      评估计划id
     * @param schemeCardApKey  方案cardAp key
     */
    private void showFlexPanelAp(String targetKey, List<Long> exeSchemeId, String schemeCardApKey) {
        // Opens form "epa_exechmecard" with the plan ids and card key as custom parameters, so the
        // embedded form knows which plans and which card it belongs to.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_exechmecard");
        // 传递该卡片的评估计划id与卡片容器key
        showParameter.setCustomParam("exeSchemeId", exeSchemeId);
        showParameter.setCustomParam("schemeCardApKey", schemeCardApKey);
        // InContainer with a target key places the form inside the given panel of this page
        // instead of a new window or tab.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 表单打开到容器中
        showParameter.getOpenStyle().setTargetKey(targetKey);
        this.getView().showForm(showParameter);
    }

    /**
     * 卡片单击高亮显示事件，并将选中的卡片存入缓存
     *
     * @param evt 单击事件
     */
    @Override
    public void click(EventObject evt) {
        // Handles clicks from the card containers set up in onGetControl; the source key is
        // compared with each card key rebuilt from the current page id.
        super.click(evt);
        Control source = (Control) evt.getSource();

        // 拿到分组数量
        String schemeCardSizeStr = this.getPageCache().get("schemeCardSize");

        // 若为空，则直接返回
        if (HRStringUtils.isEmpty(schemeCardSizeStr)) {
            return;
        }

        // 遍历所有卡片，选中的高亮，其余恢复默认样式
        int schemeCardSize = Integer.parseInt(schemeCardSizeStr);
        // Every card is restyled on each click, so only one card is highlighted at a time and a
        // new click replaces the earlier selection.
        for (int i = 0; i < schemeCardSize; i++) {
            // 方案卡片容器key
            String schemeCardApKey = "schemecardap" + this.getView().getPageId() + i;
            Map<String, Object> map = new HashMap<>(16);
            if (source.getKey().equals(schemeCardApKey)) {
                // 存入已选，点击确定时，拿到
                this.getPageCache().put("currentSelectMap", this.getPageCache().get(schemeCardApKey));
                String schemeCardName = new LocaleString(ResManager.loadKDString("批量设置方案{0}", "PermissionBatchDynamicPlugin_5", "opmc-epa-formplugin", new Object[]{i + 1})).getLocaleValue();
                this.getPageCache().put("schemeCardName", schemeCardName);
                // border: {top: "2px solid r: b: l:"}
                // background color #ebf0fe
                Map<String, Object> style = new HashMap<>(16);
                Map<String, Object> color = new HashMap<>(16);
                color.put("t", "2px_solid_#5582F3");
                color.put("r", "2px_solid_#5582F3");
                color.put("b", "2px_solid_#5582F3");
                color.put("l", "2px_solid_#5582F3");
                style.put("b", color);
                map.put("s", style);
                map.put("bc", "#ebf0fe");
            } else {
                // border: {top: "2px solid r: b: l:"}
                // background color #F3F5F8
                Map<String, Object> style = new HashMap<>(16);
                Map<String, Object> color = new HashMap<>(16);
                color.put("t", "2px_solid_#F3F5F8");
                color.put("r", "2px_solid_#F3F5F8");
                color.put("b", "2px_solid_#F3F5F8");
                color.put("l", "2px_solid_#F3F5F8");
                style.put("b", color);
                map.put("s", style);
                map.put("bc", "#F3F5F8");
            }
            // Pushes the style change for this card key to the client.
            this.getView().updateControlMetadata(schemeCardApKey, map);
        }

    }
}
