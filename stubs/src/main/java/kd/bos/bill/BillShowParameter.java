// Stand-in for the host platform's show parameter of a bill form: adds the primary key to load.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill status; when none was set, the one matching the form's status. */
    public BillOperationStatus getBillStatus() {
        return billStatus != null ? billStatus : BillOperationStatus.valueOf(getStatus().name());
    }

    /** Stand-in member: whether a bill status was set (a pk with bill status ADDNEW set opens a copy). */
    public boolean hasBillStatus() {
        return billStatus != null;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
