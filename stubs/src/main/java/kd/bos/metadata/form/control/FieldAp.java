// Stand-in for the host platform's field control metadata: the field it shows and how.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
    private Field<?> field;
    private boolean fireUpdEvt;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        props.put("noDisplayScaleZero", noDisplayScaleZero);
    }

    public void setCtlTips(Tips ctlTips) {
        props.put("ctlTips", ctlTips);
    }

    public void setFullLine(boolean fullLine) {
        props.put("fullLine", fullLine);
    }

    public void setFieldStyle(int fieldStyle) {
        props.put("fieldStyle", fieldStyle);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("fireUpdEvt", fireUpdEvt);
        if (field != null) {
            control.put("field", field.createProps());
        }
        return control;
    }
}
