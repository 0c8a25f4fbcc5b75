// Stand-in for the HR import/export app's export task: runs the export plugins over a list's rows and records what is written.
package kd.hr.hies.business.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.ActionLog;
import kd.hr.expt.common.SheetStyle;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class HRExportTask {
    public static void run(String formId, List<DynamicObject> rows, List<String> pluginClasses,
            Map<String, List<String>> sheets, Map<String, List<String>> flex) {
        run(formId, null, rows, pluginClasses, sheets, flex);
    }

    /**
     * Exports the rows, run from the page with that id: confirmation text (with the caption of the first sheet's
     * entity; what a plugin sets there goes to the write events), the rows' order (beforeQueryPrimaryKeys), query
     * data, one header per sheet (entity -> column field keys, the first sheet being the rows' entity), then per sheet
     * and row the cells {"key": column, "val": text, "col": index, "style": a cell style of the task's workbook}; each
     * step goes through every plugin in turn and what the user sees is recorded.
     */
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
        String mainEntity = sheets.keySet().iterator().next();
        BeforeShowConfirmMessageEventArgs confirm = new BeforeShowConfirmMessageEventArgs("共" + rows.size() + "张单据，确定导出吗？",
                pageId, EntityMetadataCache.getDataEntityType(mainEntity).getDisplayName().getLocaleValue());
        plugins.forEach(p -> p.beforeShowConfirmMessage(confirm));
        // The stub only records the confirmation text in the action log and carries on. It never
        // shows the text to the user or waits for an answer, whereas the real export shows it as a
        // confirmation before exporting.
        ActionLog.add(formId, "confirm " + confirm.getTips());

        BeforeQueryPrimaryKeysEventArgs keys = new BeforeQueryPrimaryKeysEventArgs();
        plugins.forEach(p -> p.beforeQueryPrimaryKeys(keys));
        List<DynamicObject> ordered = new ArrayList<>(rows);
        if (keys.getOrderby() != null && !keys.getOrderby().isBlank()) {
            ordered.sort(order(keys.getOrderby()));
        }

        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        ordered.forEach(row -> byPk.put(row.getPkValue(), row));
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

        // Unlike the real export task, which produces an export file, this stub writes no cells
        // into the workbook and saves no file. The workbook only supplies the shared cell style
        // and the sheet style, and the cell values reach only the action log.
        Workbook workbook = new HSSFWorkbook();
        CellStyle cellStyle = workbook.createCellStyle();
        SheetStyle sheetStyle = new SheetStyle(workbook);
        for (Map.Entry<String, List<String>> sheet : sheets.entrySet()) {
            List<String> columns = sheet.getValue();
            for (DynamicObject row : ordered) {
                Map<Integer, Map<String, Object>> cells = new HashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    Object value = row.get(columns.get(i));
                    Map<String, Object> cell = new HashMap<>();
                    cell.put("key", columns.get(i));
                    cell.put("val", value instanceof DynamicObject ref ? ref.getString("name") : row.getString(columns.get(i)));
                    cell.put("col", i);
                    cell.put("style", cellStyle);
                    cells.put(i, cell);
                }
                List<Map<Integer, Map<String, Object>>> tplDataRows = new ArrayList<>();
                tplDataRows.add(cells);
                Map<String, Integer> startIndex = new HashMap<>();
                startIndex.put(sheet.getKey(), 0);
                BeforeWriteDataEventArgs write = new BeforeWriteDataEventArgs(tplDataRows, startIndex, confirm.getExtParams(), sheetStyle);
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

    /** Rows ordered by "field [asc|desc], ..." (numbers by value, other values by text, empty first). */
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> by = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by);
        }
        return order;
    }

    private static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ref ? ref.getPkValue() : a;
        b = b instanceof DynamicObject ref ? ref.getPkValue() : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number x && b instanceof Number y) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
