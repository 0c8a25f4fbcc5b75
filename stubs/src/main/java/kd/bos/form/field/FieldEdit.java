// Stand-in for the host platform's field editor control.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(key);
    }

    public LocaleString getDisplayName() {
        return getProperty().getDisplayName();
    }

    /**
     * Only logged in this stub; the platform marks the field required on the page.
     */
    public void setMustInput(boolean mustInput) {
        log("setMustInput", mustInput);
    }

    public void setCaption(LocaleString caption) {
        log("setCaption", caption);
    }
}
