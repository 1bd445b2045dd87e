// Stand-in for the platform's data row: values by property name. A reference holds the referenced
// row's id until it is read, then the row is fetched from the in-memory store; "<ref>_id" reads and
// writes that id, and dotted paths such as "page.number" walk through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.world.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The values as held: references as ids or loaded rows. */
    public Map<String, Object> getValues() {
        return values;
    }

    public IDataEntityProperty getProperty(String name) {
        return type == null ? null : type.getProperty(name);
    }

    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return read(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            String head = prop.substring(0, dot);
            String rest = prop.substring(dot + 1);
            if ("id".equals(rest) && getProperty(head) instanceof BasedataProp) {
                return get(head + "_id");
            }
            Object ref = get(head);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(rest) : null;
        }
        if (prop.endsWith("_id")) {
            String base = prop.substring(0, prop.length() - 3);
            if (getProperty(base) instanceof BasedataProp) {
                Object v = values.get(base);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        IDataEntityProperty p = getProperty(prop);
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType());
            values.put(prop, rows);
            return rows;
        }
        // A name that is not a property of the type, and was never set, gives null in this stub,
        // while the platform throws for a property the type does not define.
        return null;
    }

    private Object read(String prop) {
        Object v = values.get(prop);
        IDataEntityProperty p = getProperty(prop);
        if (v == null || v instanceof DynamicObject || !(p instanceof BasedataProp)) {
            return v;
        }
        String entity = p instanceof ItemClassProp ? getString(((ItemClassProp) p).getTypePropName())
                : ((BasedataProp) p).getBaseEntityId();
        DynamicObject row = Store.get().loadRef(entity, v);
        if (row != null) {
            values.put(prop, row);
        }
        return row;
    }

    public void set(String prop, Object value) {
        if (prop.endsWith("_id") && getProperty(prop.substring(0, prop.length() - 3)) instanceof BasedataProp) {
            values.put(prop.substring(0, prop.length() - 3), value);
            return;
        }
        IDataEntityProperty p = getProperty(prop);
        if (p instanceof EntryProp && value instanceof Collection && value != values.get(prop)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType());
            for (Object row : (Collection<?>) value) {
                rows.add(Store.copy((DynamicObject) row, rows.getDynamicObjectType()));
            }
            value = rows;
        } else if (value instanceof String && p instanceof DynamicProperty && "locale".equals(((DynamicProperty) p).getKind())) {
            value = new LocaleString((String) value);
        }
        values.put(prop, value);
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v == null || v.toString().isEmpty() ? 0 : new BigDecimal(v.toString()).longValue();
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return (DynamicObjectCollection) get(prop);
    }

    public ILocaleString getLocaleString(String prop) {
        Object v = get(prop);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return v == null ? new LocaleString() : new LocaleString(v.toString());
    }

    /**
     * In this stub the key is always the value stored under "id", whereas the platform reads the
     * type's primary key property, whatever its name.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public String toString() {
        return Store.toJson(this).toString();
    }
}
