package com.quadavik.app.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps JSON onto the public fields of a class by exact (case-sensitive) key. Supported field types
 * are primitives and their boxes, String, nested objects and List&lt;T&gt;. Keys the JSON lacks,
 * JSON null on a primitive and values of other types (e.g. java.sql.Date) leave the field as
 * it is. A JSON null gives "null" in a String field (as org.json's getString does) and null in an
 * object field.
 */
public class JSON {

    public static <T> T fromJson(Class<T> cls, JSONObject object) throws JSONException {
        T instance;
        try {
            instance = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new JSONException(cls.getName() + ": " + e);
        }

        for (Field field : cls.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || !object.has(field.getName())) {
                continue;
            }
            Object value = toValue(field.getType(), field.getGenericType(), object.get(field.getName()));
            if (value != null || (object.isNull(field.getName()) && !field.getType().isPrimitive())) {
                try {
                    field.set(instance, value);
                } catch (IllegalAccessException e) {
                    throw new JSONException(field.getName() + ": " + e);
                }
            }
        }
        return instance;
    }

    public static <T> List<T> fromJson(Class<T> cls, JSONArray array) throws JSONException {
        return (List<T>) toList(cls, array);
    }

    static List<Object> toList(Type elementType, JSONArray array) throws JSONException {
        Class<?> elementClass = elementType instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) elementType).getRawType()
                : (Class<?>) elementType;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(elementClass, elementType, array.get(i)));
        }
        return list;
    }

    /**
     * The value for a field or list element of the given type, or null when the JSON value does
     * not fit it.
     */
    static Object toValue(Class<?> type, Type genericType, Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return type == String.class ? "null" : null;
        }
        if (type == Object.class) {
            return json;
        }
        // A one-element array lends org.json's conversions, so "5" fills an int and 5 a String.
        JSONArray one = new JSONArray().put(json);
        if (type == String.class) {
            return one.getString(0);
        }
        if (type == int.class || type == Integer.class) {
            return one.getInt(0);
        }
        if (type == long.class || type == Long.class) {
            return one.getLong(0);
        }
        if (type == double.class || type == Double.class) {
            return one.getDouble(0);
        }
        if (type == float.class || type == Float.class) {
            return (float) one.getDouble(0);
        }
        if (type == boolean.class || type == Boolean.class) {
            return one.getBoolean(0);
        }
        if (List.class.isAssignableFrom(type) && json instanceof JSONArray) {
            Type elementType = genericType instanceof ParameterizedType
                    ? ((ParameterizedType) genericType).getActualTypeArguments()[0]
                    : Object.class;
            return toList(elementType, (JSONArray) json);
        }
        if (json instanceof JSONObject && !type.isPrimitive()) {
            return fromJson(type, (JSONObject) json);
        }
        return null;
    }
}
