// Stand-in for the HR import/export app's event before the export's confirmation text is shown.
package kd.hr.expt.common.plugin;

public class BeforeShowConfirmMessageEventArgs {
    private String tips;

    /** Stand-in constructor. */
    public BeforeShowConfirmMessageEventArgs(String tips) {
        this.tips = tips;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }
}
