/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.parsing;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Turns option and config maps, and single elements, into JSON and back. */
public interface ConfigSerializer
{
    Optional<Settings> mapFromString(StringMimeType config);

    Optional<Object> elementFromString(StringMimeType element);

    Optional<StringMimeType> mapToString(Map<String, ?> map);

    /**
     * Strings, numbers and booleans are JSON values; maps are objects; lists are arrays; any other
     * object (an element, a form field) is an object of its fields with its class under "@class",
     * so that it comes back as the same type.
     */
    class Default implements ConfigSerializer
    {
        private static final String CLASS = "@class";

        @Override
        public Optional<Settings> mapFromString(final StringMimeType config)
        {
            final Object map = parse(config);
            return map instanceof Map ? Optional.of(new Settings.Default((Map<String, Object>) map)) : Optional.empty();
        }

        @Override
        public Optional<Object> elementFromString(final StringMimeType element)
        {
            return Optional.ofNullable(parse(element));
        }

        @Override
        public Optional<StringMimeType> mapToString(final Map<String, ?> map)
        {
            return Optional.of(StringMimeType.ofJSON(encode(map).toString()));
        }

        public static StringMimeType elementToString(final Object element)
        {
            return StringMimeType.ofJSON(encode(element).toString());
        }

        private static Object parse(final StringMimeType text)
        {
            try {
                return decode(JsonParser.parseString(text.getValue()), Object.class);
            } catch (RuntimeException | ReflectiveOperationException ex) {
                return null;
            }
        }

        private static List<Field> fields(Class<?> type)
        {
            final List<Field> fields = new ArrayList<>();
            for (; type != null && type != Object.class; type = type.getSuperclass()) {
                for (final Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        }

        private static JsonElement encode(final Object value)
        {
            if (value == null) return JsonNull.INSTANCE;
            if (value instanceof String) return new JsonPrimitive((String) value);
            if (value instanceof Number) return new JsonPrimitive((Number) value);
            if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
            if (value instanceof Enum) return new JsonPrimitive(((Enum<?>) value).name());
            if (value instanceof File) return new JsonPrimitive(((File) value).getPath());
            if (value instanceof Collection) {
                final JsonArray array = new JsonArray();
                ((Collection<?>) value).forEach(item -> array.add(encode(item)));
                return array;
            }
            final JsonObject object = new JsonObject();
            if (value instanceof Map) {
                ((Map<?, ?>) value).forEach((k, v) -> object.add(String.valueOf(k), encode(v)));
                return object;
            }
            object.addProperty(CLASS, value.getClass().getName());
            try {
                for (final Field field : fields(value.getClass())) object.add(field.getName(), encode(field.get(value)));
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
            return object;
        }

        private static Object decode(final JsonElement json, final Class<?> type) throws ReflectiveOperationException
        {
            if (json == null || json.isJsonNull()) return null;
            if (json.isJsonArray()) {
                final List<Object> list = new ArrayList<>();
                for (final JsonElement item : json.getAsJsonArray()) list.add(decode(item, Object.class));
                return list;
            }
            if (json.isJsonObject()) {
                final JsonObject object = json.getAsJsonObject();
                if (!object.has(CLASS)) {
                    final Map<String, Object> map = new LinkedHashMap<>();
                    for (final Map.Entry<String, JsonElement> e : object.entrySet()) map.put(e.getKey(), decode(e.getValue(), Object.class));
                    return map;
                }
                final Class<?> cls = Class.forName(object.get(CLASS).getAsString());
                final Object instance = UnsafeAllocator.allocate(cls);
                for (final Field field : fields(cls)) field.set(instance, decode(object.get(field.getName()), field.getType()));
                return instance;
            }
            final JsonPrimitive p = json.getAsJsonPrimitive();
            if (type == int.class || type == Integer.class) return p.getAsInt();
            if (type == double.class || type == Double.class) return p.getAsDouble();
            if (type == boolean.class || type == Boolean.class) return p.getAsBoolean();
            if (type.isEnum()) return Enum.valueOf((Class<? extends Enum>) type, p.getAsString());
            if (type == File.class) return new File(p.getAsString());
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber() && type != String.class) {
                final double d = p.getAsDouble();
                return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE ? (Object) (int) d : (Object) d;
            }
            return p.getAsString();
        }
    }
}
