// Stand-in for the host platform's card entry: an entry grid shown as cards, with per-card visibility.
package kd.bos.form.cardentry;

import java.util.ArrayList;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        log("setChildVisible", visible + " row " + row + " " + String.join(",", keys));
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        log("setChildEnable", enable + " row " + row + " " + String.join(",", keys));
    }

    /** Selects the card and raises its row click: the row click listeners are told at once. */
    public void selectCard(int row) {
        selectRows(row);
        new ArrayList<>(getRowClickListeners()).forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }
}
