// Stand-in for the HR import/export app's one imported row: {"<entity>": row values} and where it is in the sheet.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;

    /** Stand-in constructor. */
    public ImportBillData(JSONObject data, String sheetName, int startIndex, int endIndex) {
        this.data = data;
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
