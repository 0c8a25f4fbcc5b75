/*
 * Lets the user pick rows from one of two lookup lists and shows the chosen rows as text on the
 * form. Two buttons each open a modal, multi-select lookup list for a different bill form. Each
 * list carries a close-callback action ID. When the list closes, closedCallBack turns every
 * returned row into one localized line and writes the joined lines to the label that matches that
 * action ID. The AFTER_* constants link click and closedCallBack, so they must match in both
 * places.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @带F7表单的基本填报功能
 */
public class EvalAdjF7Test extends HRDataBaseEdit {

    private static final String LEVEL_F7 = "levelf7";

    private static final String LEVEL2_F7 = "level2f7";

    /**
     * Action ID given to the first lookup's CloseCallBack. closedCallBack matches it to write the
     * result into labelap.
     */
    private static final String AFTER_LEVEL_F7 = "after_levelf7";

    /**
     * Action ID for the second lookup. closedCallBack matches it to write the result into
     * labelap1.
     */
    private static final String AFTER_LEVEL2_F7   = "after_level2f7";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys are registered for item clicks and for plain clicks. The click override below
        // dispatches on the control key only.
        addItemClickListeners(new String[] { "buttonap","buttonap1" });
        addClickListeners(new String[] { "buttonap","buttonap1" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The event source is cast to Control to read its key. Any key other than the two cases
        // falls through with no action.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "buttonap": {
                // 绩效等级
                ListShowParameter listShowParameter1 = openF7("hbss_perflevelhr", "bos_listf7");
                // This action ID sends the eventual selection to labelap in closedCallBack.
                // showForm returns at once, and the selection arrives later in the callback, not
                // here.
                listShowParameter1.setCloseCallBack(new CloseCallBack(this, AFTER_LEVEL_F7));
                listShowParameter1.setCaption(ResManager.loadKDString("绩效等级","EvalAdjF7Test_0","opmc-epa-formplugin" ,new Object[0]));
                this.getView().showForm(listShowParameter1);
                break;
            }
            case "buttonap1": {
                // Same flow as the first button, but it lists hbss_rulegradehr and targets
                // labelap1 through AFTER_LEVEL2_F7.
                ListShowParameter listShowParameter2 = openF7("hbss_rulegradehr", "bos_listf7");
                listShowParameter2.setCloseCallBack(new CloseCallBack(this, AFTER_LEVEL2_F7));
                listShowParameter2.setCaption(ResManager.loadKDString("标尺等级","EvalAdjF7Test_1","opmc-epa-formplugin" ,new Object[0]));
                this.getView().showForm(listShowParameter2);
                break;
            }
        }



    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        Object returnData = closedCallBackEvent.getReturnData();
        // F7关闭时未选择数据
        if (returnData == null) {
            return;
        }
        // Because openF7 enables multi-select, the return data is treated as a list of row maps.
        // Each map must hold id and billId as Long, name, billName and billNumber as String, and a
        // non-null seq, since seq is unboxed to int.
        List<Map<String, Object>> returnDataMap = (List)returnData;
        List<String> returnMsg = new ArrayList<>(10);
        for (int i = 0; i < returnDataMap.size(); i++) {
            Map<String, Object> data = returnDataMap.get(i);
            Long id = (Long)data.get("id");
            String name = (String)data.get("name");
            int seq = (int)data.get("seq");
            Long billId = (Long)data.get("billId");
            String billNumber = (String)data.get("billNumber");
            String billName = (String)data.get("billName");
            // Arguments fill {0} to {5} in order, so billName goes to {4} (name) and billNumber to
            // {5} (code). For example, id 7, name "A", seq 1, billId 3, billName "P", billNumber
            // "N01" give one line with those values in those slots.
            String msg = ResManager.loadKDString("分录ID：{0}, 名称：{1}, 排序：{2}；方案ID：{3}, 名称：{4}, 编码：{5}",
                    "EvalAdjF7Test_2","opmc-epa-formplugin", new Object[]{ id,name,seq,billId,billName,billNumber}
            );
            returnMsg.add(msg);
        }
        // Each selected row becomes one line. An empty selection list yields an empty string,
        // which still overwrites the label.
        String res = String.join("\n", returnMsg);


        // The action ID picks the target label. Any other action ID leaves both labels untouched.
        switch (actionId) {
            case AFTER_LEVEL_F7: {
                Label label = this.getControl("labelap");
                label.setText(res);

                break;
            }
            case AFTER_LEVEL2_F7: {
                Label label = this.getControl("labelap1");
                label.setText(res);

                break;
            }
        }

    }

    /**
     * Builds the lookup parameters. billFormId is the entity whose rows are listed and f7FormId is
     * the list form that shows them. The list opens modal at 960x580 with its title hidden.
     */
    private ListShowParameter openF7(String billFormId,String f7FormId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(f7FormId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // Lookup mode plus multi-select makes the list hand back the chosen rows as a list, which
        // closedCallBack relies on.
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(false);
        return showParameter;
    }
}
