/*
 * Defines read access to a map of settings, with typed getters that convert where they can and
 * return an empty Optional instead of failing. Default holds an ordered, read-only copy of the
 * given map.
 */
package cattura.utils.settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Values by key: elements, strings, numbers, booleans. A missing key gives an empty Optional. */
public interface Settings
{
    Settings EMPTY = new Default();

    Map<String, Object> toMap();

    Set<String> keys();

    <T> Optional<T> getAs(String key, Class<T> type);

    Optional<String> getString(String key);

    /** Empty also for a text that is no number, such as "". */
    Optional<Integer> getInteger(String key);

    Optional<Boolean> getBoolean(String key);

    class Default implements Settings
    {
        private final Map<String, Object> _values;

        public Default()
        {
            this(Collections.emptyMap());
        }

        public Default(final Map<String, Object> values)
        {
            // Copying keeps the source's iteration order and stops later changes to the caller's
            // map from showing; the wrapper makes toMap and keys read-only.
            _values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        @Override
        public Map<String, Object> toMap() {return _values;}

        @Override
        public Set<String> keys() {return _values.keySet();}

        @Override
        public <T> Optional<T> getAs(final String key, final Class<T> type)
        {
            final Object value = _values.get(key);
            // isInstance is false for null, so a missing key or a null value gives empty.
            return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
        }

        @Override
        public Optional<String> getString(final String key)
        {
            final Object value = _values.get(key);
            return value instanceof String || value instanceof Number || value instanceof Boolean
                   ? Optional.of(value.toString()) : Optional.empty();
        }

        @Override
        public Optional<Integer> getInteger(final String key)
        {
            final Object value = _values.get(key);
            // Other number types are cut to int, so 2.9 gives 2.
            if (value instanceof Number) return Optional.of(((Number) value).intValue());
            try {
                // Text is trimmed first, so " 42 " gives 42, while "4.2" throws and gives empty.
                return value instanceof String ? Optional.of(Integer.parseInt(((String) value).trim())) : Optional.empty();
            } catch (NumberFormatException ex) {
                return Optional.empty();
            }
        }

        @Override
        public Optional<Boolean> getBoolean(final String key)
        {
            final Object value = _values.get(key);
            if (value instanceof Boolean) return Optional.of((Boolean) value);
            // Only the words true and false, in any case, count; a missing key becomes "null" here
            // and so gives empty, as does "yes".
            return "true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))
                   ? Optional.of(Boolean.parseBoolean(value.toString())) : Optional.empty();
        }

        @Override
        public String toString() {return _values.toString();}
    }
}
