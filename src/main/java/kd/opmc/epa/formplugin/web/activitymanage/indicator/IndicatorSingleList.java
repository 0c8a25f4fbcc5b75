/*
 * Intercepts a hyperlink click in the list and opens the clicked row's record in the
 * "epa_indicator_single" form in a new main tab. It cancels the default link handling so only this
 * form opens.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 指标列表插件，点击超链接打开单人指标页面
 *
 */
public class IndicatorSingleList extends HRDataBaseList {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key is cast to Long, so the list must be keyed by long ids.
        Object primaryKeyValue = list.getFocusRowPkId();
        showSingPerson((Long) primaryKeyValue);
        args.setCancel(true);
    }

    private void showSingPerson(Long id) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(id);
        baseShowParameter.setFormId("epa_indicator_single");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The new tab opens inside the "singlepersonap" container.
        baseShowParameter.getOpenStyle().setTargetKey("singlepersonap");
        this.getView().showForm(baseShowParameter);
    }

}
