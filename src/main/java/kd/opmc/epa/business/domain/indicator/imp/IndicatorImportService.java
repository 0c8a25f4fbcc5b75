/*
 * Imports indicators from an .xls workbook into the areas of an indicator group, with one sheet
 * per area named after the area's custom name. genTemplate writes a template from each area's
 * configured fields. templateValidate reopens the uploaded file, checks each matching sheet's
 * header against the same field list and counts its data rows. submitNewTask then runs runTask at
 * once. runTask checks each row for required, numeric and duplicate-name rules, saves accepted
 * rows, and writes progress, result and report links to the epa app cache before the hies_taskinfo
 * row is recorded. Header text, field order and data-row detection are shared helpers, so
 * template, validation and import read columns the same way.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * 指标引入：按指标分组各区域的字段配置生成模板、校验数据文件、执行引入任务。
 * 数据文件每个工作表对应一个区域（表名为区域的自定义名称），首行为列名（必填列前加“*”），其后每行一个指标。
 */
public final class IndicatorImportService {

    /**
     * Resource project passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String PROJECT = "opmc-epa-business";

    /**
     * Field holding the indicator name, used for the duplicate check within each area.
     */
    private static final String NAME_FIELD = "indctrname";

    /**
     * 指标分配的指标页面 -> 其指标实体（评估对象的指标与指标分组的指标同存于区域指标实体）
     */
    private static final Map<String, String> ASSIGN_ENTITIES = Map.of("epa_genareaind_assign", "epa_genareaindicator",
            "epa_addsubareaind_assign", "epa_addsubareaind", "epa_attachareaind_assign", "epa_attachareaind");

    private IndicatorImportService() {
    }

    /**
     * 引入模板：每个区域一个工作表，列为区域配置的字段，小数列按精度显示；返回模板地址
     */
    public static Result genTemplate(List<Map<String, Object>> areas) {
        // An empty area list fails at once, so no workbook without sheets is ever saved.
        if (areas.isEmpty()) {
            return Result.fail(ResManager.loadKDString("当前指标分组没有常规指标区域，无法生成引入模板。", "IndicatorImportService_0", PROJECT));
        }
        // try-with-resources closes the workbook after saving or on an IOException.
        try (Workbook workbook = new HSSFWorkbook()) {
            for (Map<String, Object> area : areas) {
                DynamicObject conf = loadConf("epa_normalconf", area.get("confid"));
                // POI's createSheet rejects duplicate or invalid names with an
                // IllegalArgumentException, which this catch does not handle.
                Sheet sheet = workbook.createSheet(conf.getString("areacustname"));
                Row header = sheet.createRow(0);
                List<DynamicObject> fields = fields(conf);
                // numaccuracy must be an Integer in the map; a null value makes the comparison
                // below throw.
                Integer numAccuracy = (Integer) area.get("numaccuracy");
                CellStyle decimalStyle = workbook.createCellStyle();
                // Precision 2 gives the format "0.00"; precision 0 or less gives "0".
                decimalStyle.setDataFormat(workbook.createDataFormat().getFormat(numAccuracy > 0 ? "0." + "0".repeat(numAccuracy) : "0"));
                for (int i = 0; i < fields.size(); i++) {
                    // Header text comes from headerText, the same function templateValidate
                    // compares against, so a required field appears as "*" plus its name.
                    header.createCell(i).setCellValue(headerText(fields.get(i)));
                    if (FieldTypeEnum.Decimal.getValue().equals(fields.get(i).getString("proptype"))) {
                        // Only decimal-typed columns get the precision style, and they share one
                        // style object per sheet.
                        sheet.setDefaultColumnStyle(i, decimalStyle);
                    }
                }
            }
            return Result.success(ImportFileUtil.saveWorkbook(ResManager.loadKDString("指标引入模板.xls", "IndicatorImportService_1", PROJECT), workbook));
        } catch (IOException e) {
            return Result.fail(e.getMessage());
        }
    }

