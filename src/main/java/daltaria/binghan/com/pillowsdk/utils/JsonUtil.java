/*
 * Parses JSON into the given class, creating a new Gson for each call.
 */
package daltaria.binghan.com.pillowsdk.utils;

import com.google.gson.Gson;

public class JsonUtil {

    public static <T> T fromJson(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }
}
