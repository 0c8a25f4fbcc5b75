// Stand-in for the host platform's listener after rows were picked in a base data picker (F7).
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
