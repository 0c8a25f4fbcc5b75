// Stand-in for the HR import/export app's event before the export's confirmation text is shown: the text, the page that
// runs the export, and the parameters a plugin hands on to the later events.
package kd.hr.expt.common.plugin;

public class BeforeShowConfirmMessageEventArgs {
    private String tips;
    private final String pageId;
    private String extParams;
    private final String entityNameDesc;

    /** Stand-in constructor: the text, the page that runs the export, the caption of the exported entity. */
    public BeforeShowConfirmMessageEventArgs(String tips, String pageId, String entityNameDesc) {
        this.tips = tips;
        this.pageId = pageId;
        this.entityNameDesc = entityNameDesc;
    }

    public String getEntityNameDesc() {
        return entityNameDesc;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getPageId() {
        return pageId;
    }

    /** Stand-in member: what a plugin set for the later events. */
    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
