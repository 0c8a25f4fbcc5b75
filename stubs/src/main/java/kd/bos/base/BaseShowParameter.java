// Stand-in for the host platform's show parameter of a base data form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends BillShowParameter {
    public FormShowParameter getShowParameter() {
        return this;
    }
}
