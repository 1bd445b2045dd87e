// Stand-in for the platform's form data model: one row of the form's own entity type (the entity with
// the form's id, when the project or the world defines one); its entries hold their rows as DynamicObjects.
package kd.bos.mvc.form;

import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.world.Store;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObject data;

    FormModel(FormView view, String formId) {
        this.view = view;
        Store store = Store.get();
        data = new DynamicObject(store.hasType(formId) ? store.type(formId) : new DynamicObjectType(formId, formId));
    }

    /** The entry that holds the field (or the reference of "KEY_id"), or null for a header field. */
    public EntryProp entryOf(String key) {
        String ref = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp) && (((EntryProp) p).getItemType().getProperty(key) != null
                    || ((EntryProp) p).getItemType().getProperty(ref) instanceof BasedataProp)) {
                return (EntryProp) p;
            }
        }
        return null;
    }

    public IDataEntityProperty getProperty(String key) {
        EntryProp entry = entryOf(key);
        return (entry == null ? data.getDynamicObjectType() : entry.getItemType()).getProperty(key);
    }

    private DynamicObject row(String key, int row) {
        EntryProp entry = entryOf(key);
        return entry == null ? data : getEntryEntity(entry.getName()).get(row);
    }

    @Override
    public Object getValue(String key, int row) {
        return row(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = row(key, row);
        Object old = target.get(key);
        target.set(key, value);
        if (!Objects.equals(old, value)) {
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key), new ChangeData(value));
            view.fire(p -> p.propertyChanged(args));
        }
    }

    /**
     * The user's edit of a field: "VALUE" for a header field, "ROW,VALUE" for an entry field; the value of a
     * multi reference is its ids, "ID,ID".
     */
    public void edit(String key, String arg) {
        String value = arg == null ? "" : arg;
        int row = 0;
        if (entryOf(key) != null) {
            row = Integer.parseInt(value.substring(0, value.indexOf(',')));
            value = value.substring(value.indexOf(',') + 1);
        }
        IDataEntityProperty property = getProperty(key);
        setValue(key, property instanceof MulBasedataProp ? Store.fromJson(row(key, row).getDynamicObjectType(),
                Map.of(key, JSON.parseArray("[" + value + "]"))).get(key) : value, row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.clear();
        // the rows take their locks ("enabled@ROW") with them
        rows.getDynamicObjectType().getProperties().forEach(p -> view.getControl(p.getName()).getProps()
                .keySet().removeIf(k -> k.startsWith("enabled@")));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    /** Nothing to do: the rows given are the model's own. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void updateCache() {
    }

    /** Adds the field values and entry rows, as "data KEY" and "data ENTRY[ROW]". */
    void describe(Map<String, String> state) {
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = getEntryEntity(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    state.put("data " + p.getName() + "[" + i + "]", rows.get(i).toString());
                }
            } else if (data.getValues().get(p.getName()) != null) {
                state.put("data " + p.getName(), String.valueOf(data.getValues().get(p.getName())));
            }
        }
    }
}
