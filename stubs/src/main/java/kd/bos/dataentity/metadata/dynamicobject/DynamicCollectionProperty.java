// Stand-in for the form platform's collection property: an entry or sub-entry of rows.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectType;

public class DynamicCollectionProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType, String displayName) {
        super(name, "entry", displayName, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
