/*
 * Stand-in for fastjson's JSONObject (not fetched here): a Gson object behind the few getters this
 * scanner calls.
 */
package com.alibaba.fastjson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JSONObject {

    private final JsonObject json;

    JSONObject(JsonObject json) {
        this.json = json;
    }

    /**
     * Null when the key is missing or null.
     */
    public JSONObject getJSONObject(String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : new JSONObject(value.getAsJsonObject());
    }

    /**
     * A plain value as text, an object or array as its JSON; null when missing or null.
     */
    public String getString(String key) {
        JsonElement value = json.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : JSON.GSON.toJson(value);
    }

    public String toJSONString() {
        return JSON.GSON.toJson(json);
    }
}
