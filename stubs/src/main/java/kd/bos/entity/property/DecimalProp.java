// Stand-in for the host platform's decimal property.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name) {
        super(name);
    }
}
