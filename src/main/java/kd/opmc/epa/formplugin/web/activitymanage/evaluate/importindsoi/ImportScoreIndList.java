/*
 * Export plugin for the indicator-score list that adjusts the confirm prompt, the row order,
 * reference data and the score column. Before the confirm dialog it reads selectIds from the list
 * page, asks the application service how many indicators those objects hold and puts that count in
 * the tip. Rows are ordered by admin org, person, area and indicator entry sequence. Before
 * writing, column 8 is rounded to the assessment form's decimal places and rounding mode and given
 * a decimal style with that many places.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.hr.expt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * @description 导出需要处理导出的最终成绩列显示，以及导出模板人员列显示问题
 */
public class ImportScoreIndList extends HRDataBaseList implements HRExportPlugin {

    /**
     * One shared service instance serves both the indicator count and the assessment-form lookup.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final Log LOG = LogFactory.getLog(ImportScoreIndList.class);


    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args){
        HRExportPlugin.super.beforeShowConfirmMessage(args);
        // The list page is fetched by its id without running its plugins, only to read its custom
        // params.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        Object param = view.getFormShowParameter().getCustomParam("selectIds");
        // Normalises the custom param into Long ids, e.g. [101, 102] becomes [101L, 102L].
        List<Long> selectIds = JSONObject.parseArray(JSONObject.toJSONString(param), Long.class);
        int count = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryIndicatorCount(selectIds);
        // {0} is filled with the indicator count and {1} with the entity's display name.
        String tip = ResManager.loadKDString("当前操作将引出{0}个{1}，确认要继续吗？", "ImportScoreIndList_0", "opmc-epa-formplugin", count,
                args.getEntityNameDesc());
        args.setTips(tip);
    }

    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args){
        HRExportPlugin.super.beforeQueryPrimaryKeys(args);
        //affiliateadminorg行政组织.id, person 人员.id, areaname地区
        final String orderby = "affiliateadminorg.id, person.id, areaname, indicator.entryseq";
        args.setOrderby(orderby);
    }



    /**
     * 参考字段，按实体中字段显示数据，不需要呈现模板数据
     */
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        args.setDatas(null);
    }

    /**
     * 添加导出列样式
     * @param args 写数据事件参数
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        if (!tplDataRows.isEmpty()) {
            // The first cell of the first row is read as the activity number that selects the
            // assessment form.
            String number = tplDataRows.get(0).get(0).get("val").toString();
            DynamicObject assessForm = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryAssessFormByActivityNumber(number);
            // numaccuracy is stored as text and later parsed with Integer.parseInt, so it must
            // hold a whole number.
            String numAccuracy = assessForm.getString("numaccuracy");
            String scaleType = assessForm.getString("scaletype");
            Map<Integer, Map<String, Object>> firstRowDataMap = tplDataRows.get(0);
            // The style of column 8 in the first row is the base; one decimal style is built from
            // it and shared by every score cell.
            Map<String, Object> colDataMap = firstRowDataMap.get(8);
            CellStyle oriStyle = (CellStyle) colDataMap.get("style");
            CellStyle newStyle = args.getSheetStyle()
                    .buildNewStyle4DecimalFormat(oriStyle, true, Integer.parseInt(numAccuracy));
            for (Map<Integer, Map<String, Object>> integerMapEntry : tplDataRows) {
                for (Map.Entry<Integer, Map<String, Object>> cellEntry : integerMapEntry.entrySet()) {
                    // 单元格数据
                    Map<String, Object> map = cellEntry.getValue();
                    Integer seq = (Integer) map.get("col");
                    // Cells are matched by their col entry, not by their map key.
                    if (seq.equals(8)) {
                        LOG.info("beforeWriteData iecsValue :{}", map.get("val"));
                        // The value goes through toString into BigDecimal, so it must be numeric
                        // text.
                        BigDecimal iecs = new BigDecimal(map.get("val").toString());
                        LOG.info("beforeWriteData iecsValue BigDecimal:{}", iecs);
                        // Example: with numaccuracy 2 and a scaletype whose enum type is half-up
                        // rounding, 3.456 becomes 3.46.
                        iecs = iecs.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                        map.put("style", newStyle);
                        // The rounded value is written back as a string with the decimal style set
                        // above.
                        map.put("val", iecs.toString());
                    }
                }
            }
        }
    }

}
