// Stand-in for the HR import/export app's event after the import's start page loaded: the page that runs the import.
package kd.hr.impt.common.plugin;

public class AfterLoadStartPageEventArgs {
    private final String pageId;
    private String extParams;

    /** Stand-in constructor. */
    public AfterLoadStartPageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