    /**
     * 校验数据文件与模板一致：区域同名的工作表，其列名须与区域字段一致，且至少有一行数据
     */
    public static Result templateValidate(String serverPath, List<Map<String, Object>> areas) {
        // A blank path fails before any file is read.
        if (StringUtils.isEmpty(serverPath)) {
            return Result.fail(ResManager.loadKDString("请上传数据文件后操作。", "IndicatorImportService_2", PROJECT));
        }
        Map<String, String> sheetEntityMap = new LinkedHashMap<>();
        Map<String, Integer> sheetRowCountMap = new LinkedHashMap<>();
        // Ends up holding the indicatorgroupid of the last area processed, which is returned as
        // tplpkid.
        Object groupId = null;
        Workbook workbook = open(serverPath);
        if (workbook == null) {
            return Result.fail(ResManager.loadKDString("数据文件不是有效的Excel（.xls）文件。", "IndicatorImportService_4", PROJECT));
        }
        for (Map<String, Object> area : areas) {
            // Each area must carry pageCustomParams as a map, or the cast throws.
            groupId = ((Map<?, ?>) area.get("pageCustomParams")).get("indicatorgroupid");
            DynamicObject conf = loadConf("epa_normalconf", area.get("confid"));
            String sheetName = conf.getString("areacustname");
            Sheet sheet = workbook.getSheet(sheetName);
            // Areas without a sheet of that name are skipped; only the empty-map check below fails
            // a file that matches none.
            if (sheet == null) {
                continue;
            }
            List<String> expected = fields(conf).stream().map(IndicatorImportService::headerText).toList();
            List<String> actual = new ArrayList<>();
            Row header = sheet.getRow(0);
            // Reads every cell up to the header's last cell, so an extra column, a missing column
            // or a different order makes the lists unequal.
            for (int i = 0; header != null && i < header.getLastCellNum(); i++) {
                actual.add(cellText(header, i));
            }
            // The comparison is ordered and exact after trimming, because cellText trims each
            // cell.
            if (!expected.equals(actual)) {
                close(workbook);
                return Result.fail(ResManager.loadKDString("工作表“{0}”的列与引入模板不一致，请下载最新的引入模板。", "IndicatorImportService_3", PROJECT, sheetName));
            }
            sheetEntityMap.put(sheetName, (String) area.get("entityName"));
            // dataRows excludes the header row and rows whose cells are all blank.
            sheetRowCountMap.put(sheetName, dataRows(sheet).size());
        }
        close(workbook);
        if (sheetEntityMap.isEmpty()) {
            return Result.fail(ResManager.loadKDString("数据文件中没有与指标分组区域同名的工作表，请使用下载的引入模板。", "IndicatorImportService_5", PROJECT));
        }
        // A matched sheet with no data rows still counts as matched, so total can be zero here.
        int total = sheetRowCountMap.values().stream().mapToInt(Integer::intValue).sum();
        if (total == 0) {
            return Result.fail(ResManager.loadKDString("数据文件中没有需要引入的数据。", "IndicatorImportService_6", PROJECT));
        }
        Map<String, Object> data = new HashMap<>(8);
        data.put("sheetEntityMap", SerializationUtils.toJsonString(sheetEntityMap));
        data.put("sheetRowCountMap", SerializationUtils.toJsonString(sheetRowCountMap));
        // Only sheets with at least one data row are listed, comma-joined in area order because of
        // LinkedHashMap; runTask splits this list to choose which sheets to read.
        data.put("effectSheetNames", String.join(",", sheetRowCountMap.entrySet().stream().filter(e -> e.getValue() > 0).map(Map.Entry::getKey).toList()));
        data.put("totalrow", total);
        data.put("tplpkid", String.valueOf(groupId));
        data.put("optype", "new");
        data.put("optypeText", ResManager.loadKDString("新增", "IndicatorImportService_7", PROJECT));
        return Result.success(data);
    }

    /**
     * 区域配置的自定义名称（areacustname），按配置实体（confEntity）与配置id（confid）读取后放入参数
     */
    public static void genAreaCusName(Map<String, Object> area) {
        // Unlike the template and validation paths, the config entity here comes from the area map
        // instead of being fixed to epa_normalconf.
        area.put("areacustname", loadConf((String) area.get("confEntity"), area.get("confid")).getString("areacustname"));
    }

