// Stand-in for the host platform's label metadata.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {
    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        props.put("autoTextWrap", autoTextWrap);
    }

    public void setFontWeight(String fontWeight) {
        props.put("fontWeight", fontWeight);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setBackColor(String backColor) {
        props.put("backColor", backColor);
    }
}
