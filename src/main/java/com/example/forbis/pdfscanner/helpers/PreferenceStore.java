/*
 * A lazily created singleton over one private SharedPreferences file, with typed getters that fall
 * back to false, 0 or an empty string for missing keys. Every put commits synchronously through
 * one shared editor, so the write is on disk when the call returns. JSON arrays are stored as
 * their string form and parsed back on read.
 */
package com.example.forbis.pdfscanner.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.example.forbis.pdfscanner.AndroidApp;
import com.example.forbis.pdfscanner.CameraPreview;

import org.json.JSONArray;

public class PreferenceStore
{
    private static PreferenceStore instance;
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    public static PreferenceStore getInstance()
    {
        // Creates the store on the first call, so AndroidApp.getInstance() must already return the
        // application by then.
        if (PreferenceStore.instance == null)
        {
            PreferenceStore.instance = new PreferenceStore(AndroidApp.getInstance());
        }
        return PreferenceStore.instance;
    }

    @SuppressLint("CommitPrefEdits")
    private PreferenceStore(Context context)
    {
        this.preferences = context.getSharedPreferences("com.document.pdfscanner", Context.MODE_PRIVATE);
        // One editor is created here and reused by every put method.
        this.editor = this.preferences.edit();
    }

    public Boolean getBoolean(String key)
    {
        return this.preferences.getBoolean(key, false);
    }

    public Boolean getBoolean(String key, boolean defaultValue)
    {
        return this.preferences.getBoolean(key, defaultValue);
    }

    public CameraPreview.FlashMode getEnum(String key) {
        // The stored int is used as an ordinal of FlashMode. A missing key gives index 0, the
        // first constant, and a stored value outside the constant range throws
        // ArrayIndexOutOfBoundsException.
        return CameraPreview.FlashMode.values()[this.preferences.getInt(key, 0)];
    }

    public int getInt(String key)
    {
        return this.preferences.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue)
    {
        return this.preferences.getInt(key, defaultValue);
    }

    public JSONArray getJsonArray(String key)
    {
        try {
            String json = this.getString(key);
            // A missing key gives a new empty array, and stored text that is not a JSON array also
            // gives one, because the parse error is caught.
            if (!json.isEmpty()) {
                return new JSONArray(json);
            }
        } catch (Throwable ignored) {}

        return new JSONArray();
    }

    public long getLong(String key)
    {
        return this.preferences.getLong(key, 0);
    }

    public String getString(String key)
    {
        return this.preferences.getString(key, "");
    }

    public String getString(String key, String defaultValue)
    {
        return this.preferences.getString(key, defaultValue);
    }

    public void putBoolean(String key, Boolean value)
    {
        this.editor.putBoolean(key, value);
        // commit() writes synchronously, blocking the calling thread until the file is written.
        this.editor.commit();
    }

    public void putInt(String key, int value)
    {
        editor.putInt(key, value);
        editor.commit();
    }

    public void putJsonArray(String key, JSONArray array)
    {
        this.putString(key, array.toString());
    }

    public void putLong(String key, long value)
    {
        editor.putLong(key, value);
        editor.commit();
    }

    public void putString(String key, String value)
    {
        editor.putString(key, value);
        editor.commit();
    }
}
