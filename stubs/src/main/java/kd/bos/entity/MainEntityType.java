// Stand-in for the host platform's main entity type (the metadata of a bill or base data entity).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.ComboProp;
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

    /** A property of the entity; a field that the forms file types "combo" is a ComboProp with the file's items. */
    public IDataEntityProperty findProperty(String key) {
        FormRegistry.FormDef def = FormRegistry.get(getName());
        FormRegistry.FieldDef field = def == null ? null : def.fields.get(key);
        if (field != null && "combo".equals(field.type)) {
            ComboProp prop = new ComboProp(key);
            if (field.items != null) {
                field.items.forEach((value, caption) -> prop.getComboItems().add(new ValueMapItem(value, new LocaleString(caption))));
            }
            return prop;
        }
        return getProperties().get(key);
    }
}
