/*
 * Card-entry form embedded in a parent page that lists execution schemes. Before binding, it fills
 * the executecard entry from the exeSchemeId and schemeCardApKey custom parameters. After binding,
 * it hides the delete panel when only one card exists. Clicking delbutton removes the selected
 * card. The click handler then writes the remaining scheme ids and names as JSON into the parent
 * page cache under schemeCardApKey, and clicks the parent's container with that key so the parent
 * refreshes.
 */
package kd.opmc.epa.formplugin.web.permission;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 执行方案卡片引用动态表单插件
 */
public class ExeSchemeCardDynamicPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("delbutton");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The custom parameter is cast to a list of scheme ids. If it is missing or empty, filling
        // is skipped and the entry keeps its designed state.
        List<Long> exeSchemeIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("exeSchemeId");
        if (ObjectUtils.isEmpty(exeSchemeIds)) {
            return;
        }
        //获取当前表单的数据模型
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // 向分录中插入数据
        TableValueSetter setter = new TableValueSetter();
        setter.addField("executeplan");
        setter.addField("schemeCardApKey");
        // Each row gets one scheme id plus the same schemeCardApKey, which the click handler later
        // reads from the first row.
        for (Long exeSchemeId : exeSchemeIds) {
            setter.addRow(exeSchemeId, this.getView().getFormShowParameter().getCustomParam("schemeCardApKey"));
        }
        // The entry is cleared before the batch insert, so opening with ids [1, 2] yields exactly
        // two rows instead of adding them to earlier ones.
        model.deleteEntryData("executecard");
        model.batchCreateNewEntryRow("executecard", setter);
        model.endInit();
        // The model was changed directly, so the rebuilt entry has to be pushed to the client.
        this.getView().updateView("executecard");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CardEntry executeCard = this.getView().getControl("executecard");
        if (ObjectUtils.isEmpty(executeCard)) {
            return;
        }
        DynamicObject[] dataEntitys = executeCard.getEntryData().getDataEntitys();
        if (ObjectUtils.isEmpty(dataEntitys)) {
            return;
        }
        // With a single card, row 0's delete panel is hidden so the last remaining scheme cannot
        // be removed.
        if (dataEntitys.length == 1) {
            executeCard.setChildVisible(false, 0, "delflexap");
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equalsIgnoreCase("delbutton",source.getKey())) {
            CardEntry entryGrid = this.getView().getControl("executecard");
            int[] rows = entryGrid.getSelectRows();
            DynamicObjectCollection collection = this.getModel().getEntryEntity("executecard");
            // Only the first selected row is removed.
            collection.remove(rows[0]);
            // When one card or none remains, row 0's delete panel is hidden, matching
            // afterBindData.
            if (collection.size() <= 1) {
                entryGrid.setChildVisible(false, 0, "delflexap");
            }
            this.getView().updateView("executecard");
        }
        // 将剩余的执行方案回写到父页面缓存，并触发父页面容器刷新
        DynamicObjectCollection collection = this.getModel().getEntryEntity("executecard");
        // Ids and names are collected in row order, so exeIds and exeNames stay index-aligned; for
        // example, rows (5, A) and (7, B) give [5, 7] and [A, B].
        List<Long> exeSchemeIds = collection.stream().map(execute -> execute.getLong("executeplan.id")).collect(Collectors.toList());
        List<String> exeSchemeNames = collection.stream().map(execute -> execute.getString("executeplan.name")).collect(Collectors.toList());
        // Both the cache entry and the parent container are found by the first row's key, which
        // relies on every row carrying the same key as set in beforeBindData.
        String schemeCardApKey = collection.get(0).getString("schemeCardApKey");
        Map<String, Object> idNameMap = new HashMap<>(2);
        idNameMap.put("exeIds", exeSchemeIds);
        idNameMap.put("exeNames", exeSchemeNames);
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        pageCache.put(schemeCardApKey, SerializationUtils.toJsonString(idNameMap));
        Container container = this.getView().getParentView().getControl(schemeCardApKey);
        container.click();
    }
}
