// Stand-in for the form platform's metadata cache: reads each form's JSON metadata (metadata/<id>.json) with fastjson.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {

    private static final Map<String, JSONObject> CONFIGS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** The raw metadata of a form or entity; a form that "extends" another takes what it does not set itself from it. */
    public static JSONObject getFormConfig(String id) {
        JSONObject config = CONFIGS.get(id);
        if (config == null) {
            config = read(id);
            String base = config.getString("extends");
            if (base != null) {
                for (Map.Entry<String, Object> entry : getFormConfig(base).entrySet()) {
                    config.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
            CONFIGS.put(id, config);
        }
        return config;
    }

    public static boolean exists(String id) {
        return EntityMetadataCache.class.getClassLoader().getResource("metadata/" + id + ".json") != null;
    }

    private static JSONObject read(String id) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for form or entity " + id);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                bytes.write(buffer, 0, read);
            }
            return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField, Feature.AllowComment);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity a form binds: its own id, or the one named by "entity". */
    public static String getEntityId(String formId) {
        String entity = getFormConfig(formId).getString("entity");
        return entity == null ? formId : getEntityId(entity);
    }

    /** The store table of an entity: its "table", else its own id. */
    public static String getTableName(String entityId) {
        String table = getFormConfig(getEntityId(entityId)).getString("table");
        return table == null ? getEntityId(entityId) : table;
    }

    public static MainEntityType getDataEntityType(String formId) {
        String entityId = getEntityId(formId);
        return TYPES.computeIfAbsent(entityId, EntityMetadataCache::build);
    }

    /** Resolves the path of a type ("entity" or "entity/entry/subentry") after deserialization. */
    public static DynamicObjectType getTypeByKey(String key) {
        String[] parts = key.split("/");
        DynamicObjectType type = getDataEntityType(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            type = ((DynamicCollectionProperty) type.getProperty(parts[i])).getDynamicCollectionItemPropertyType();
        }
        return type;
    }

    private static MainEntityType build(String entityId) {
        MainEntityType type = new MainEntityType(entityId);
        type.setCacheKey(entityId);
        addFields(type, type, fieldsOf(entityId), entityId, null);
        return type;
    }

    private static JSONObject fieldsOf(String entityId) {
        JSONObject config = getFormConfig(entityId);
        JSONObject fields = new JSONObject(true);
        String base = config.getString("extends");
        if (base != null) {
            fields.putAll(fieldsOf(base));
        }
        JSONObject own = read(entityId).getJSONObject("fields");
        if (own != null) {
            fields.putAll(own);
        }
        return fields;
    }

    private static void addFields(MainEntityType main, DynamicObjectType owner, JSONObject fields, String path,
                                  String entryKey) {
        owner.addProperty(new DynamicProperty("id", "long", null, null));
        if (entryKey == null) {
            main.addField(owner.getProperty("id"), owner);
        } else {
            owner.addProperty(new DynamicProperty("seq", "integer", null, null));
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String key = entry.getKey();
            JSONObject spec = entry.getValue() instanceof JSONObject ? (JSONObject) entry.getValue()
                : new JSONObject().fluentPut("type", entry.getValue());
            String kind = spec.getString("type");
            String name = spec.getString("name");
            DynamicProperty property;
            if ("entry".equals(kind)) {
                DynamicObjectType itemType = new DynamicObjectType(key);
                itemType.setCacheKey(path + "/" + key);
                main.addEntry(key, entryKey);
                addFields(main, itemType, spec.getJSONObject("fields"), path + "/" + key, key);
                property = new DynamicCollectionProperty(key, itemType, name);
            } else if ("basedata".equals(kind)) {
                property = new DynamicComplexProperty(key, spec.getString("entity"), name);
            } else {
                property = new DynamicProperty(key, kind, name, spec.get("default"));
            }
            owner.addProperty(property);
            main.addField(property, owner);
            if (spec.getString("ref") != null) {
                main.addLinkedField(key, spec.getString("ref"));
            }
        }
    }
}
