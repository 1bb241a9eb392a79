/*
 * Remembers values typed into named form fields and offers them back as autocomplete suggestions.
 * addNewValue adds a value to a string set kept in the activity's SecurePreferences under a key
 * built from the field name. getArrayAdapterForField reads that same set into a one-line dropdown
 * adapter, so both calls must use the same field name.
 */
package com.zendavio.basebookingapp.tools;

import android.widget.ArrayAdapter;

import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AutocompleteCacheAdapter {

    private static Set<String> getValues(SecurePreferences pref,
                                         String fieldName) {
        return pref
                .getStringSet(getKeyName(fieldName), new HashSet<String>());
    }

    private static String getKeyName(String fieldName) {
        // For example, field "city" maps to "aca_city". Changing the prefix leaves values saved
        // under the old key unreachable.
        return "aca_" + fieldName;
    }

    public static void addNewValue(AbstractWebserviceActivity activity,
                                   String fieldName, String value) {
        activity.log("addNewValue: " + value + " to " + fieldName);
        SecurePreferences pref = activity.getSecurePreferences();
        Set<String> values = getValues(pref, fieldName);
        // A value already in the set leaves it unchanged, so suggestions hold no duplicates.
        values.add(value);
        pref.edit().putStringSet(getKeyName(fieldName), values).apply();
    }

    public static ArrayAdapter<String> getArrayAdapterForField(AbstractWebserviceActivity activity, String fieldName) {
        activity.log("getArrayAdapterForField: " + fieldName);
        Set<String> list = getValues(activity.getSecurePreferences(), fieldName);
        // The set is copied into a list in its iteration order, so suggestions follow no
        // particular order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(list));
        return adapter;
    }


}
