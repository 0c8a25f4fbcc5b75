/*
 * Customizes the import of indicator results. At the start page it copies activity, node index and
 * selected ids from the host view's show parameters into ext params as JSON. When validators are
 * set up it parses them back, queries the objects awaiting summary and keys them by file number.
 * It then registers a score validator with that map. After the import operation it writes
 * modification log entries for the objects the operation returns.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

/**
 * <p>指标结果-引入自定义验证及修改日志</p>
 */
public class MpResultImportPlugin extends HRDataBaseList implements HRImportPlugin {

    private static final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = PerfSumResultDomainService.getInstance();

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        // The page id names the host page whose show parameters were filled by the page plugin; a
        // plugin-free view is enough to read them.
        IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        FormShowParameter formShowParameter = viewNoPlugin.getFormShowParameter();
        //从上一页面获取活动
        Long activityId = (Long) formShowParameter.getCustomParam("activity");
        Integer nodeIndex = (Integer) formShowParameter.getCustomParam("nodeindex");
        // 获取勾选的人员
        Object selectIds = formShowParameter.getCustomParam("selectIds");
        // Serializing and reparsing turns selectIds, whatever its JSON form, into a list of Long,
        // for example a JSONArray [5, 7] into List.of(5L, 7L).
        List<Long> selectIdList = JSONObject.parseArray(JSONObject.toJSONString(selectIds), Long.class);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("activity", activityId);
        customParams.put("nodeindex", nodeIndex);
        customParams.put("selectIds", selectIdList);
        // These ext params are the only way the values reach beforeInitValidator, which reads them
        // back by the same keys.
        args.setExtParams(JSONObject.toJSONString(customParams));
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        String extParams = args.getExtParams();
        Map extParamMap = JSONObject.parseObject(extParams,Map.class);
        Long activityId = (Long) extParamMap.get("activity");
        Integer nodeIndex = (Integer) extParamMap.get("nodeindex");
        // 获取勾选的人员
        String selectIds = String.valueOf(extParamMap.get("selectIds"));
        List<Long> objIds = JSONArray.parseArray(selectIds, Long.class);
        // 查询待绩效汇总对象
        DynamicObject[] evaObjArr = PERF_SUM_RESULT_DOMAIN_SERVICE.queryToBePerfSumObj(activityId, nodeIndex, objIds);
        // 形成待绩效汇总对象Map
        Map<String, DynamicObject> evaObjMap = Arrays.stream(evaObjArr).collect(Collectors.toMap(dy -> dy.getString("perffile.number"), Function.identity()));
        // 注册分数校验器
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new MpResultScoreValidator(activityId, evaObjMap));
    }

    @Override
    public void afterCallOperation(AfterCallOperationEventArgs args) {
        // 被改动的单据
        DynamicObject[] evaObjArr = args.getDynamicObjects();
        // With no returned objects, no log is written.
        if (evaObjArr != null && evaObjArr.length > 0) {
            // The array is wrapped in a collection because the log method takes a
            // DynamicObjectCollection; the second argument is passed as null and the generation
            // way is marked as result import.
            DynamicObjectCollection dyColl = new DynamicObjectCollection();
            dyColl.addAll(Arrays.asList(evaObjArr));
            // 记录修改日志
            PERF_SUM_RESULT_DOMAIN_SERVICE.addMpResultModifyLog(dyColl, null, MpSopGenWayEnum.RESULT_IMPORT);
        }
    }


}
