// Stand-in for the host platform's style of a control's metadata.
package kd.bos.metadata.form;

public class Style {
    private Padding padding;

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
}
