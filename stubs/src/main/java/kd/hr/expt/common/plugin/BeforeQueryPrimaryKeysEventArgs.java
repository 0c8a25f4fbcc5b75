// Stand-in for the HR import/export app's event before the export reads which rows to write: a plugin may set their order.
package kd.hr.expt.common.plugin;

public class BeforeQueryPrimaryKeysEventArgs {
    private String orderby;

    public String getOrderby() {
        return orderby;
    }

    /** The order of the rows: comma separated (dotted) fields, each optionally "asc"/"desc". */
    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }
}
