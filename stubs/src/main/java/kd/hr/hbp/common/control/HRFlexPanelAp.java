// Stand-in for the HR base app's flex panel metadata with a builder: the built panel's control carries the style set on the builder.
package kd.hr.hbp.common.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp extends FlexPanelAp {
    private final Map<String, Object> style = new LinkedHashMap<>();

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.putAll(style);
        return control;
    }

    public static class Builder {
        private final HRFlexPanelAp ap = new HRFlexPanelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        private Builder put(String name, Object value) {
            ap.style.put(name, value);
            return this;
        }

        public Builder setDirection(String v) {
            return put("direction", v);
        }

        public Builder setAlignItems(String v) {
            return put("alignItems", v);
        }

        public Builder setJustifyContent(String v) {
            return put("justifyContent", v);
        }

        public Builder setWrap(boolean v) {
            return put("wrap", v);
        }

        public Builder setGrow(int v) {
            return put("grow", v);
        }

        public Builder setShrink(int v) {
            return put("shrink", v);
        }

        public Builder setOverflow(String v) {
            return put("overflow", v);
        }

        public Builder setHeight(String v) {
            return put("height", v);
        }

        public Builder setPaddingTop(String v) {
            return put("paddingTop", v);
        }

        public Builder setPaddingRight(String v) {
            return put("paddingRight", v);
        }

        public Builder setPaddingLeft(String v) {
            return put("paddingLeft", v);
        }

        public Builder setMarginBottom(String v) {
            return put("marginBottom", v);
        }

        public Builder setBackColor(String v) {
            return put("backColor", v);
        }

        public Builder setFontSize(int v) {
            return put("fontSize", v);
        }

        public Builder setForeColor(String v) {
            return put("foreColor", v);
        }

        public Builder setWidth(String v) {
            return put("width", v);
        }

        public Builder setRadius(String v) {
            return put("radius", v);
        }

        public Builder setShadow(boolean v) {
            return put("shadow", v);
        }

        public Builder setClickable(boolean v) {
            return put("clickable", v);
        }

        public Builder setMarginLeft(String v) {
            return put("marginLeft", v);
        }

        public Builder setMarginTop(String v) {
            return put("marginTop", v);
        }

        public Builder setMarginRight(String v) {
            return put("marginRight", v);
        }

        public Builder setPaddingBottom(String v) {
            return put("paddingBottom", v);
        }

        public FlexPanelAp build() {
            return ap;
        }
    }
}
