// Stand-in for the host platform's rows of a multi-language text: one row per language (localeid and the text).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
