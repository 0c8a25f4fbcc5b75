/*
 * Collects the outcome of a batch over evaluation objects. A caller creates it with the request
 * size, calls succeed or fail once per object, and then reads toData for the custom data. fail
 * records each failure twice, as a message line and as a row for the Excel export. toData picks
 * one of three shapes by comparing the failure count with the total.
 */
package kd.opmc.epa.business.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * 统一派发、启动制定流程的结果（任务的 customdata）：issuccess "0" 全部成功；"1" 部分成功，data 为
 * {item1: "共{0}条数据，{1}成功{2}条，失败{3}条", item2: 每个失败对象一行原因}；"2" 全部失败，downloadurl 为失败明细的
 * Excel，opKey 为操作。
 */
class FormulateTaskResult {

    /**
     * The request size, used to tell a partial failure from a total failure; it must equal the
     * number of objects reported, or toData picks a different shape.
     */
    private final int total;

    private final String opKey;

    private final String opName;

    private final List<String> failLines = new ArrayList<>();

    private final List<Map<String, Object>> failRows = new ArrayList<>();

    /**
     * Shown only in the partial shape; the all-success and all-failed shapes do not use it.
     */
    private int succeeded;

    FormulateTaskResult(int total, String opKey, String opName) {
        this.total = total;
        this.opKey = opKey;
        this.opName = opName;
    }

    /**
     * 评估对象id：参数可为数组或集合
     */
    static List<Long> ids(Object param) {
        // An array is wrapped as a list so both input shapes go through one loop; each value is
        // parsed from its text, so numbers and numeric strings both work.
        Collection<?> values = param instanceof Object[] array ? Arrays.asList(array) : (Collection<?>) param;
        List<Long> ids = new ArrayList<>(values.size());
        for (Object value : values) {
            ids.add(Long.parseLong(String.valueOf(value)));
        }
        return ids;
    }

    void succeed() {
        succeeded++;
    }

    void fail(DynamicObject evalObj, String reason) {
        String name = evalObj.getString("perffile.name");
        String billNo = evalObj.getString("perffile.billno");
        // Line format is name, a space, bill number, a colon, then the reason.
        failLines.add(name + " " + billNo + "：" + reason);
        // LinkedHashMap keeps the column order name, billno, reason.
        Map<String, Object> row = new LinkedHashMap<>(4);
        row.put("name", name);
        row.put("billno", billNo);
        row.put("reason", reason);
        failRows.add(row);
    }

    Map<String, Object> toData() {
        Map<String, Object> data = new HashMap<>(8);
        if (failLines.isEmpty()) {
            data.put("issuccess", "0");
        } else if (failLines.size() < total) {
            Map<String, Object> message = new HashMap<>(4);
            message.put("item1", ResManager.loadKDString("共{0}条数据，{1}成功{2}条，失败{3}条", "FormulateTaskResult_0",
                    "opmc-epa-business", total, opName, succeeded, failLines.size()));
            message.put("item2", String.join("\n", failLines));
            data.put("issuccess", "1");
            data.put("data", message);
        } else {
            data.put("issuccess", "2");
            data.put("opKey", opKey);
            // The URL is null when writing the Excel throws IOException.
            data.put("downloadurl", failFileUrl());
        }
        return data;
    }

    /**
     * 失败明细的Excel
     */
    private String failFileUrl() {
        // The header keys match the keys of each failure row, so each column picks up its value.
        List<HRExportHeadObject> heads = new ArrayList<>(3);
        heads.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "FormulateTaskResult_1", "opmc-epa-business")));
        heads.add(new HRExportHeadObject("billno", ResManager.loadKDString("档案编号", "FormulateTaskResult_2", "opmc-epa-business")));
        heads.add(new HRExportHeadObject("reason", ResManager.loadKDString("失败原因", "FormulateTaskResult_3", "opmc-epa-business")));
        try {
            return HRExportDataHelper.getExportExcelUrl(ResManager.loadKDString("{0}失败明细", "FormulateTaskResult_4",
                    "opmc-epa-business", opName), failRows, heads);
        } catch (IOException e) {
            return null;
        }
    }
}
