package kd.opmc.epa.common.utils.export;

import java.io.IOException;
import java.util.List;

import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.opmc.epa.common.vo.ExportSheetBO;

/**
 * 多页签的 Excel 导出
 */
public class EPAExportDataHelper {

    private EPAExportDataHelper() {
    }

    /**
     * 逐个页签导出（文件名加页签名），返回文件地址
     */
    public static String getExportExcelUrl(String fileName, List<ExportSheetBO> sheets) throws IOException {
        for (ExportSheetBO sheet : sheets) {
            HRExportDataHelper.getExportExcelUrl(fileName + " " + sheet.getSheetName(), sheet.getDataList(), sheet.getHeadList());
        }
        return "tempfile/" + fileName + ".xlsx";
    }
}
