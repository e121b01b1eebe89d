package cattura.utils.data_structures;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values registered by key, one of which is current. */
public final class Pointer
{
    private Pointer() {}

    public static class Default<K, V>
    {
        private final Map<K, V> _values = new ConcurrentHashMap<>();
        private volatile K _key;
        private volatile V _value;

        /** Registers the pair and makes it current. */
        public Default(final K initialKey, final V initialValue)
        {
            register(initialKey, initialValue);
            update(initialKey);
        }

        public void register(final K key, final V value) {_values.put(key, value);}

        /** Makes the value registered under key current; false when none is. */
        public synchronized boolean update(final K key)
        {
            final V value = _values.get(key);
            if (value == null) return false;
            _key = key;
            _value = value;
            return true;
        }

        public K getType() {return _key;}

        public V getPointer() {return _value;}
    }
}
