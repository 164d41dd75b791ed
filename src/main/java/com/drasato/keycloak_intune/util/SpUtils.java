/*
 * Stores and reads typed values in the private "FlutterSharedPreferences" file, and keeps a device
 * UUID there. put and get branch on the runtime type of the value or default to pick the matching
 * SharedPreferences accessor. Writes go through SharedPreferencesCompat, which prefers apply and
 * falls back to commit. getDeviceUUID combines get and put so the UUID is created once and the
 * stored one is returned afterwards.
 */
package com.drasato.keycloak_intune.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class SpUtils {

    public static final String FILE_NAME = "FlutterSharedPreferences";
    /**
     * The file name and "flutter." key prefix follow the layout of Flutter's shared_preferences
     * plugin, so both sides share this entry.
     */
    public static final String DEVICEID_FIELD_NAME = "flutter.NETWORK_LOG_DEVICE_UUID";

    /**
     * put a preference
     *
     * @param context
     * @param key     The name of the preference to save
     * @param object  The value of the preference to save
     */
    public static void put(Context context, String key, Object object) {

        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Unlisted types are saved as strings through toString. For example, Double 1.5 is stored
        // as "1.5" and can only be read back with a String default.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }

        SharedPreferencesCompat.apply(editor);
    }

    /**
     * get a preference
     *
     * @param context
     * @param key        The name of the preference to retrieve
     * @param defaultObj The default value for the preference
     * @return The value of the preference
     */
    public static Object get(Context context, String key, Object defaultObj) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);

        // The default's type picks the getter, so it must match the stored type. If an int is
        // stored and the default is "", SharedPreferences throws ClassCastException. A null or
        // other default returns null without reading.
        if (defaultObj instanceof String) {
            return sp.getString(key, (String) defaultObj);
        } else if (defaultObj instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObj);
        } else if (defaultObj instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObj);
        } else if (defaultObj instanceof Float) {
            return sp.getFloat(key, (Float) defaultObj);
        } else if (defaultObj instanceof Long) {
            return sp.getLong(key, (Long) defaultObj);
        } else {
            return null;
        }
    }

    /**
     * Handle compatibility
     */
    private static class SharedPreferencesCompat {
        /**
         * Resolved once when the nested class loads; null if the lookup fails.
         */
        private static final Method sApplyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class clz = SharedPreferences.Editor.class;
                return clz.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }

            return null;
        }

        /**
         * apply queues the write in the background while commit writes synchronously. If the
         * reflective call throws, the exception is swallowed and commit still runs, so the change
         * is not dropped.
         */
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
            editor.commit();
        }
    }

    /**
     * get deviceUuid, if failed return default "";
     * */
    public static String getDeviceUUID(Context context){
        String deviceUuid = "";
        try {
            deviceUuid = (String) get(context, DEVICEID_FIELD_NAME, "");
            // A missing or empty entry gets a new random UUID, which is stored so later calls
            // return the same value.
            if ("".equals(deviceUuid)) {
                deviceUuid = UUID.randomUUID().toString();
                put(context, DEVICEID_FIELD_NAME, deviceUuid);
            }
        } catch (Exception e) {
            // Returns whatever deviceUuid held when the exception hit: "" if the read failed, or
            // the freshly generated UUID if storing it failed.
            return deviceUuid;
        }
        return deviceUuid;
    }
}
