// Stand-in for the host platform's form metadata cache: answers from the forms file.
package kd.bos.form;

import kd.bos.mvc.FormRegistry;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormRegistry.FormDef def = FormRegistry.get(formId);
        if (def == null) {
            throw new IllegalArgumentException("form not in forms.json: " + formId);
        }
        return new FormConfig(def.caption);
    }
}
