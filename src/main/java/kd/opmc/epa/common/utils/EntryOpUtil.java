/*
 * Moves the selected rows of an entry grid to the top or the bottom, keeping their relative order,
 * renumbers seq, refreshes the grid and reselects the moved rows at their new places.
 */
package kd.opmc.epa.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 分录行操作：把选中的行移到最前或最后（保持选中行之间的顺序），行号 seq 重排为 1..n
 */
public class EntryOpUtil {

    private EntryOpUtil() {
    }

    public static void moveTop(IFormView view, String entryKey) {
        move(view, entryKey, true);
    }

    public static void moveBottom(IFormView view, String entryKey) {
        move(view, entryKey, false);
    }

    private static void move(IFormView view, String entryKey, boolean top) {
        EntryGrid grid = view.getControl(entryKey);
        int[] selected = grid.getSelectRows();
        // An empty selection only shows a tip; returning here also keeps moved[0] below from
        // reading an empty array.
        if (selected.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EntryOpUtil_0", "opmc-epa-common"));
            return;
        }
        // Sorting makes the picked rows keep grid order whatever order the selection arrived in.
        Arrays.sort(selected);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        List<DynamicObject> picked = new ArrayList<>(selected.length);
        for (int index : selected) {
            picked.add(rows.get(index));
        }
        rows.removeAll(picked);
        // After removal the collection is shorter, so rows.size() is its end; e.g. five rows with
        // 3 and 1 selected end as r1, r3, r0, r2, r4 for top and r0, r2, r4, r1, r3 for bottom.
        rows.addAll(top ? 0 : rows.size(), picked);
        // Renumbers from 1 by position, skipping rows that have no seq property.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
        int[] moved = new int[picked.size()];
        for (int i = 0; i < moved.length; i++) {
            // The moved rows fill the first or last picked.size() positions; in the bottom case
            // above, 5 - 2 + i gives 3 and 4.
            moved[i] = top ? i : rows.size() - moved.length + i;
        }
        // The view is refreshed first so the grid already holds the new order when the selection
        // is applied.
        view.updateView(entryKey);
        grid.selectRows(moved, moved[0]);
    }
}
