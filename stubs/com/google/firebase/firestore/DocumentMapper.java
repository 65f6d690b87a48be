// Part of the in-memory stand-in for firebase-firestore (not served here): turns objects into
// document maps and back, by their fields, honouring @DocumentId, @Exclude, @PropertyName and
// @ServerTimestamp as the real mapper does.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every non-static, non-transient field of the class and its superclasses is read, private ones
 * too, through setAccessible, whereas the real Firestore mapper uses only public fields and public
 * getters and setters.
 */
final class DocumentMapper {
    private DocumentMapper() {
    }

    static Map<String, Object> toMap(Object data) {
        Object value = toValue(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Not a document: " + data);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) value;
        return map;
    }

    static Map<String, Object> toMapValues(Map<String, Object> data) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            map.put(entry.getKey(), toValue(entry.getValue()));
        }
        return map;
    }

    static Object toValue(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Timestamp
                || value instanceof FieldValue || value instanceof DocumentReference) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Characters become one-letter Strings here, where the real mapper throws and asks for
        // Strings instead.
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toValue(item));
            }
            return list;
        }
        // Arrays are stored as lists here, whereas the real mapper refuses to serialize arrays and
        // asks for Lists.
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toValue(Array.get(value, i)));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Field field : fieldsOf(value.getClass())) {
            if (has(field, Exclude.class) || has(field, DocumentId.class)) continue;
            try {
                Object fieldValue = field.get(value);
                if (fieldValue == null && has(field, ServerTimestamp.class)) {
                    fieldValue = FieldValue.serverTimestamp();
                }
                map.put(nameOf(field), toValue(fieldValue));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static void applyField(Map<String, Object> target, String key, Object value) {
        // Keys with a dot are split into nested maps on every write, set() included, while real
        // Firestore treats dots in set() map keys as part of the field name and reads dotted paths
        // only in update().
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object child = target.get(key.substring(0, dot));
            Map<String, Object> childMap = child instanceof Map ? new LinkedHashMap<>((Map<String, Object>) child) : new LinkedHashMap<>();
            applyField(childMap, key.substring(dot + 1), value);
            target.put(key.substring(0, dot), childMap);
            return;
        }
        if (value instanceof FieldValue.Delete) {
            target.remove(key);
        } else if (value instanceof FieldValue.ServerTimestamp) {
            // The timestamp comes from the local clock at write time, not from a server.
            target.put(key, Timestamp.now());
        } else if (value instanceof FieldValue.ArrayUnion || value instanceof FieldValue.ArrayRemove) {
            Object current = target.get(key);
            List<Object> list = current instanceof List ? new ArrayList<>((List<Object>) current) : new ArrayList<>();
            if (value instanceof FieldValue.ArrayUnion) {
                for (Object element : ((FieldValue.ArrayUnion) value).elements) {
                    Object item = toValue(element);
                    if (!list.contains(item)) list.add(item);
                }
            } else {
                for (Object element : ((FieldValue.ArrayRemove) value).elements) {
                    // List.remove drops only the first equal element, whereas real arrayRemove
                    // removes every instance of each given element.
                    list.remove(toValue(element));
                }
            }
            target.put(key, list);
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                applyField(map, entry.getKey(), entry.getValue());
            }
            target.put(key, map);
        } else {
            target.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    static Object getField(Map<String, Object> data, String path) {
        Object current = data;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) return null;
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type, String documentId) {
        T object = newInstance(type);
        for (Field field : fieldsOf(type)) {
            try {
                if (has(field, DocumentId.class)) {
                    field.set(object, documentId);
                } else if (data.containsKey(nameOf(field))) {
                    field.set(object, convert(data.get(nameOf(field)), field.getGenericType()));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return object;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (value == null) {
            return raw.isPrimitive() ? (raw == boolean.class ? Boolean.FALSE : convert(0L, raw)) : null;
        }
        if (raw == Object.class || raw.isInstance(value) && !(value instanceof Collection) && !(value instanceof Map)) {
            return value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == short.class || raw == Short.class) return n.shortValue();
            if (raw == String.class) return n.toString();
        }
        if (raw == String.class) return value.toString();
        if (raw == Date.class && value instanceof Timestamp) return ((Timestamp) value).toDate();
        if (raw.isEnum()) return Enum.valueOf((Class<Enum>) raw, value.toString());
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (Collection.class.isAssignableFrom(raw) && value instanceof Collection) {
            Collection<Object> collection = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                collection.add(convert(item, args.length > 0 ? args[0] : Object.class));
            }
            return collection;
        }
        if (Map.class.isAssignableFrom(raw) && value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), convert(entry.getValue(), args.length > 1 ? args[1] : Object.class));
            }
            return map;
        }
        if (value instanceof Map) {
            return toObject((Map<String, Object>) value, raw, null);
        }
        throw new IllegalArgumentException("Can't convert " + value.getClass().getName() + " to " + raw.getName());
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + type.getName() + " has no no-argument constructor", e);
        }
    }

    private static List<Field> fieldsOf(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean has(Field field, Class<? extends java.lang.annotation.Annotation> annotation) {
        if (field.isAnnotationPresent(annotation)) return true;
        Method getter = getterOf(field);
        return getter != null && getter.isAnnotationPresent(annotation);
    }

    private static String nameOf(Field field) {
        PropertyName name = field.getAnnotation(PropertyName.class);
        if (name == null) {
            Method getter = getterOf(field);
            if (getter != null) name = getter.getAnnotation(PropertyName.class);
        }
        return name != null ? name.value() : field.getName();
    }

    private static Method getterOf(Field field) {
        String name = field.getName();
        String cap = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String candidate : new String[]{"get" + cap, "is" + cap, name}) {
            try {
                return field.getDeclaringClass().getDeclaredMethod(candidate);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
