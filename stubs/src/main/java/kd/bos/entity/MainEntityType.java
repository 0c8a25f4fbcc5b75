// Stand-in for the host platform's main entity type (the metadata of a bill or base data entity).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.FormRegistry;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The caption that the forms file gives the entity, else its number. */
    public LocaleString getDisplayName() {
        FormRegistry.FormDef def = FormRegistry.get(getName());
        return new LocaleString(def != null && def.caption != null ? def.caption : getName());
    }
}
