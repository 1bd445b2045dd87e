// Stand-in for the platform's form data model: the form's field values and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    /** The value of a header field, or of an entry field in the given row. */
    Object getValue(String key, int row);

    /** Sets the value as getValue reads it; a change is handed to the plug-ins' propertyChanged. */
    void setValue(String key, Object value, int row);

    void deleteEntryData(String entryKey);

    /** The entry's rows, live. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    void updateEntryCache(DynamicObjectCollection rows);

    void updateCache();
}
