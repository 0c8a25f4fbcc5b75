/*
 * Import plugin for indicator scores that carries the activity and the selected objects from the
 * start page into validation and thins out duplicate reference data. After the start page loads,
 * activity and selectIds are packed into JSON ext params; beforeInitValidator unpacks them, loads
 * the matching indicator rows and builds a lookup keyed by file number, area name and indicator
 * name for a custom validator. When admin-org or person reference lookups return several rows,
 * they are reduced to one row per name or per number.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService;

public class IndicatorScoreImportPlugin extends HRDataBaseList implements HRImportPlugin {
    private static final IndicatorScoreImportApplicationService APP_SERVICE = IndicatorScoreImportApplicationService.getInstance();

    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        // The cast requires the activity param to hold a Long.
        Long activityId = (Long)viewNoPlugin.getFormShowParameter().getCustomParam("activity");
        Object selectIds = viewNoPlugin.getFormShowParameter().getCustomParam("selectIds");
        List<Long> selectIdList = JSONObject.parseArray(JSONObject.toJSONString(selectIds), Long.class);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("activity", activityId);
        customParams.put("selectIds", selectIdList);
        // beforeInitValidator reads activity and selectIds back from this JSON string.
        args.setExtParams(JSONObject.toJSONString(customParams));
    }

    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        String extParams = args.getExtParams();
        Map extParamMap = (Map)JSONObject.parseObject(extParams, Map.class);
        Long activityId = (Long)extParamMap.get("activity");
        // selectIds is turned back into JSON text so it can be parsed again as a Long list.
        String selectIds = String.valueOf(extParamMap.get("selectIds"));
        List<Long> objIds = JSONArray.parseArray(selectIds, Long.class);
        DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(activityId, objIds);
        // The key is plain concatenation, e.g. file P001, area North and indicator Sales give
        // P001NorthSales; on a duplicate key the first row is kept.
        Map<String, DynamicObject> indicatorMap = Arrays.stream(indicatorDys).collect(Collectors.toMap((dy) -> {
            return dy.getString("perffilenumber") + dy.getString("areaname") + dy.getString("indicator.indctrname");
        }, Function.identity(), (v1, v2) -> {
            return v1;
        }));
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new IndicatorScoreValidator(activityId, indicatorMap));
    }

    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        String baseDataName = args.getBaseDataName();
        DynamicObject[] datas = args.getDatas();
        // Runs only when more than one org row came back; rows are collapsed by name, keeping the
        // first per name, and the result follows map order, not query order.
        if (HRStringUtils.equals(baseDataName, "haos_adminorghr") && datas != null && datas.length > 1) {
            Map<String, DynamicObject> collect = Arrays.stream(datas).collect(Collectors.toMap((data) -> {
                return data.getString("name");
            }, Function.identity(), (v1, v2) -> {
                return v1;
            }));
            args.setDatas(collect.values().toArray(new DynamicObject[0]));
        }

        // The same reduction for persons, keyed by number instead of name.
        if (HRStringUtils.equals(baseDataName, "hrpi_person") && datas != null && datas.length > 1) {
            Map<String, DynamicObject> collect = Arrays.stream(datas).collect(Collectors.toMap((data) -> {
                return data.getString("number");
            }, Function.identity(), (v1, v2) -> {
                return v1;
            }));
            args.setDatas(collect.values().toArray(new DynamicObject[0]));
        }

    }
}
