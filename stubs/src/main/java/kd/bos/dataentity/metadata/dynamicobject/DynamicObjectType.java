// Stand-in for the host platform's dynamic entity type: a name and the properties its objects were given.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements java.io.Serializable {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /**
     * Stand-in member: DynamicObject.set calls it so the type knows the property: a referenced
     * object makes a BasedataProp, entry rows a DynamicProperty, a BigDecimal / Date / Boolean a DecimalProp / DateProp /
     * BooleanProp, anything else a FieldProp.
     */
    public void registerProperty(String key, Object value) {
        if (properties.get(key) != null) {
            return;
        }
        IDataEntityProperty p;
        if (value instanceof DynamicObject ref) {
            p = new BasedataProp(key, ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName());
        } else if (value instanceof DynamicObjectCollection) {
            p = new DynamicProperty(key);
        } else if (value instanceof BigDecimal) {
            p = new DecimalProp(key);
        } else if (value instanceof Date) {
            p = new DateProp(key);
        } else if (value instanceof Boolean) {
            p = new BooleanProp(key);
        } else {
            p = new FieldProp(key);
        }
        properties.add(p);
    }
}
