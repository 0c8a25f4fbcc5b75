// Stand-in for the host platform's label metadata.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {
}
