/*
 * Runs a sort pop-up over a parent view, with a sort field combo and a sort order field. When the
 * form is created, it rebuilds the sort field's items from the metadata of epa_evaloverall_sort,
 * then appends score and grade options when the opener asks for them. After a successful reset,
 * cancel or confirm, it invokes the matching sort_* operation on the parent and sends the parent's
 * view actions to the client. The page cache keeps the last confirmed field and order: confirm
 * writes them and cancel reads them.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class EvaluateOverallSortEdit extends HRDataBaseEdit {


    /**
     * Operation keys invoked on the parent view, not on this form.
     */
    private static final String SORT_RESET = "sort_reset";
    private static final String SORT_CANCEL = "sort_cancel";
    private static final String SORT_CONFIRM = "sort_confirm";
    private static final String CANCEL = "cancel";
    private static final String CONFIRM = "confirm";
    private static final String RESET = "reset";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each flag must be exactly "1" to add its option; any other value, or none, leaves the
        // option out.
        String isShowOse = (String) this.getView().getFormShowParameter().getCustomParam("isshowose");//是否显示“按评分”排序项
        String isShowOle = (String) this.getView().getFormShowParameter().getCustomParam("isshowole");//是否显示“按等级”排序项

        // The number is only an initial capacity; the list grows as items are added.
        List<ComboItem> comboItems = new ArrayList<>(10);

        // The list starts from the items defined in metadata, in their defined order, so the two
        // extra options always come after them.
        ComboProp sortFieldProp = (ComboProp) MetadataServiceHelper.getDataEntityType("epa_evaloverall_sort").findProperty("sortfield");
        List<ValueMapItem> comboPropItems = sortFieldProp.getComboItems();
        for (ValueMapItem comboPropItem : comboPropItems) {
            addCombo(comboItems, comboPropItem.getName(), comboPropItem.getValue());
        }

        if (HRStringUtils.equals(isShowOse, "1")) {
            // The score option is appended with value 40; the grade option below uses value 50.
            addCombo(comboItems, new LocaleString(ResManager.loadKDString("按评分", "EvaluateOverallSortEdit_0", "opmc-epa-formplugin", new Object[0])), "40");
        }

        if (HRStringUtils.equals(isShowOle, "1")) {
            addCombo(comboItems, new LocaleString(ResManager.loadKDString("按等级", "EvaluateOverallSortEdit_1", "opmc-epa-formplugin", new Object[0])), "50");
        }
        ComboEdit sortField = this.getControl("sortfield");
        // The built list replaces the items of this form's sortfield control.
        sortField.setComboItems(comboItems);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Read before the switch so that confirm can cache the values chosen in the form.
        String sortField = (String) this.getModel().getValue("sortfield");
        String sortOrder = (String) this.getModel().getValue("sortorder");

        switch (operateKey) {
            case RESET:
                // Reset clears both fields but leaves the page cache alone, so a later cancel puts
                // the last confirmed sort back.
                this.getModel().setValue("sortfield", "");
                this.getModel().setValue("sortorder", "");
                this.getView().getParentView().invokeOperation(SORT_RESET);
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case CANCEL:
                // Each value is restored only when one was cached. Before any confirm the cache is
                // empty, so cancel keeps whatever the fields hold at that moment.
                sortField = this.getPageCache().get("sortfield");
                if (!HRStringUtils.isEmpty(sortField)) {
                    this.getModel().setValue("sortfield", sortField);
                }
                sortOrder = this.getPageCache().get("sortorder");
                if (!HRStringUtils.isEmpty(sortOrder)) {
                    this.getModel().setValue("sortorder", sortOrder);
                }
                this.getView().getParentView().invokeOperation(SORT_CANCEL);
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case CONFIRM:
                // The parent's sort_confirm runs before the cache is written with the values read
                // above.
                this.getView().getParentView().invokeOperation(SORT_CONFIRM);
                this.getView().sendFormAction(this.getView().getParentView());
                this.getPageCache().put("sortfield", sortField);
                this.getPageCache().put("sortorder", sortOrder);
                break;
            default:
                ;
        }

    }

    /**
     * Wraps a caption and a value into a ComboItem and appends it, keeping insertion order.
     */
    private void addCombo(List<ComboItem> comboItems, LocaleString name, String value) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(name);
        comboItem.setValue(value);
        comboItems.add(comboItem);
    }

}
