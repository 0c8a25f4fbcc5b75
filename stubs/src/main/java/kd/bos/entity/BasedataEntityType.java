// Stand-in for the host platform's base data entity type.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String numberProperty;

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The property that a typed text in a field of this entity is matched against. */
    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }
}
