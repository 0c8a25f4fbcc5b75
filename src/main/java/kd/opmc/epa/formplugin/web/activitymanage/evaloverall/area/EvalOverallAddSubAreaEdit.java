/*
 * Sets up a form showing one indicator area. After binding, it loads the area configuration named
 * by the Long "confid" parameter through queryAddSubAreaConf and shows the configured name as the
 * title, with a hover tip when a description exists. It then calls getAddSubEvalNodeSon, which
 * returns column settings and rows for the "entryentity" grid; the columns are set first and the
 * rows second. A hyperlink click opens the "epa_ind_detail" form as a modal dialog for the clicked
 * row, passing on the configuration id and the three scoring parameters this form received.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall.area;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;

/**
 * 加减分指标模块
 */
public class EvalOverallAddSubAreaEdit extends HRDataBaseEdit implements HyperLinkClickListener {

    /**模块名称*/
    private static final String AREA_TITLE_AP = "lblareaname";
    /**
     * Every column the grid can show. All are hidden before the service's columns are switched
     * back on, so any column missing from that result stays hidden.
     */
    private static final String[] ENTRY_PRESET_FIELDS = {"indctrname", "weight", "indctrscore",
            "son1","son2","son3","son4","son5",
            "son6","son7","son8","son9","son10",
            "son11","son12","son13","son14","son15"};

    /* 应用服务 */
    private static final ActEvalObjOverallApplicationService APP_SERVICE = ActEvalObjOverallApplicationService.getInstance();

    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, then grid hyperlink clicks are routed to
        // hyperLinkClick.
        super.registerListener(e);

