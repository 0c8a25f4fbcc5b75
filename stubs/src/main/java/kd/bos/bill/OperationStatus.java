// Stand-in for the host platform's status a form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
