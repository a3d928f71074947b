/*
 * A Gson TypeAdapterFactory for strings and the four number types, boxed and primitive. It makes a
 * null string read as "", and a null, empty or padded number read as zero or its trimmed value.
 * For those types it wraps the adapter Gson would otherwise pick. Every other type gets null, so
 * Gson moves on to its other factories. Writing passes straight to the wrapped adapter.
 */
package com.dratadex.drz.okhttp;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a null string as "" and an empty or null number as 0, so server blanks do not break parsing.
 */
public class EmptyAdapterFactory<T> implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <X> TypeAdapter<X> create(Gson gson, TypeToken<X> type) {
        final Class<? super X> raw = type.getRawType();
        final boolean isString = raw == String.class;
        final boolean isNumber = raw == int.class || raw == Integer.class || raw == long.class || raw == Long.class
                || raw == float.class || raw == Float.class || raw == double.class || raw == Double.class;
        if (!isString && !isNumber) return null;
        // Asking for the delegate past this factory avoids getting this same adapter back and
        // recursing.
        final TypeAdapter<X> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<X>() {
            @Override
            public void write(JsonWriter out, X value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public X read(JsonReader in) throws IOException {
                JsonToken token = in.peek();
                if (token == JsonToken.NULL) {
                    in.nextNull();
                    // Going through the delegate with a zero tree yields a value of the requested
                    // type, such as 0 for Integer or 0.0 for Double.
                    return isString ? (X) "" : delegate.fromJsonTree(new com.google.gson.JsonPrimitive(0));
                }
                if (isNumber && token == JsonToken.STRING) {
                    String s = in.nextString().trim();
                    // A quoted " 12 " becomes 12 and a blank "" becomes 0.
                    return delegate.fromJsonTree(new com.google.gson.JsonPrimitive(s.isEmpty() ? "0" : s));
                }
                return delegate.read(in);
            }
        };
    }
}
