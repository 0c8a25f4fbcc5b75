// Stand-in for the host platform's entry grid metadata: its columns and grid options.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ContainerAp<EntryGrid> {
    public void setShowSeq(boolean showSeq) {
        props.put("showSeq", showSeq);
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        props.put("selchexkbox", showSelChexkbox);
    }

    public void setMulti(boolean multi) {
        props.put("multi", multi);
    }

    public void setAutoRowHeight(boolean autoRowHeight) {
        props.put("autoRowHeight", autoRowHeight);
    }

    public void setOrderAndFilter(int orderAndFilter) {
        props.put("orderAndFilter", orderAndFilter);
    }

    public void setToolbarLocation(String toolbarLocation) {
        props.put("toolbarLocation", toolbarLocation);
    }

    public void setSplitPage(boolean splitPage) {
        props.put("splitPage", splitPage);
    }

    public void setPageType(String pageType) {
        props.put("pageType", pageType);
    }

    public void setPageRow(int pageRow) {
        props.put("pageRow", pageRow);
    }

    /** The grid's map: its columns are its items. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("columns", getItems().stream().map(ControlAp::createControl).toList());
        return control;
    }
}
