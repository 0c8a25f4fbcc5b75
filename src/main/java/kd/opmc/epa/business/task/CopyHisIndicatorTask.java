/*
 * For each selected evaluation object, finds the same performance file's evaluation object in the
 * chosen historical activity and asks the formulation indicator service to copy its indicators
 * across. The service returns the areas it could not copy. Objects with no such areas count as
 * successes, and every other outcome adds a message line. Totals and messages are returned as
 * custom data.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.targetformulate.service.FormulateIndicatorDomainService;
import kd.opmc.epa.business.domain.targetformulate.service.TargetFormulateDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 复制历史指标：所选待制定的评估对象，复制其绩效档案在历史考核活动中的考核表指标（按区域）。
 * 参数（Base64）evalObjectIds、copyActId 历史活动、fromActId 当前活动。
 * 结果 {total, success, halfsuccess 部分区域未复制, fail, msgList 每个未全部复制的对象一行}。
 */
public class CopyHisIndicatorTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The ids go through FormulateTaskResult.ids, so the decoded value may be an array or a
        // collection.
        List<Long> ids = FormulateTaskResult.ids(SerializationUtils.deSerializeFromBase64((String) params.get("evalObjectIds")));
        Long copyActId = (Long) SerializationUtils.deSerializeFromBase64((String) params.get("copyActId"));
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        int success = 0;
        int halfSuccess = 0;
        List<String> msgList = new ArrayList<>();
        // Objects that no longer load are absent from this map, so they are neither counted as
        // successes nor given a message, and they end up in fail.
        for (DynamicObject evalObj : TargetFormulateDomainService.getInstance().queryEvalObjById(ids).values()) {
            // Message prefix made of the file name, the bill number and a colon.
            String person = evalObj.getString("perffile.name") + " " + evalObj.getString("perffile.billno") + "：";
            DynamicObject[] hisObjs = evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", copyActId),
                    new QFilter("perffile", "=", DynamicObjectRefUtils.toId(evalObj.get("perffile")))});
            // The status is checked after the history query, so an object that is no longer
            // waiting still costs one query; it gets a message and counts as failed.
            if (!TargetFormulateDomainService.JOINED.equals(evalObj.getString("assessstaus"))) {
                msgList.add(person + ResManager.loadKDString("制定对象当前活动状态已不在“待制定”，不能复制指标。", "CopyHisIndicatorTask_0", "opmc-epa-business"));
                continue;
            }
            // No history for the file counts as a failure.
            if (hisObjs.length == 0) {
                msgList.add(person + ResManager.loadKDString("所选历史活动中没有该人员的考核表。", "CopyHisIndicatorTask_1", "opmc-epa-business"));
                continue;
            }
            // When the file has several historical matches, indicators are copied only from the
            // first.
            List<DynamicObject> missing = FormulateIndicatorDomainService.getInstance().copyIndicators(hisObjs[0], evalObj);
            if (missing.isEmpty()) {
                success++;
                continue;
            }
            List<String> areaNames = new ArrayList<>();
            for (DynamicObject area : missing) {
                // An area with no matching register record appears as an empty name in the
                // message.
                DynamicObject areaReg = new HRBaseServiceHelper("epa_areareg").queryOne(DynamicObjectRefUtils.toId(area.get("areareg")));
                areaNames.add(areaReg == null ? "" : areaReg.getString("name"));
            }
            // Counts as a half success only when some areas were copied, that is, fewer missing
            // areas than the historical sheet's area entries; for example, 1 of 3 missing is a
            // half success and 3 of 3 is a failure, and both cases add a message.
            if (missing.size() < hisObjs[0].getDynamicObjectCollection("areaentry").size()) {
                halfSuccess++;
            }
            msgList.add(person + ResManager.loadKDString("考核表没有“{0}”，该区域的指标未复制。", "CopyHisIndicatorTask_2",
                    "opmc-epa-business", String.join("、", areaNames)));
        }
        Map<String, Object> data = new HashMap<>(8);
        data.put("total", ids.size());
        data.put("success", success);
        data.put("halfsuccess", halfSuccess);
        // Covers every object not counted above: wrong status, no history, all areas missing, or
        // not loaded.
        data.put("fail", ids.size() - success - halfSuccess);
        data.put("msgList", msgList);
        feedbackCustomdata(data);
    }
}
