// Stand-in for the host platform's card entry: an entry grid shown as cards, with per-card visibility.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        log("setChildVisible", visible + " row " + row + " " + String.join(",", keys));
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        log("setChildEnable", enable + " row " + row + " " + String.join(",", keys));
    }

    /** Selects the card and raises its row click (at once, unless a row click of this grid is being handled). */
    public void selectCard(int row) {
        selectRows(row);
        raiseRowClick(row);
    }
}
