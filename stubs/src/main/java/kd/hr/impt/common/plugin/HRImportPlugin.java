// Stand-in for the HR import/export app's import plugin interface.
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {
    default void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
    }
}
