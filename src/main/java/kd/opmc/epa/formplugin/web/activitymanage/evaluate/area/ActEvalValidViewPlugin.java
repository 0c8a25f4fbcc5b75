/*
 * Shows range-validation results that the parent view passes as a JSON list of maps under
 * validateList in its page cache. Each map becomes a card row holding its success flag, area name
 * and joined error messages. Each card then shows either the success icon or the failure icon with
 * the error text.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @description 范围校验错误明细信息页
 */
public class ActEvalValidViewPlugin extends HRDynamicFormBasePlugin {


    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 1. 获取缓存数据
        String validateListStr = getView().getParentView().getPageCache().get("validateList");
        // With no cached results the popup closes itself at once instead of showing empty cards.
        if (StringUtils.isEmpty(validateListStr)) {
            this.getView().close();
            return;
        }
        List<Map<String, Object>> validateList = SerializationUtils.fromJsonStringToList(validateListStr, Map.class);

        // 2. 设置数据
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit bracket the bulk load, and existing rows are deleted first so rows
        // from an earlier bind are not kept.
        model.beginInit();
        model.deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter();
        vs.addField("success");
        vs.addField("areaname");
        vs.addField("errorinfo");
        for (Map<String, Object> validateInfo : validateList) {
            // Each entry must carry an errorInfo list, even an empty one, since size() is called
            // on it.
            List<Map<String,Object>> errorInfo = (List)validateInfo.get("errorInfo");
            StringBuilder errorStr=new StringBuilder();
            for(int i=0;i<errorInfo.size();i++){
                errorStr.append(errorInfo.get(i).get("message"));
                // Messages are joined with newlines and none trails: messages A and B give "A\nB",
                // and an empty list gives an empty string.
                if(i!=errorInfo.size()-1){
                    errorStr.append("\n");
                }
            }
            vs.addRow(
                new Object[] {
                    validateInfo.get("success"),
                    validateInfo.get("areaname"),
                    errorStr.toString()}
            );
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");

        // 3. 根据成功与否 设置视图
        CardEntry cardEntry = (CardEntry)this.getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 遍历entryentity
        for(int i = 0; i < entryEntity.size(); i++){
            // 获取每一行数据
            DynamicObject dynamicObject = entryEntity.get(i);
            // 获取是否成功
            boolean success = dynamicObject.getBoolean("success");
            // 设置是否展示
            cardEntry.setChildVisible(success, i, new String[]{"truevectorap"});
            // truevectorap shows only on success; falsevectorap and errorinfoap show only on
            // failure.
            cardEntry.setChildVisible(!success, i, new String[]{"falsevectorap", "errorinfoap"});
        }
    }
}
