// Stand-in for the HR base app's query-list data provider: the list's own provider, with its filters.
package kd.hr.hbp.business.service.query.ksql;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;

public class KsqlListDataProvider extends ListDataProvider {
    public KsqlListDataProvider(IFormView view, KsqlConfig config, String queryType, boolean useUnion, boolean flag) {
    }
}
