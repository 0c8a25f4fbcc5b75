// Stand-in for the host platform's main entity type (the metadata of a bill or base data entity).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.mvc.FormRegistry;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** A deserialized entity type is the run's one type of that entity number. */
    protected Object readResolve() {
        return EntityMetadataCache.getDataEntityType(getName());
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

    /**
     * The fields that the forms file gives the entity (entry fields too), by name: "decimal" a DecimalProp, "date" a
     * DateProp, "boolean" a BooleanProp, "combo" as findProperty, others a FieldProp.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        FormRegistry.FormDef def = FormRegistry.get(getName());
        if (def != null) {
            def.fields.forEach((key, field) -> fields.put(key, switch (String.valueOf(field.type)) {
                case "decimal" -> new DecimalProp(key);
                case "date" -> new DateProp(key);
                case "boolean" -> new BooleanProp(key);
                case "combo" -> findProperty(key);
                default -> new FieldProp(key);
            }));
        }
        return fields;
    }
}
