// Stand-in for the host platform's style of a control's metadata.
package kd.bos.metadata.form;

public class Style {
    private Padding padding;
    private Margin margin;
    private Border border;

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setBorder(Border border) {
        this.border = border;
    }
}
