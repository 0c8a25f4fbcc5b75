// Stand-in for the host platform's change state of a data entity: keeps the flags that are set.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private final Set<Integer> bizChanged = new HashSet<>();

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }
}
