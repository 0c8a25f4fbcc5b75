// Stand-in for the host platform's common filter column of a list's filter panel.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    private boolean multi;
    private String defaultValue;

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
