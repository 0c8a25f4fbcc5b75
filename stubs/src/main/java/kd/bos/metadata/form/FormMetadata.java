// Stand-in for the host platform's form metadata: its name.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata {
    private final LocaleString name;

    /** Stand-in constructor: the form's name. */
    public FormMetadata(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
