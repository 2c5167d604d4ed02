package unnamed;

/**
 * Declares nothing beyond SetMultiMap; it only names that type.
 */
public interface KeyValueStore<K, V> extends SetMultiMap<K, V>
{
}
