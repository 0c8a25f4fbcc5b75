// Stand-in for the host platform's base of batch import plugins: import type, key fields, override fields.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormRegistry;

public class BatchImportPlugin {
    private ImportContext context;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.context = ctx;
        return this;
    }

    public String getDefaultImportType() {
        return null;
    }

    public String getDefaultKeyFields() {
        return null;
    }

    /** The fields of the imported entity (as the forms file gives its form's fields) that an import may override. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        FormRegistry.FormDef def = FormRegistry.get(context.getView().getEntityId());
        if (def != null) {
            for (String key : def.fields.keySet()) {
                ComboItem item = new ComboItem();
                item.setValue(key);
                items.add(item);
            }
        }
        return items;
    }
}
