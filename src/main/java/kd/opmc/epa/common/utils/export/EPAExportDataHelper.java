/*
 * Builds one .xls workbook from a list of sheet descriptions, writing a header row of column names
 * and one text row per data map, then stores the bytes as a temporary file and returns its URL.
 */
package kd.opmc.epa.common.utils.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.opmc.epa.common.vo.ExportSheetBO;

/**
 * 多页签的 Excel 导出
 */
public class EPAExportDataHelper {

    /**
     * Timeout passed to the temporary file cache when the file is saved.
     */
    private static final int FILE_TIMEOUT = 7200;

    private EPAExportDataHelper() {
    }

    /**
     * 导出为一个文件（每个页签一个工作表：列头行与数据行），存入临时文件，返回其地址
     */
    public static String getExportExcelUrl(String fileName, List<ExportSheetBO> sheets) throws IOException {
        // HSSFWorkbook writes the binary .xls format that the saved name's suffix declares; both
        // resources close whether the method returns or throws.
        try (Workbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (ExportSheetBO exportSheet : sheets) {
                // Sheet names go to POI unchanged, and POI rejects a name already used in the
                // workbook.
                Sheet sheet = workbook.createSheet(exportSheet.getSheetName());
                List<HRExportHeadObject> heads = exportSheet.getHeadList();
                Row header = sheet.createRow(0);
                for (int i = 0; i < heads.size(); i++) {
                    header.createCell(i).setCellValue(heads.get(i).getName());
                }
                for (Map<String, Object> data : exportSheet.getDataList()) {
                    // The header sits at row 0, so the first data row lands at 1 and each later
                    // one directly below the last.
                    Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                    for (int i = 0; i < heads.size(); i++) {
                        // Cells are read by each head's key in head order; map keys without a head
                        // are not written.
                        Object value = data.get(heads.get(i).getKey());
                        // Null or missing values become empty cells and all others are written as
                        // text, e.g. the number 85.5 becomes "85.5".
                        row.createCell(i).setCellValue(value == null ? "" : String.valueOf(value));
                    }
                }
            }
            workbook.write(out);
            // The bytes are taken only after workbook.write completes; the saved name is fileName
            // plus ".xls".
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xls",
                    new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
        }
    }
}
