// Stand-in for the host platform's tab page: its caption text is recorded.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    public void setText(LocaleString text) {
        log("setText", text);
    }
}
