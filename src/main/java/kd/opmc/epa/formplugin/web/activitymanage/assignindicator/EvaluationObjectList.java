/*
 * Handles the evaluation-object list: after a successful "startup" operation it passes the
 * selected rows' primary keys to the application service so each object's assessment-table info is
 * initialized.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator;

import java.util.Arrays;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

public class EvaluationObjectList extends HRDataBaseList {
    private static final ActivityEvaluationObjectApplicationService service = 
            ActivityEvaluationObjectApplicationService.getInstance();

    public void hyperLinkClick(ListHyperLinkClickEvent evt) {
        evt.getKey();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Every operation other than "startup" gets only the base handling.
        if (!HRStringUtils.equals(args.getOperateKey(), "startup")) {
            return;
        }

        ListSelectedRowCollection rows = getSelectedRows();
        // Each key is turned into a Long through its string form, e.g. the key 123 becomes "123"
        // and then 123L. This needs keys whose text is a whole number.
        Object[] keys = rows.getPrimaryKeyValues();
        // 启动之后，初始化所选考核对象的考核表信息
        service.initEvalObjAssessTableInfo(Arrays.stream(keys).map(key -> Long.parseLong(key.toString()))
                .toArray(Long[]::new));
    }
}
