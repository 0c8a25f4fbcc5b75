/*
 * Extension point that lets an implementation adjust a pair of node and checkbox mappings.
 */
package kd.opmc.epa.formplugin.web.perfworkflow.extpoint;

import java.util.Map;

public interface ChangeNodeMapService {

    void changeNodeMap(Map<Long, String> checkboxNodeMap, Map<String, Long> nodeCheckboxMap);
}
