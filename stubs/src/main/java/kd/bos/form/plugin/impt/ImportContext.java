// Stand-in for the host platform's context of a batch import; the import page is in its private field "view".
package kd.bos.form.plugin.impt;

import kd.bos.form.IFormView;

public class ImportContext {
    private final IFormView view;

    public ImportContext(IFormView view) {
        this.view = view;
    }

    /** Stand-in member (not public, as the host gives no getter): the import page. */
    IFormView getView() {
        return view;
    }
}