    /**
     * 提交引入任务：记录任务（hies_taskinfo），随即执行，进度、结果与结果报告地址写入应用缓存；返回任务id
     */
    public static Result submitNewTask(Map<String, Object> params) {
        Object evalObjId = params.get("actevalObjid");
        // With an evaluation object id, only that object is checked; otherwise the whole indicator
        // group is checked through the application service.
        if (evalObjId != null ? isInProcess(evalObjId)
                : IndicatorGroupApplicationService.getInstance().isProcessOrDistrActevalObj(params.get("indicatorgroupid"))) {
            return Result.fail(evalObjId != null
                    ? ResManager.loadKDString("该人员已经开启制定流程/统一派发，不可导入指标。", "IndicatorImportService_22", PROJECT)
                    : ResManager.loadKDString("该指标分组对应人员已经开启制定流程/统一派发，不可导入指标。", "IndicatorImportService_8", PROJECT));
        }
        // The id is generated first because runTask keys its cache entries by it.
        String taskId = String.valueOf(DB.genGlobalLongId());
        // The import runs synchronously before the task row is saved, so the row records the final
        // status and counts.
        Map<String, Object> result = runTask(taskId, params);
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hies_taskinfo");
        DynamicObject task = taskHelper.generateEmptyDynamicObject();
        task.set("id", Long.valueOf(taskId));
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("oprtype", params.get("oprtype"));
        task.set("entitytype", params.get("entityType"));
        task.set("filename", params.get("fileName"));
        // sysTerminator is true only when the workbook could not be opened, so a run with failed
        // rows is still recorded as finished.
        task.set("status", Boolean.TRUE.equals(result.get("sysTerminator")) ? "failed" : "finished");
        task.set("totalcount", result.get("totalBillCount"));
        // This is the count of saved rows as a string, which is "0" when serial mode saved
        // nothing.
        task.set("successcount", result.get("successedBillCount"));
        taskHelper.saveOne(task);
        return Result.success(taskId);
    }

    /**
     * 评估对象是否已开启制定流程或已统一派发：其考核环节与环节状态是一个考核节点状态
     */
    private static boolean isInProcess(Object evalObjId) {
        DynamicObject evalObj = new HRBaseServiceHelper("epa_actevalobj").loadSingle(evalObjId);
        // The object is in process when its assessnode and nodestatus map to an
        // AssessNodeStatusEnum value; a missing object is not in process.
        return evalObj != null && AssessNodeStatusEnum.getEnumByIdAndStatus(evalObj.getLong("assessnode"), evalObj.getString("nodestatus")) != null;
    }

