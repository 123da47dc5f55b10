/*
 * Wraps the app's default SharedPreferences so that each read has a fixed default and each write
 * is applied asynchronously. Lists of strings or longs are stored as a single string, joined and
 * split on a fixed separator, so list values must not contain that separator. Every write rejects
 * a null key with NullPointerException, and putString also rejects a null value.
 */
package com.brileno.splashtiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class PrefsStore {
    private SharedPreferences prefs;

    public PrefsStore(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void checkKey(String key) {
        Objects.requireNonNull(key);
    }

    public void checkValue(String value) {
        Objects.requireNonNull(value);
    }

    /**
     * A missing key reads as false, 0 or an empty string, and getLong lets the caller choose the
     * default.
     */
    public boolean getBoolean(String key) {
        return this.prefs.getBoolean(key, false);
    }

    public int getInt(String key) {
        return this.prefs.getInt(key, 0);
    }

    /**
     * Splits the stored string and parses each piece: an empty stored string yields an empty list,
     * and a piece that is not a valid long throws NumberFormatException.
     */
    public ArrayList<Long> getLongList(String key) {
        String stored = this.prefs.getString(key, "");
        ArrayList<String> arrayList =
                new ArrayList<String>(Arrays.asList(TextUtils.split(stored, "\u201a\u2017\u201a")));
        ArrayList<Long> longs = new ArrayList<>();
        for(String s: arrayList) {
            longs.add(Long.parseLong(s));
        }
        return longs;
    }

    public ArrayList<String> getStringList(String key) {
        String stored = this.prefs.getString(key, "");
        ArrayList<String> arrayList =
                new ArrayList<String>(Arrays.asList(TextUtils.split(stored, "\u201a\u2017\u201a")));
        return arrayList;
    }

    public long getLong(String key, long def) {
        return this.prefs.getLong(key, def);
    }

    public String getString(String key) {
        return this.prefs.getString(key, "");
    }

    public void putBoolean(String key, boolean value) {
        this.checkKey(key);
        // apply writes to disk asynchronously, but the new value is visible to readers of this
        // preferences object at once.
        this.prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        this.checkKey(key);
        this.prefs.edit().putInt(key, value).apply();
    }

    public void putLongList(String key, ArrayList<Long> list) {
        this.checkKey(key);
        Long[] myArray = new Long[list.size()];
        myArray = list.toArray(myArray);

        // The list [5, 12] is stored as 5, the separator and 12, and getLongList splits that back
        // into [5, 12].
        this.prefs.edit().putString(key, TextUtils.join("\u201a\u2017\u201a", myArray)).apply();
    }

    public void putStringList(String key, ArrayList<String> list) {
        this.checkKey(key);
        String[] myArray = new String[list.size()];
        myArray = list.toArray(myArray);

        // Empty entries survive the round trip, so seven empty strings are stored as six
        // separators in a row.
        this.prefs.edit().putString(key, TextUtils.join("\u201a\u2017\u201a", myArray)).apply();
    }

    public void putLong(String key, long value) {
        this.checkKey(key);
        this.prefs.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        this.checkKey(key);
        this.checkValue(value);
        this.prefs.edit().putString(key, value).apply();
    }
}
