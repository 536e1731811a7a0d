/*
 * Stores values by Java serialization. put serializes the object to bytes, Base64-encodes them
 * without line breaks and commits the text under the key in a private preferences file, and get
 * reverses those steps. Every instance opens the same file, so stores built from one context share
 * their keys.
 */
package platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps serializable values across app runs, in the app's shared preferences.
 */
public final class PreferenceStore {
    private final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("PreferenceStore", Context.MODE_PRIVATE);
    }

    /** The stored value, or null when there is none. */
    public Object get(String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            return null;
        }
        // A value that no longer deserializes, such as one whose class is gone, reads as null, the
        // same as a missing key.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /** Stores the value; null removes the key. */
    public void put(String key, Serializable value) {
        if (value == null) {
            prefs.edit().remove(key).commit();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serialization throws IOException when the object graph holds a non-serializable member.
        // That becomes IllegalArgumentException, and nothing is written.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        // commit writes synchronously, so a get that follows sees the new value.
        prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
    }
}
