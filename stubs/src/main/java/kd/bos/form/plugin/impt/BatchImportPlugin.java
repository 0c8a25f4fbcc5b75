// Stand-in for the host platform's base of batch import plugins: import type, key fields, override fields.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.field.ComboItem;

public class BatchImportPlugin {
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        return this;
    }

    public String getDefaultImportType() {
        return null;
    }

    public String getDefaultKeyFields() {
        return null;
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }
}
