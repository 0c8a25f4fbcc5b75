// Stand-in for the HR base app's history-model result data.
package kd.hr.hbp.business.domain.model.newhismodel;

public class VersionChangeRespData {
}
