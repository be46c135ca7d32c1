// Stand-in for the form platform's reference property: a base-data field that holds the referenced object.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final String complexType;

    public DynamicComplexProperty(String name, String complexType, String displayName) {
        super(name, "basedata", displayName, null);
        this.complexType = complexType;
    }

    /** Name of the entity the field refers to. */
    public String getComplexTypeName() {
        return complexType;
    }
}
