// Stand-in for the HR import/export app's event after the imported rows were saved.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterCallOperationEventArgs {
    private final DynamicObject[] dynamicObjects;

    /** Stand-in constructor: the saved rows. */
    public AfterCallOperationEventArgs(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }
}
