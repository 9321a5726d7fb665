// Small replacement for the Hawk library (com.orhanobut.hawk): a persistent key-value store. Each value
// is kept in SharedPreferences as Gson JSON under its class name (a List under its first element's
// class), so get returns the type that was put, in this and in any later app instance.
package com.orhanobut.hawk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

public final class Hawk {

    private static final String LIST = "java.util.List/";
    private static final Gson GSON = new Gson();
    private static SharedPreferences preferences;

    private Hawk() {
    }

    public static HawkBuilder init(Context context) {
        return new HawkBuilder(context);
    }

    static void build(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("Hawk2", Context.MODE_PRIVATE);
    }

    /**
     * A null value deletes the key.
     */
    public static <T> boolean put(String key, T value) {
        if (value == null) {
            return delete(key);
        }
        String type;
        String data;
        if (value instanceof File) {
            // File and Uri are kept as their path and text, not through Gson.
            type = File.class.getName();
            data = ((File) value).getPath();
        } else if (value instanceof Uri) {
            type = Uri.class.getName();
            data = value.toString();
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            Object first = list.isEmpty() ? null : list.get(0);
            type = LIST + (first == null ? Object.class : first.getClass()).getName();
            data = GSON.toJson(value);
        } else {
            type = value.getClass().getName();
            data = GSON.toJson(value);
        }
        return preferences.edit().putString(key, type + "\n" + data).commit();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return null;
        }
        int cut = stored.indexOf('\n');
        String type = stored.substring(0, cut);
        String data = stored.substring(cut + 1);
        try {
            if (type.startsWith(LIST)) {
                Class<?> element = Class.forName(type.substring(LIST.length()));
                return GSON.fromJson(data, TypeToken.getParameterized(List.class, element).getType());
            }
            if (type.equals(File.class.getName())) {
                return (T) new File(data);
            }
            if (type.equals(Uri.class.getName())) {
                return (T) Uri.parse(data);
            }
            return (T) GSON.fromJson(data, Class.forName(type));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static <T> T get(String key, T defaultValue) {
        T value = get(key);
        return value == null ? defaultValue : value;
    }

    public static boolean delete(String key) {
        return preferences.edit().remove(key).commit();
    }
}
