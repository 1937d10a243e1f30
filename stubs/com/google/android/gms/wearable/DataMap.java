/*
 * Stand-in for Play services' Wearable data layer and the phone-watch link (see README):
 * named values, with a byte encoding that round-trips.
 */
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only ints and strings, whereas the Play services DataMap also takes longs, booleans,
 * arrays, assets and nested maps.
 */
public class DataMap {
    private static final byte TYPE_INT = 'i';
    private static final byte TYPE_STRING = 's';

    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    /** Each entry as its key, a type byte and its value. */
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (Map.Entry<String, Object> entry : mValues.entrySet()) {
                out.writeUTF(entry.getKey());
                if (entry.getValue() instanceof Integer) {
                    out.writeByte(TYPE_INT);
                    out.writeInt((Integer) entry.getValue());
                } else {
                    out.writeByte(TYPE_STRING);
                    out.writeUTF((String) entry.getValue());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap map = new DataMap();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            while (in.available() > 0) {
                String key = in.readUTF();
                map.mValues.put(key, in.readByte() == TYPE_INT ? (Object) in.readInt() : in.readUTF());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }
}
