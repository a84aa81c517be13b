/*
 * Shares one Gson instance for every conversion; Gson is thread-safe, so any thread may call
 * these.
 */
package cn.galdatro.pkmbZL.utils;

import com.google.gson.Gson;

public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }
}
