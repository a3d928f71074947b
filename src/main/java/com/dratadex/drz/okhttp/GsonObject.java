/*
 * Wraps a JsonObject, using an empty one in place of null, so lookups of absent or JSON-null keys
 * give "" or a new empty JsonArray instead of throwing.
 */
package com.dratadex.drz.okhttp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Null-safe reads of a JSON object: a missing or null key reads as "" (or an empty array).
 */
public class GsonObject {

    private final JsonObject json;

    public GsonObject(JsonObject json) {
        this.json = json == null ? new JsonObject() : json;
    }

    public boolean hasValue(String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }

    public String getAsString(String key) {
        if (!hasValue(key)) return "";
        JsonElement e = json.get(key);
        // Primitives come back unquoted, so 5 reads as "5"; objects and arrays come back as their
        // JSON text.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public String getString(String key) {
        return getAsString(key);
    }

    public JsonArray getJsonArray(String key) {
        if (hasValue(key) && json.get(key).isJsonArray()) return json.getAsJsonArray(key);
        // The empty array is not stored in the wrapped object.
        return new JsonArray();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
