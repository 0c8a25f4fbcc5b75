// Stand-in for the HR import/export app's event after the imported rows became data entities ("default" -> the rows).
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterConvertDynamicObjectsEventArgs {
    private final Map<String, DynamicObject[]> dynamicObjects;

    /** Stand-in constructor. */
    public AfterConvertDynamicObjectsEventArgs(Map<String, DynamicObject[]> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Map<String, DynamicObject[]> getDynamicObjects() {
        return dynamicObjects;
    }
}
