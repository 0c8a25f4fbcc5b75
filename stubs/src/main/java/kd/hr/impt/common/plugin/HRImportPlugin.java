// Stand-in for the HR import/export app's import plugin interface: the import task calls these events in turn.
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {
    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
    }

    default void afterCallOperation(AfterCallOperationEventArgs args) {
    }
}
