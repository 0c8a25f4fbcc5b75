// Stand-in for the HR base app's query-list data provider; the filters it adds are the ones a subclass returns.
package kd.hr.hbp.business.service.query.ksql;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class KsqlListDataProvider extends ListDataProvider {
    public KsqlListDataProvider(IFormView view, KsqlConfig config, String queryType, boolean useUnion, boolean flag) {
    }

    /** The provider's own filters: none. */
    public List<QFilter> getQFilters() {
        return new ArrayList<>();
    }
}
