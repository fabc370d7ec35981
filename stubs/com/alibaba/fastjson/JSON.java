/*
 * Stand-in for fastjson's JSON (not fetched here): only the calls this scanner makes, handed on
 * to Gson.
 */
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public class JSON {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Null in, null out; text that is not a JSON object throws.
     */
    public static JSONObject parseObject(String text) {
        if (text == null) {
            return null;
        }
        return new JSONObject(JsonParser.parseString(text).getAsJsonObject());
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(text, clazz);
    }
}
