/*
 * Shows validation results as card entry rows, one per result, and reads them as a JSON list that
 * the parent view stored in its page cache under "validateList". Each row carries the success
 * flag, the area name and all error messages joined together. A per-row panel is then shown or
 * hidden by the flag. If nothing is cached, the form closes itself, so the parent must fill the
 * cache before opening it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator;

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

public class AssignIndValidViewPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String validateListStr = this.getView().getParentView().getPageCache().get("validateList");
        if(StringUtils.isEmpty(validateListStr)){
            this.getView().close();
            return;
        }
        // Each map is read for success, areaname and errorInfo, where errorInfo is a list of maps
        // that each hold a message.
        List<Map<String,Object>> validateList = (List) SerializationUtils.fromJsonStringToList(validateListStr,Map.class);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        // Existing rows are cleared first, so binding again does not duplicate them.
        model.deleteEntryData("entryentity");
        // The field order set here must match the value order in each addRow call.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("success", new Object[0]);
        vs.addField("areaname", new Object[0]);
        vs.addField("errorinfo", new Object[0]);
        for(Map<String, Object> validateInfo : validateList){
            List<Map<String,Object>> errorInfo = (List<Map<String,Object>>)validateInfo.get("errorInfo");
            StringBuilder errorStr = new StringBuilder();
            // Messages are joined by newlines with none trailing: "a" and "b" give "a\nb"; an
            // empty list gives an empty string, and a null errorInfo throws.
            for(int i = 0 ; i < errorInfo.size() ; i++){
                errorStr.append(errorInfo.get(i).get("message"));
                if(i != errorInfo.size() - 1){
                    errorStr.append("\n");
                }
            }
            vs.addRow(new Object[]{validateInfo.get("success"),validateInfo.get("areaname"),errorStr.toString()});
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
        // 动态隐藏卡片分录
        CardEntry cardEntry = this.getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Model row i matches card row i because rows were added in list order. Successful rows
        // show only truevectorap, and failed rows show falsevectorap and errorinfoap.
        for(int i = 0 ; i < entryEntity.size(); i++){
            boolean success = entryEntity.get(i).getBoolean("success");
            cardEntry.setChildVisible(success,i,"truevectorap");
            cardEntry.setChildVisible(!success,i,"falsevectorap","errorinfoap");
        }
    }
}
