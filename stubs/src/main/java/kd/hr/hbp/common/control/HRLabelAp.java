// Stand-in for the HR base app's label metadata with a builder: the built label's control carries the text and style set on the builder.
package kd.hr.hbp.common.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp extends LabelAp {
    private final Map<String, Object> style = new LinkedHashMap<>();

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.putAll(style);
        return control;
    }

    public static class Builder {
        private final HRLabelAp ap = new HRLabelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        private Builder put(String name, Object value) {
            ap.style.put(name, value);
            return this;
        }

        public Builder setName(String v) {
            return put("name", v);
        }

        public Builder setWidth(LocaleString v) {
            return put("width", v.getLocaleValue());
        }

        public Builder setForeColor(String v) {
            return put("foreColor", v);
        }

        public Builder setTextAlign(String v) {
            return put("textAlign", v);
        }

        public Builder setGrow(int v) {
            return put("grow", v);
        }

        public Builder setShrink(int v) {
            return put("shrink", v);
        }

        public Builder setAutoTextWrap(boolean v) {
            return put("autoTextWrap", v);
        }

        public LabelAp build() {
            return ap;
        }
    }
}