        EntryGrid grid = this.getView().getControl("entryentity");
        grid.addHyperClickListener(this::hyperLinkClick);
    }

    /**
     * 界面数据绑定完成
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Custom parameters are cast straight to Long or String here and below, so the caller must
        // pass them with those types or a ClassCastException is thrown.
        super.afterBindData(e);

        /* 获取配置id */
        Long confId = (Long)this.getView().getFormShowParameter().getCustomParam("confid");
        /* 获取配置 */
        DynamicObject areaConf = APP_SERVICE.queryAddSubAreaConf(confId);
        /* 设置标题和tips */
        setAreaTitleAndTips(areaConf);
        /* 赋值指标模块分录 */
        this.setEntryEntity();
    }

    /**
     * Takes the indicator id from the clicked row and passes it to the detail form. The three
     * scoring parameters are read as Strings and sent on unchanged.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        /* 获取配置id */
        Long confId = (Long)this.getView().getFormShowParameter().getCustomParam("confid");
        String numAccuracy = (String)this.getView().getFormShowParameter().getCustomParam("numaccuracy");
        String scaleType = (String)this.getView().getFormShowParameter().getCustomParam("scaletype");
        String scoreCalcWay = (String)this.getView().getFormShowParameter().getCustomParam("scorecalcway");

        /* 获取指标实例id */
        int row = hyperLinkClickEvent.getRowIndex();
        // The event's row index is used directly as a position in the model's entry collection,
        // and that entry's "id" becomes indId.
        DynamicObjectCollection colls = this.getModel().getEntryEntity("entryentity");
        DynamicObject obj = colls.get(row);
        Long indId = obj.getLong("id");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_ind_detail");
        showParameter.setCustomParam("indId", indId);
        showParameter.setCustomParam("confid", confId);
        // This form identifies itself as "epa_addsub_areains". The general-area plugin sends
        // "epa_gen_areains" in the same slot.
        showParameter.setCustomParam("formId", "epa_addsub_areains");
        showParameter.setCustomParam("numaccuracy", numAccuracy);
        showParameter.setCustomParam("scaletype", scaleType);
        showParameter.setCustomParam("scorecalcway", scoreCalcWay);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }


    /**
     * 设置标题和tips
     * @param areaConf 指标模块
     */
    private void setAreaTitleAndTips(DynamicObject areaConf){

        /* 标题控件 */
        Label areaTitleAp = this.getControl(AREA_TITLE_AP);

        /* 指标模块名称 */
        String areaCustName = areaConf.getString("areacustname");
        // The title is always set from the configured name. The tip below is added only when the
        // description is neither null nor empty.
        areaTitleAp.setText(areaCustName);

        /* 模块描述作为tips的内容 */
        String description = areaConf.getString("description");
        if (!HRStringUtils.isEmpty(description)) {
            // The description is wrapped in the localized "描述：{0}" template for the tip body,
            // while the tip title repeats the area name.
            description = ResManager.loadKDString("描述：{0}", "EvalOverallAddSubAreaEdit_0", "opmc-epa-formplugin", description);
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(areaCustName));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(description));
            tips.setIconClassName("kdfont kdfont-gengduo2");
            tips.setPlace("right");
            props.put("tips", tips);
            // The tip is applied as control metadata on the title label, so it appears on hover
            // beside the label.
            this.getView().updateControlMetadata(AREA_TITLE_AP, props);
        }
    }

    /**
     * 设置指标模块分录
     */
    private void setEntryEntity(){
        /* 获取评估对象评估*/
        Long actEvalObjId = (Long)this.getView().getFormShowParameter().getCustomParam("actevalobj");
        /* 获取任务id */
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        /* 模块实例id */
        Long areaInsId = this.getModel().getDataEntity().getLong("id");
        /* 配置id */
        Long confId = (Long)this.getView().getFormShowParameter().getCustomParam("confid");
        /* 获取指标节点列表 */
        Map<String,Object> entryData = APP_SERVICE.getAddSubEvalNodeSon(actEvalObjId,taskId,areaInsId,confId);

        /* 获取列设置*/
        @SuppressWarnings("unchecked")
        LinkedHashMap<String,String> columns = (LinkedHashMap<String, String>) entryData.get("columns");
        /* 设置列设置 */
        this.setEntryHeader(columns);
        // Each row is an ordered map from field key to value. setEntryData depends on that order.
        @SuppressWarnings("unchecked")
        List<LinkedHashMap<String,Object>> dataSource = (List<LinkedHashMap<String,Object>>) entryData.get("dataSource");
        /* 赋值指标分录 */
        this.setEntryData(dataSource);
    }

    /**
     * 设置列设置
     * @param columns 列
     */
    private void setEntryHeader(LinkedHashMap<String,String> columns){

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = new HashMap<>(16);
        map.put("columnResizeMode", "preset");
        // Column resize mode is set to "preset" on the grid before its columns are changed.
        this.getView().updateControlMetadata("entryentity", map);

        this.getView().setVisible(Boolean.FALSE, ENTRY_PRESET_FIELDS);

        // numaccuracy must be decimal integer text. If it is null or not numeric, a
        // NumberFormatException is thrown after the columns are hidden but before any is shown
        // again.
        Integer numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));

        ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Iterates the columns in insertion order. Each key is made visible and its value becomes
        // the header text. For example, {"indctrname":"Name","son1":"Q1"} shows two columns and
        // leaves the other sixteen hidden.
        for (Map.Entry<String,String> itemMap : columns.entrySet()) {
            String fieldKey = itemMap.getKey();
            this.getView().setVisible(Boolean.TRUE, fieldKey);
            if (fieldKey.contains("son")) {
                // Only keys containing "son" get their editor scale ("sc") set to the parsed
                // precision, for example 2 when numaccuracy is "2". indctrname, weight and
                // indctrscore keep their existing scale.
                clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[] {fieldKey,
                        "sc", numAccuracy});
            }
            String fieldName = itemMap.getValue();
            clientViewProxy.invokeControlMethod("entryentity", "setColProp",
                    new Object[]{fieldKey, "header", fieldName});
        }
    }

    /**
     * 设置指标分录
     * @param dataSource 指标分录数据
     */
    private void setEntryData(List<LinkedHashMap<String,Object>> dataSource){
        // An empty list still deletes the existing entries and refreshes the grid, leaving it with
        // no rows.
        if (dataSource.isEmpty()) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
        } else {
            TableValueSetter vs = new TableValueSetter();

            // Field names come only from the first row's key order, but each row supplies its
            // values in its own order. Every row must therefore have the same keys in the same
            // order, or values land under the wrong fields.
            for (Map.Entry<String,Object> record : dataSource.get(0).entrySet()) {
                vs.addField(record.getKey());
            }
            for (LinkedHashMap<String,Object> recordMap : dataSource) {
                vs.addRow(recordMap.values().toArray());
            }

            // The list is non-empty here, so the count is at least one. Old rows are deleted, the
            // new ones are created in one batch between beginInit and endInit, and then the grid
            // is redrawn.
            int count = vs.getCount();
            if (count > 0){
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                model.deleteEntryData("entryentity");
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", vs);
                model.endInit();
                this.getView().updateView("entryentity");
            }
        }
    }
}
