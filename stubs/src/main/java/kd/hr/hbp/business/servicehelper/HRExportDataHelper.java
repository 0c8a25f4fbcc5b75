// Stand-in for the HR base app's Excel export: what the sheet holds is recorded, the file is named by a URL.
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.mvc.ActionLog;

public class HRExportDataHelper {
    /**
     * Records "export: <fileName> [captions]" and one "export: <fileName> [values]" per row (values by the heads' keys),
     * and returns the file's URL "tempfile/<fileName>.xlsx".
     */
    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> rows, List<HRExportHeadObject> heads)
            throws IOException {
        List<String> captions = new ArrayList<>();
        heads.forEach(head -> captions.add(head.getName()));
        ActionLog.add("export", fileName + " " + captions);
        for (Map<String, Object> row : rows) {
            List<Object> values = new ArrayList<>();
            heads.forEach(head -> values.add(row.get(head.getKey())));
            ActionLog.add("export", fileName + " " + values);
        }
        return "tempfile/" + fileName + ".xlsx";
    }
}
