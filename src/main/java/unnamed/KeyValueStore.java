package unnamed;

import java.util.Map;
import java.util.Set;

/**
 * A {@link Map} which maps keys of type {@code K} to {@link Set}s of values of type {@code V}.
 */
public interface KeyValueStore<K, V> extends Map<K, Set<V>>
{
    /**
     * Each key maps to a set, so a value is held at most once per key.
     */
    boolean addValue(K key, V value);

    boolean removeValue(Object value);
}
