// Stand-in for the HR import/export app's import log: the messages written per sheet and row.
package kd.hr.impt.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLog {
    private final Map<String, Map<Integer, ImportRowErrorLog>> rowErrors = new LinkedHashMap<>();

    /** Adds the message to the row's log (rows start..end of the sheet, logged under start). */
    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowErrors.computeIfAbsent(sheetName, s -> new LinkedHashMap<>())
                .computeIfAbsent(startIndex, i -> new ImportRowErrorLog()).getMessages().add(message);
    }

    /** Sheet -> start row -> its log; only sheets with logs. */
    public Map<String, Map<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }
}
