// Stand-in for the host platform's style of a control's metadata.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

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

    /** The parts that were set. */
    @Override
    public String toString() {
        Map<String, Object> set = new LinkedHashMap<>();
        if (padding != null) {
            set.put("padding", padding);
        }
        if (margin != null) {
            set.put("margin", margin);
        }
        if (border != null) {
            set.put("border", border);
        }
        return set.toString();
    }
}
