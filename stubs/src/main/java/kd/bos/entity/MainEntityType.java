// Stand-in for the form platform's main entity type: the header type of a form, with all its fields by key.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    /** The type (header, entry or sub-entry) that holds each field. */
    private final Map<String, DynamicObjectType> owners = new LinkedHashMap<>();
    /** For each entry type, the entry that holds it (null for a first-level entry). */
    private final Map<String, String> parentEntries = new LinkedHashMap<>();

    /** Fields that show a property of another base-data field: source field, then this field and the property path. */
    private final Map<String, Map<String, String>> linkedFields = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    void addField(IDataEntityProperty property, DynamicObjectType owner) {
        fields.put(property.getName(), property);
        owners.put(property.getName(), owner);
    }

    void addLinkedField(String fieldKey, String ref) {
        int dot = ref.indexOf('.');
        linkedFields.computeIfAbsent(ref.substring(0, dot), k -> new LinkedHashMap<>()).put(fieldKey, ref.substring(dot + 1));
    }

    /** The fields that follow a base-data field, each with the property of the referenced object it shows. */
    public Map<String, String> getLinkedFields(String sourceKey) {
        return linkedFields.getOrDefault(sourceKey, new LinkedHashMap<>());
    }

    void addEntry(String entryKey, String parentEntryKey) {
        parentEntries.put(entryKey, parentEntryKey);
    }

    /** The entry that holds a field, or null for a header field. */
    public String getEntryKeyOf(String fieldKey) {
        DynamicObjectType owner = owners.get(fieldKey);
        return owner == null || owner == this ? null : owner.getName();
    }

    /** The entry that holds an entry, or null when it is a first-level entry. */
    public String getParentEntryKey(String entryKey) {
        return parentEntries.get(entryKey);
    }

    public boolean isEntry(String key) {
        return parentEntries.containsKey(key);
    }
}
