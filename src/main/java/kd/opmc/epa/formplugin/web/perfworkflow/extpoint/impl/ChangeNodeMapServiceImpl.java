/*
 * Default implementation of the node-map extension point whose method has an empty body, so both
 * maps passed in come back unchanged.
 */
package kd.opmc.epa.formplugin.web.perfworkflow.extpoint.impl;

import java.util.Map;

import kd.opmc.epa.formplugin.web.perfworkflow.extpoint.ChangeNodeMapService;

public class ChangeNodeMapServiceImpl implements ChangeNodeMapService {

    @Override
    public void changeNodeMap(
            Map<Long, String> checkboxNodeMap,
            Map<String, Long> nodeCheckboxMap) {

    }
}
