// Stand-in for the host platform's event that asks whether a list sums its columns.
package kd.bos.list.events;

import java.util.EventObject;

public class EnableCustomSumEvent extends EventObject {
    private boolean enableCustomSum;

    public EnableCustomSumEvent(Object source) {
        super(source);
    }

    public void setEnableCustomSum(boolean enableCustomSum) {
        this.enableCustomSum = enableCustomSum;
    }
}
