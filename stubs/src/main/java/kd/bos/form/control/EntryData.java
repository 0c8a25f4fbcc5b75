// Stand-in for the host platform's data an entry grid shows: its rows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final String entryKey;
    private final DynamicObject[] dataEntitys;

    public EntryData(String entryKey, DynamicObject[] dataEntitys) {
        this.entryKey = entryKey;
        this.dataEntitys = dataEntitys;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getEndIndex() {
        return dataEntitys.length;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
