package com.drasato.keycloak_intune.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class GsonUtil {

    /**
     * Untyped numbers become Long when integral and Double otherwise, so a map keeps the JSON's
     * integers as integers.
     */
    private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public static <T> T gson2Bean(String gsonString, Class<T> cls) {
        return gson.fromJson(gsonString, cls);
    }

    /**
     * Returns null for a blank body or one that is not a JSON object.
     */
    public static Map<String, Object> GsonToMaps(String gsonString) {
        try {
            return gson.fromJson(gsonString, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String gson2String(Object object) {
        return gson.toJson(object);
    }
}