    /**
     * 执行引入：逐行校验（必填、数字、指标名称在区域中不重复）；串行模式全部通过才写入，并发模式写入通过的行
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> runTask(String taskId, Map<String, Object> params) {
        IHRAppCache cache = HRAppCache.get("epa");
        Map<String, Map<String, Object>> areaConfigMap = (Map<String, Map<String, Object>>) params.get("areaConfigMap");
        // Any value other than "concurrent", including null, means serial mode, where nothing is
        // saved unless every row passes.
        boolean serial = !"concurrent".equalsIgnoreCase((String) params.get("serialModel"));
        // The decimal scale defaults to 2 when numaccuracy is absent; a non-numeric value throws
        // NumberFormatException.
        int scale = params.get("numaccuracy") == null ? 2 : Integer.parseInt(String.valueOf(params.get("numaccuracy")));
        List<String[]> report = new ArrayList<>();
        List<DynamicObject> passed = new ArrayList<>();
        int total = 0;
        boolean sysTerminator = false;
        String fileUrl = (String) params.get("fileUrl");
        Workbook workbook = open(fileUrl);
        if (workbook == null) {
            // An unreadable file marks the run as system-terminated: nothing is read or saved and
            // no report links are produced.
            sysTerminator = true;
        } else {
            // Only sheets listed by templateValidate are read, so sheets that had no data rows at
            // that time are ignored.
            for (String sheetName : String.valueOf(params.get("effectSheetNames")).split(",")) {
                Map<String, Object> area = areaConfigMap.get(sheetName);
                Sheet sheet = workbook.getSheet(sheetName);
                // A listed sheet with no area config, or missing from this file, is skipped
                // without a report line.
                if (area == null || sheet == null) {
                    continue;
                }
                List<DynamicObject> fields = fields(loadConf((String) area.get("confEntity"), area.get("confid")));
                String entityName = (String) area.get("entityName");
                // Names of assign pages are mapped to the indicator entity they store into; other
                // entity names are used as given.
                HRBaseServiceHelper indicatorHelper = new HRBaseServiceHelper(ASSIGN_ENTITIES.getOrDefault(entityName, entityName));
                long instanceId = ((Number) area.get("areainstance")).longValue();
                // The indicators already stored for the area instance seed both the name set and
                // the sequence counter.
                DynamicObject[] existing = indicatorHelper.query(new QFilter[]{new QFilter("instanceid", "=", instanceId)});
                Set<String> names = new HashSet<>();
                Arrays.stream(existing).forEach(i -> names.add(i.getString(NAME_FIELD)));
                // The sequence continues after the stored count: with 5 stored indicators, the
                // first accepted row gets entryseq 6.
                int seq = existing.length;
                for (Row row : dataRows(sheet)) {
                    // Counts every data row, passed or failed; serial mode compares this total
                    // with passed.size().
                    total++;
                    DynamicObject indicator = indicatorHelper.generateEmptyDynamicObject();
                    indicator.set("instanceid", instanceId);
                    List<String> errors = new ArrayList<>();
                    for (int i = 0; i < fields.size(); i++) {
                        // Columns are matched by position, so cell i feeds field i of the config;
                        // value() adds any problem to errors and yields null.
                        indicator.set(fields.get(i).getString("number"), value(fields.get(i), cellText(row, i), scale, errors));
                    }
                    String name = indicator.getString(NAME_FIELD);
                    // names.add also registers the name, so a later row with the same name fails
                    // too. A row that fails other checks still reserves its name, and blank names
                    // are never checked.
                    if (StringUtils.isNotBlank(name) && !names.add(name)) {
                        errors.add(ResManager.loadKDString("指标“{0}”在该区域中已存在", "IndicatorImportService_9", PROJECT, name));
                    }
                    if (errors.isEmpty()) {
                        // Only accepted rows take a sequence number, so the numbers stay
                        // contiguous.
                        indicator.set("entryseq", ++seq);
                        passed.add(indicator);
                    }
                    // Each report line holds the sheet, the 1-based row number, the result text
                    // and the errors joined by "；"; the error text is empty exactly when the row
                    // passed.
                    report.add(new String[]{sheetName, String.valueOf(row.getRowNum() + 1), errors.isEmpty()
                            ? ResManager.loadKDString("成功", "IndicatorImportService_10", PROJECT)
                            : ResManager.loadKDString("失败", "IndicatorImportService_11", PROJECT), String.join("；", errors)});
                }
            }
            close(workbook);
        }
        // Example: 10 rows with 9 passing saves nothing in serial mode and saves the 9 in
        // concurrent mode.
        boolean store = !sysTerminator && (!serial || passed.size() == total);
        if (store) {
            for (DynamicObject indicator : passed) {
                // Each indicator is saved through a helper for its own entity type, one save per
                // row.
                new HRBaseServiceHelper(indicator.getDataEntityType().getName()).saveOne(indicator);
            }
        }
        String count = String.valueOf(total);
        Map<String, Object> processing = new HashMap<>(8);
        processing.put("progress", 100);
        processing.put("timeRemaining", 0);
        processing.put("validateTimeRemaining", 0);
        processing.put("totalBillCount", count);
        // Reports every row as finished when saving happened and "0" otherwise, while
        // successedValidateBillCount below always reports the passing rows.
        processing.put("finishedBillCount", store ? count : "0");
        processing.put("finishedValidateBillCount", count);
        Map<String, Object> result = new HashMap<>(16);
        result.put("totalBillCount", count);
        result.put("finishedBillCount", store ? count : "0");
        result.put("successedBillCount", String.valueOf(store ? passed.size() : 0));
        result.put("finishedValidateBillCount", count);
        result.put("successedValidateBillCount", String.valueOf(passed.size()));
        result.put("userStartTime", String.valueOf(params.get("userStartTime")));
        result.put("userEndTime", String.valueOf(System.currentTimeMillis()));
        result.put("userHasTerminator", Boolean.FALSE);
        result.put("sysTerminator", sysTerminator);
        Map<String, String> urls = new HashMap<>(4);
        if (!sysTerminator) {
            // Two reports are built, all rows and failed rows only; saveReport returns null for a
            // link it could not save.
            urls.put("errorFileForAllData", saveReport(report, false));
            urls.put("errorFileForErrorData", saveReport(report, true));
        }
        // Everything is stored under the task's IMPORT cache paths, and status is written as
        // finished even for a system-terminated run.
        cache.put(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "processing"), processing);
        cache.put(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "urls"), urls);
        cache.put(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "status"), "finished");
        cache.put(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "result"), result);
        return result;
    }

    /**
     * 单元格文字按字段类型转换，不合规时记下错误并返回null
     */
    private static Object value(DynamicObject field, String text, int scale, List<String> errors) {
        String fieldName = field.getString("name");
        // Text is already trimmed by cellText; empty text yields null and is an error only for a
        // required field.
        if (text.isEmpty()) {
            if (field.getBoolean("ismustinput")) {
                errors.add(ResManager.loadKDString("“{0}”不能为空", "IndicatorImportService_12", PROJECT, fieldName));
            }
            return null;
        }
        String propType = field.getString("proptype");
        boolean isInteger = FieldTypeEnum.Integer.getValue().equals(propType);
        if (!isInteger && !FieldTypeEnum.Decimal.getValue().equals(propType)) {
            // Fields other than integer and decimal keep the cell text unchanged.
            return text;
        }
        try {
            // The text is the cell's displayed value from DataFormatter, so a numeric cell is
            // parsed as its format shows it.
            BigDecimal number = new BigDecimal(text);
            if (isInteger) {
                // intValueExact rejects a nonzero fraction and values outside the int range: "12"
                // and "12.0" give 12, while "12.5" or "3000000000" is an error.
                return number.intValueExact();
            }
            // Decimals are rounded half-up to the scale: with scale 2, "1.005" becomes 1.01.
            return number.setScale(scale, RoundingMode.HALF_UP);
        } catch (ArithmeticException | NumberFormatException e) {
            errors.add(isInteger
                    ? ResManager.loadKDString("“{0}”应为整数", "IndicatorImportService_13", PROJECT, fieldName)
                    : ResManager.loadKDString("“{0}”应为数字", "IndicatorImportService_14", PROJECT, fieldName));
            return null;
        }
    }

