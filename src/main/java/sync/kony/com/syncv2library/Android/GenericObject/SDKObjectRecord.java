/*
 * Holds one record's column map, the object it belongs to, and the action to apply, as passed to
 * the ORM managers. The data map is kept by reference, not copied, so changes made through getData
 * are seen by every holder of the record.
 */
package sync.kony.com.syncv2library.Android.GenericObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;

/**
 * One record of an object: its live data map, its action and the object it belongs to.
 */
public class SDKObjectRecord {
    private final HashMap<String, Object> data;
    private final SDKObject parentObject;
    /**
     * Null until setAction is called, which toString shows as null.
     */
    private SDKObjectRecordAction action;

    public SDKObjectRecord(HashMap<String, Object> data, SDKObject parentObject) {
        this.data = data;
        this.parentObject = parentObject;
    }

    public final HashMap<String, Object> getData() {
        return data;
    }

    public final SDKObject getParentObject() {
        return parentObject;
    }

    public final SDKObjectRecordAction getAction() {
        return action;
    }

    public final void setAction(SDKObjectRecordAction action) {
        this.action = action;
    }

    public final Object objectForKey(String key) {
        return data == null ? null : data.get(key);
    }

    /**
     * Key names missing from the data are left out rather than mapped to null, so a record lacking
     * part of a composite key gives a partial map.
     */
    public final Map<String, Object> getPrimaryKeyValueMapOfRecord(List<String> primaryKeyNames) {
        Map<String, Object> primaryKeys = new HashMap<>();
        for (String name : primaryKeyNames) {
            if (data.containsKey(name)) {
                primaryKeys.put(name, data.get(name));
            }
        }
        return primaryKeys;
    }

    @Override
    public String toString() {
        return action + " " + data;
    }
}
