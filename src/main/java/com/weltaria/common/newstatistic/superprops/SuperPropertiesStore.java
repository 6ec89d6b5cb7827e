/*
 * Persists one JSONObject of super properties in SharedPreferences under the key
 * "superProperties". The PersistentStore base drives loading and saving through the three hooks
 * below. When nothing is stored yet, the value becomes a fresh empty object.
 */
package com.weltaria.common.newstatistic.superprops;

import android.content.SharedPreferences;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperPropertiesStore extends PersistentStore<JSONObject> {
    public SuperPropertiesStore(Future<SharedPreferences> loadStoredPreferences) {
        super(loadStoredPreferences, "superProperties");
    }
    @Override
    JSONObject newJson() {
        return new JSONObject();
    }
    @Override
    void saveToEditor(SharedPreferences.Editor editor, JSONObject value) {
        // A null value is passed to putString as null rather than serialised.
        String asString = value == null ? null : value.toString();
        editor.putString(this.key, asString);
        editor.apply();
    }
    @Override
    void loadFromPreferences(SharedPreferences storedPreferences) {
        String props = storedPreferences.getString(this.key, null);
        if (props == null) {
            setValue(newJson());
        } else {
            try {
                // On malformed JSON the exception is only printed, and value keeps whatever it
                // held before.
                value = new JSONObject(props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
