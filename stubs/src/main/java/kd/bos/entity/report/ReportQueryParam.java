// Stand-in for the host platform's query parameter of a report: the custom params its plugins set.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private final Map<String, Object> customParam = new HashMap<>();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
