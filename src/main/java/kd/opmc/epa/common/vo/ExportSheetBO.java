/*
 * Describes one sheet of an export file: its name, its rows as column-key-to-value maps, and its
 * column heads, all held immutably.
 */
package kd.opmc.epa.common.vo;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * 导出文件的一个页签：名称、数据行与列头
 */
public class ExportSheetBO {

    // 页签名称
    private final String sheetName;

    // 数据行（列标识 -> 值）
    private final List<Map<String, Object>> dataList;

    // 列头
    private final List<HRExportHeadObject> headList;

    /**
     * The lists are kept by reference, so rows added to dataList after construction still appear
     * in the sheet.
     */
    public ExportSheetBO(String sheetName, List<Map<String, Object>> dataList, List<HRExportHeadObject> headList) {
        this.sheetName = sheetName;
        this.dataList = dataList;
        this.headList = headList;
    }

    public String getSheetName() {
        return sheetName;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public List<HRExportHeadObject> getHeadList() {
        return headList;
    }
}
