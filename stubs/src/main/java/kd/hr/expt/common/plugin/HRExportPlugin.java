// Stand-in for the HR import/export app's export plugin interface: the export task calls these events in turn.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    default void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
    }

    default void afterQueryData(AfterQueryDataEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
