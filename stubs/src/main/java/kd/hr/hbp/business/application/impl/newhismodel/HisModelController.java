// Stand-in for the HR base app's history-model controller: a version change saves the given rows to the store.
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;

public class HisModelController {
    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo param) {
        new HRBaseServiceHelper(param.getEntityNumber()).save(param.getHisDyns());
        return new HisResponse<>(EnumResponseCode.SUCCESS.getCode(), null);
    }
}
