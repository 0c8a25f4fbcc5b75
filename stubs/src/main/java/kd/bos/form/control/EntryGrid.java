// Stand-in for the host platform's entry grid: selected rows, row click and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private boolean clicking;
    private Integer pendingClick;
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
        log("selectRows", Arrays.toString(rows));
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    /** Stand-in member: the listeners a hyperlink click in a cell reaches. */
    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    /**
     * Stand-in member: the grid raises a row click to its row click listeners; one raised while a row click of
     * this grid is being handled waits until that handler returns (the last one wins), as the client sends it
     * back after the current request.
     */
    public void raiseRowClick(int row) {
        if (clicking) {
            pendingClick = row;
            return;
        }
        clicking = true;
        try {
            for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
                l.entryRowClick(new RowClickEvent(this, row));
            }
        } finally {
            clicking = false;
        }
        if (pendingClick != null) {
            int next = pendingClick;
            pendingClick = null;
            raiseRowClick(next);
        }
    }

    /** Clicking a row from code is the same as a user's row click. */
    public void entryRowClick(int row) {
        ((FormView) view).rowClick(key, row);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
    }

    public void addPackageDataListener(PackageDataListener listener) {
    }

    public EntryData getEntryData() {
        return new EntryData(key, getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        DynamicObjectCollection rows = getModel().getEntryEntity(key);
        if (rows.getDynamicObjectType() != null) {
            for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
                edits.add(((FormView) view).control(p.getName(), FieldEdit.class));
            }
        }
        return edits;
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public void setCollapse(boolean collapse) {
        log("setCollapse", collapse);
    }

    public void setSplitPage(boolean splitPage) {
    }

    public void setRowBackcolor(String color, int[] rows) {
        log("setRowBackcolor", color + " " + Arrays.toString(rows));
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        log("setColumnProperty", fieldKey + " " + property + "=" + value);
    }

    public void setCellStyle(List<CellStyle> styles) {
        log("setCellStyle", styles);
    }

    public void setRowLock(boolean lock, int[] rows) {
        log("setRowLock", lock + " " + Arrays.toString(rows));
    }
}
