// Stand-in for the HR base app's query-list (KSQL) configuration; the stand-in list needs no settings.
package kd.hr.hbp.business.service.query.ksql;

public class KsqlConfig {
}
