// Stand-in for the HR import/export app's export task: runs the export plugins over a list's rows and records what is written.
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.ActionLog;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class HRExportTask {
    /**
     * Exports the rows: confirmation text, query data, one header per sheet (entity -> column field keys, the first
     * sheet being the rows' entity), then per sheet and row the cells {"key": column, "val": text}; each step goes
     * through every plugin in turn and what the user sees is recorded.
     */
    public static void run(String formId, List<DynamicObject> rows, List<String> pluginClasses,
            Map<String, List<String>> sheets, Map<String, List<String>> flex) {
        run(formId, null, rows, pluginClasses, sheets, flex);
    }

    /** As above, run from the page with that id (the confirmation event names it; what it sets goes to the write events). */
    public static void run(String formId, String pageId, List<DynamicObject> rows, List<String> pluginClasses,
            Map<String, List<String>> sheets, Map<String, List<String>> flex) {
        List<HRExportPlugin> plugins = new ArrayList<>();
        for (String name : pluginClasses) {
            try {
                plugins.add((HRExportPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create export plugin " + name, e);
            }
        }
        BeforeShowConfirmMessageEventArgs confirm = new BeforeShowConfirmMessageEventArgs("共" + rows.size() + "张单据，确定导出吗？",
                pageId);
        plugins.forEach(p -> p.beforeShowConfirmMessage(confirm));
        ActionLog.add(formId, "confirm " + confirm.getTips());

        String mainEntity = sheets.keySet().iterator().next();
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        rows.forEach(row -> byPk.put(row.getPkValue(), row));
        Map<String, Map<Object, DynamicObject>> queryData = new LinkedHashMap<>();
        queryData.put(mainEntity, byPk);
        List<Map<String, Map<Object, DynamicObject>>> queryDataList = new ArrayList<>();
        queryDataList.add(queryData);
        AfterQueryDataEventArgs query = new AfterQueryDataEventArgs(queryDataList);
        plugins.forEach(p -> p.afterQueryData(query));

        for (String sheet : sheets.keySet()) {
            Map<String, List<String>> flexColumn = new LinkedHashMap<>();
            flex.forEach((key, captions) -> flexColumn.put(key, new ArrayList<>(captions)));
            List<ExportHeaderWriterFormat> formats = new ArrayList<>();
            formats.add(new ExportHeaderWriterFormat(flexColumn));
            BeforeCreateHeaderColumnEventArgs header = new BeforeCreateHeaderColumnEventArgs(formats, new LinkedHashMap<>());
            plugins.forEach(p -> p.beforeCreateHeaderColumn(header));
            ActionLog.add(formId, "export header " + sheet + " " + flexColumn);
        }

        for (Map.Entry<String, List<String>> sheet : sheets.entrySet()) {
            List<String> columns = sheet.getValue();
            for (DynamicObject row : rows) {
                Map<Integer, Map<String, Object>> cells = new HashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    Object value = row.get(columns.get(i));
                    Map<String, Object> cell = new HashMap<>();
                    cell.put("key", columns.get(i));
                    cell.put("val", value instanceof DynamicObject ref ? ref.getString("name") : row.getString(columns.get(i)));
                    cells.put(i, cell);
                }
                List<Map<Integer, Map<String, Object>>> tplDataRows = new ArrayList<>();
                tplDataRows.add(cells);
                Map<String, Integer> startIndex = new HashMap<>();
                startIndex.put(sheet.getKey(), 0);
                BeforeWriteDataEventArgs write = new BeforeWriteDataEventArgs(tplDataRows, startIndex, confirm.getExtParams());
                plugins.forEach(p -> p.beforeWriteData(write));
                for (Map<Integer, Map<String, Object>> written : write.getTplDataRows()) {
                    List<Object> values = new ArrayList<>();
                    for (int i = 0; i < columns.size(); i++) {
                        Map<String, Object> cell = written.get(i);
                        values.add(cell == null ? null : cell.get("val"));
                    }
                    ActionLog.add(formId, "export " + sheet.getKey() + " " + values);
                }
            }
        }
    }
}
