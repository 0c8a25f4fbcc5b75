// Stand-in for the host platform's entry column metadata.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
    public void setHyperlink(boolean hyperlink) {
        props.put("hyperlink", hyperlink);
    }

    /** The statuses in which the column shows (e.g. "init,new,edit,view,submit,audit"; "" none). */
    public void setVisible(String visible) {
        props.put("visible", visible);
    }
}
