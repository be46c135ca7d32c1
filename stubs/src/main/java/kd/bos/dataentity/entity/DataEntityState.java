// Stand-in for the form platform's data-entity state: which properties the user changed, and whether it was loaded.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject owner;
    private final BitSet bizChanged = new BitSet();
    private boolean fromDatabase;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> changed = new ArrayList<>();
        for (IDataEntityProperty property : owner.getDynamicObjectType().getProperties()) {
            if (bizChanged.get(property.getOrdinal())) {
                changed.add(property);
            }
        }
        return changed;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