    /**
     * 结果报告：工作表、行号、结果、错误信息；onlyError 时只含失败的行。返回报告地址
     */
    private static String saveReport(List<String[]> report, boolean onlyError) {
        try (Workbook workbook = new HSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("引入结果", "IndicatorImportService_15", PROJECT));
            String[] header = {ResManager.loadKDString("工作表", "IndicatorImportService_16", PROJECT),
                    ResManager.loadKDString("行号", "IndicatorImportService_17", PROJECT),
                    ResManager.loadKDString("结果", "IndicatorImportService_18", PROJECT),
                    ResManager.loadKDString("错误信息", "IndicatorImportService_19", PROJECT)};
            writeRow(sheet, header);
            for (String[] line : report) {
                // A failed row is one whose error text is not empty.
                if (!onlyError || !line[3].isEmpty()) {
                    writeRow(sheet, line);
                }
            }
            return ImportFileUtil.saveWorkbook(onlyError
                    ? ResManager.loadKDString("引入失败数据.xls", "IndicatorImportService_20", PROJECT)
                    : ResManager.loadKDString("引入全部数据.xls", "IndicatorImportService_21", PROJECT), workbook);
        } catch (IOException e) {
            // An IOException gives a null link instead of failing the whole run.
            return null;
        }
    }

    private static void writeRow(Sheet sheet, String[] values) {
        // Appends below the rows already written; rows here are always created from 0 without
        // gaps, so the physical row count is the next index.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }

    /**
     * 读入数据文件，不是有效的Excel文件时为null
     */
    private static Workbook open(String url) {
        try {
            // The whole file is read into memory before parsing; an IOException or any runtime
            // error, including a file that is not Excel, gives null.
            return WorkbookFactory.create(new ByteArrayInputStream(Files.readAllBytes(ImportFileUtil.toPath(url))));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void close(Workbook workbook) {
        try {
            workbook.close();
        } catch (IOException e) {
            // 读入的文件在内存中，关闭失败不影响结果
        }
    }

    private static DynamicObject loadConf(String confEntity, Object confId) {
        // Callers pass either the fixed epa_normalconf entity or a confEntity taken from
        // parameters.
        return new HRBaseServiceHelper(confEntity).loadSingle(confId);
    }

    /**
     * 区域配置的字段（配置分录的 areafield），按分录顺序
     */
    private static List<DynamicObject> fields(DynamicObject conf) {
        List<DynamicObject> fields = new ArrayList<>();
        conf.getDynamicObjectCollection("entryentity").forEach(row -> {
            // Entries without areafield are dropped, so column positions follow only the entries
            // that have a field.
            if (row.getDynamicObject("areafield") != null) {
                fields.add(row.getDynamicObject("areafield"));
            }
        });
        return fields;
    }

    private static String headerText(DynamicObject field) {
        // A required field's header is its name with a leading "*", the form the template writes
        // and validation expects.
        return (field.getBoolean("ismustinput") ? "*" : "") + field.getString("name");
    }

    /**
     * 首行之后有内容的行
     */
    private static List<Row> dataRows(Sheet sheet) {
        List<Row> rows = new ArrayList<>();
        // Starts at index 1 to skip the header; getLastRowNum is inclusive, and missing rows come
        // back as null.
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            for (int i = 0; i < row.getLastCellNum(); i++) {
                // A row counts once any cell up to getLastCellNum has non-blank text; rows whose
                // cells are all blank are left out.
                if (!cellText(row, i).isEmpty()) {
                    rows.add(row);
                    break;
                }
            }
        }
        return rows;
    }

    private static String cellText(Row row, int column) {
        // A missing cell formats as an empty string, and trimming makes whitespace-only cells read
        // as empty.
        return new DataFormatter().formatCellValue(row.getCell(column)).trim();
    }
}
