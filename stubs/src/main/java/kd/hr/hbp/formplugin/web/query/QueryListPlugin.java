// Stand-in for the HR base app's query-list plugin base.
package kd.hr.hbp.formplugin.web.query;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;

public class QueryListPlugin extends AbstractListPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** A subclass's own query configuration; none by default. */
    protected KsqlConfig setCustomKSqlConfig() {
        return null;
    }
}
