/*
 * Filter panel for batch evaluation, opened from a parent view that it reads from and drives. On
 * new data it presets the status field from the parent's page cache. On bind it narrows the org,
 * position and person lookups to id lists passed in by the caller. After each successful operation
 * it hides the no-data label. Reset then restores defaults, cancel and save are forwarded to the
 * parent as filter_cancel and filter_confirm, and nodata shows the label. Failed or result-less
 * operations change nothing here.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description  ：批量评价 筛选表单插件
 */
public class ActEvalObjBatchFilter extends HRDataBaseEdit {

    private static final String ADMINORG = "adminorg";
    private static final String POSITION = "position";
    private static final String PERSON = "person";
    private static final String EVALSTATUS = "evalstatus";
    private static final String PERSONID = "personId";
    private static final String NODATALABELAP = "nodatalabelap";
    private static final String RESET = "reset";
    private static final String CANCEL = "cancel";
    private static final String FILTER_CANCEL = "filter_cancel";
    private static final String FILTER_CONFIRM = "filter_confirm";
    private static final String NODATA = "nodata";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The flag comes from the parent's page cache, so this form must be opened with a parent
        // view. Only the exact string "true" clears the status filter.
        String isShowAll = this.getView().getParentView().getPageCache().get("isShowAll");
        if(HRStringUtils.equals(isShowAll,"true")){
            this.getModel().setValue(EVALSTATUS,null);
        }else{
            // Comma-separated multi-value default for the status field; reset restores the same
            // value.
            this.getModel().setValue(EVALSTATUS,"20,30");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Each lookup is restricted only when its parameter is non-empty. Without the parameter
        // that lookup lists all records. The parameter is cast to a list of ids for an "id in"
        // filter.
        if(!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("orgId"))) {
            List<Long> orgIds = (List)formShowParameter.getCustomParam("orgId");
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(ADMINORG);
            basedataEdit.setQFilter(new QFilter("id","in",orgIds));
        }
        if(!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("positionId"))) {
            List<Long> positionIds = (List)formShowParameter.getCustomParam("positionId");
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(POSITION);
            basedataEdit.setQFilter(new QFilter("id","in",positionIds));
        }
        // Uses the personId key, unlike the orgId and positionId keys above.
        if(!HRObjectUtils.isEmpty(formShowParameter.getCustomParam(PERSONID))) {
            List<Long> personIds = (List)formShowParameter.getCustomParam(PERSONID);
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(PERSON);
            basedataEdit.setQFilter(new QFilter("id","in",personIds));
        }
        // The no-data label starts hidden and is shown only by the nodata operation.
        this.getView().setVisible(Boolean.FALSE,new String[]{NODATALABELAP});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Stops on a missing or failed result, so the label, the fields and the parent are left as
        // they were.
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        // Hidden first on every successful operation, so the label stays visible only right after
        // nodata.
        this.getView().setVisible(Boolean.FALSE,new String[]{NODATALABELAP});
        FormOperate operate = (FormOperate)args.getSource();
        // Reset clears the three lookups and puts back the default status, matching a new form
        // without the show-all flag.
        if(RESET.equals(operate.getOperateKey())){
            this.getModel().setValue(ADMINORG,null);
            this.getModel().setValue(POSITION,null);
            this.getModel().setValue(PERSON,null);
            this.getModel().setValue(EVALSTATUS,"20,30");
            this.getView().setVisible(Boolean.FALSE,new String[]{NODATALABELAP});
        }
        if(CANCEL.equals(operate.getOperateKey())){
            // Cancel here becomes the parent's filter_cancel. The send call is needed for the
            // parent's resulting actions to reach its client.
            this.getView().getParentView().invokeOperation(FILTER_CANCEL);
            this.getView().sendFormAction(this.getView().getParentView());
        }
        // Save does not only persist here; it triggers filter_confirm on the parent, which applies
        // the filter.
        if(HRStringUtils.equals("save", operate.getOperateKey())){
            this.getView().getParentView().invokeOperation(FILTER_CONFIRM);
            this.getView().sendFormAction(this.getView().getParentView());
        }
        if(HRStringUtils.equals(NODATA, operate.getOperateKey())){
            this.getView().setVisible(Boolean.TRUE,new String[]{NODATALABELAP});
        }
    }
}
