package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * A map from keys to sets of values, backed by a {@link TreeMap}.
 *
 * @param <K> the type of the keys.
 * @param <V> the type of the values.
 */
public class SetMultimap<K, V> implements KeyValueStore, Serializable {
    /** The underlying map. */
    public final TreeMap<K, Set<V>> map = new TreeMap<K, Set<V>>();

    /**
     * Returns a view on a Collection of Sets that passes all operations through.
     * The view's iterator returns unmodifiable views of the Sets it contains.
     */
    public static <T> Collection<Set<T>> unmodifiableSetCollection(final Collection<Set<T>> c) {
        // Writes pass straight through to c. Only the Sets handed out by the iterator are wrapped
        // read-only; contains and toArray still reach the backing Sets themselves.
        return new Collection<Set<T>>() {
            @Override
            public boolean add(Set<T> tSet) {
                return c.add(tSet);
            }

            @Override
            public boolean addAll(Collection<? extends Set<T>> collection) {
                return c.addAll(collection);
            }

            @Override
            public void clear() {
                c.clear();
            }

            @Override
            public boolean contains(Object o) {
                return c.contains(o);
            }

            @Override
            public boolean containsAll(Collection<?> collection) {
                return c.containsAll(collection);
            }

            @Override
            public boolean equals(Object o) {
                return c.equals(o);
            }

            @Override
            public int hashCode() {
                return c.hashCode();
            }

            @Override
            public boolean isEmpty() {
                return c.isEmpty();
            }

            @Override
            public Iterator<Set<T>> iterator() {
                final Iterator<Set<T>> i = c.iterator();
                return new Iterator<Set<T>>() {
                    @Override
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    @Override
                    public Set<T> next() {
                        // A new wrapper is made on each call, so later changes to the backing set
                        // show through it, but the caller cannot change the values.
                        return Collections.unmodifiableSet(i.next());
                    }

                    @Override
                    public void remove() {
                        // Removing through the iterator deletes from c; for values() of the
                        // multimap this drops that key's mapping.
                        i.remove();
                    }
                };
            }

            @Override
            public boolean remove(Object o) {
                return c.remove(o);
            }

            @Override
            public boolean removeAll(Collection<?> collection) {
                return c.removeAll(collection);
            }

            @Override
            public boolean retainAll(Collection<?> collection) {
                return c.retainAll(collection);
            }

            @Override
            public int size() {
                return c.size();
            }

            @Override
            public Object[] toArray() {
                return c.toArray();
            }

            @Override
            public <A> A[] toArray(A[] a) {
                return c.toArray(a);
            }

            @Override
            public String toString() {
                return c.toString();
            }
        };
    }

    /**
     * Returns a view on a Set of Map Entries containing Sets. Adding is not supported.
     * The entries return copies of their Sets and store copies of the Sets they are given.
     */
    public static <T, U> Set<Entry<T, Set<U>>> unmodifiableEntrySet(final Set<Entry<T, Set<U>>> c) {
        // Entries are wrapped so callers only ever see copies of the value sets, while clear and
        // removal still pass through to c.
        return new Set<Entry<T, Set<U>>>() {
            @Override
            public boolean add(Entry<T, Set<U>> tSetEntry) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(Collection<? extends Entry<T, Set<U>>> collection) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                c.clear();
            }

            @Override
            public boolean contains(Object o) {
                return c.contains(o);
            }

            @Override
            public boolean containsAll(Collection<?> collection) {
                return c.containsAll(collection);
            }

            @Override
            public boolean equals(Object o) {
                return c.equals(o);
            }

            @Override
            public int hashCode() {
                return c.hashCode();
            }

            @Override
            public boolean isEmpty() {
                return c.isEmpty();
            }

            @Override
            public Iterator<Entry<T, Set<U>>> iterator() {
                final Iterator<Entry<T, Set<U>>> i = c.iterator();
                return new Iterator<Entry<T, Set<U>>> () {
                    @Override
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    @Override
                    public Entry<T, Set<U>> next() {
                        final Entry<T, Set<U>> e = i.next();
                        return new Entry<T, Set<U>> () {
                            @Override
                            public T getKey() {
                                return e.getKey();
                            }

                            @Override
                            public Set<U> getValue() {
                                Set<U> value = e.getValue();
                                // Returns a fresh copy on every call, so edits to the result never
                                // reach the stored set; a null value reads as an empty set.
                                return (value != null)
                                        ? new HashSet<U>(value)
                                        : new HashSet<U>();
                            }

                            @Override
                            public Set<U> setValue(Set<U> value) {
                                // Null or empty sets are refused so an entry never holds an empty
                                // set; remove the entry to drop a key. The return is the old
                                // stored set itself.
                                if ((value == null) || (value.isEmpty())) {
                                    throw new IllegalArgumentException();
                                }
                                // Stores a copy, so later changes to the caller's set are not
                                // seen.
                                return e.setValue(new HashSet<U>(value));
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        i.remove();
                    }
                };
            }

            @Override
            public boolean remove(Object o) {
                return c.remove(o);
            }

            @Override
            public boolean removeAll(Collection<?> collection) {
                return c.removeAll(collection);
            }

            @Override
            public boolean retainAll(Collection<?> collection) {
                return c.retainAll(collection);
            }

            @Override
            public int size() {
                return c.size();
            }

            @Override
            public Object[] toArray() {
                return c.toArray();
            }

            @Override
            public <A> A[] toArray(A[] a) {
                return c.toArray(a);
            }

            @Override
            public String toString() {
                return c.toString();
            }
        };
    }

    @Override
    public boolean removeValue(Object value) {
        // Stops after the first set, in key order, that held the value; the same value under later
        // keys stays.
        Iterator<Set<V>> e = map.values().iterator();
        while (e.hasNext()) {
            Set<V> values = e.next();
            if (values.remove(value)) {
                // Drops the key once its last value goes, so no key is left mapping to an empty
                // set.
                if (values.isEmpty()) {
                    e.remove();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false if the value was already under the key; the key's set is created first when
     * absent.
     */
    @Override
    public boolean addValue(Object key, Object value) {
        //noinspection unchecked
        return getOrCreateValues((K) key).add((V) value);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        // Linear scan over every key's set.
        for (Collection<V> values : map.values()) {
            if (values.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the set of values attached to {@code key} (if any) with {@code values}.
     * An empty {@code values} removes the key.
     * @param key the key.
     * @param values the values for {@code key}.
     * @return the set that used to be paired with key, or {@code null} if it was previously absent.
     * @throws NullPointerException if {@code key} or {@code values} is null.
     */
    public Set<V> replaceValues(K key, Set<V> values) {
        Objects.requireNonNull(values);
        // Stores a copy of values, and an empty set removes the key instead. E.g. replaceValues(k,
        // {}) returns the old set and leaves k absent.
        return (values.isEmpty()) ? map.remove(key) : map.put(key, new HashSet<V>(values));
    }

    @Override
    public Set<Entry<K, Set<V>>> entrySet() {
        // Exposed entries hand out and store copies; see unmodifiableEntrySet.
        return unmodifiableEntrySet(map.entrySet());
    }

    @Override
    public boolean equals(Object o) {
        return map.equals(o);
    }

    /**
     * Returns a copy of the values for {@code key}, or an empty set if there are none.
     */
    public Set<V> getValues(Object key) {
        Set<V> value = map.get(key);
        // Always a new set, so the caller may change it without affecting the map.
        return (value != null) ? new HashSet<V>(value) : new HashSet<V>();
    }

    /**
     * Removes all values for a given key from this multimap.
     * @param key the key to remove the values of.
     * @return the set that used to be associated with {@code key}, or the empty set if no values were
     * previously associated with {@code key}.
     */
    public Set<V> removeValues(Object key) {
        Set<V> values = map.remove(key);
        // Returns the removed stored set itself rather than a copy, since the map no longer holds
        // it.
        return (values != null) ? values : new HashSet<V>();
    }

    @Override
    public Object get(Object key) {
        // Map-style get returns a copy, never null, even for an absent key.
        return getValues(key);
    }

    /**
     * Returns the stored set for {@code key}, creating and storing an empty one if absent.
     */
    public final Collection<V> getOrCreateValues(K key) {
        // The multimap itself is rejected as a key.
        if (this == key) {
            throw new IllegalArgumentException();
        }
        Set<V> value = map.get(key);
        if (value == null) {
            value = new HashSet<V>();
            // The returned set is the live stored one, so adding to it changes the map. If nothing
            // is added, the key stays mapped to an empty set.
            map.put(key, value);
        }
        return value;
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        // Live key view in TreeMap order; removing a key here removes its values.
        return map.keySet();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object put(Object key, Object value) {
        // The value must be a Set of V, and an empty set removes the key. Returns the previous set
        // or null, unlike remove, which never returns null.
        return replaceValues((K) key, (Set<V>) value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void putAll(Map map) {
        // Each key replaces, not merges with, existing values. A null value throws
        // NullPointerException, and a non-Set value throws ClassCastException.
        Iterator<?> i = map.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            replaceValues((K) key, (Set<V>) map.get(key));
        }
    }

    @Override
    public Object remove(Object key) {
        // Returns an empty set rather than null for an absent key.
        return removeValues(key);
    }

    @Override
    public int size() {
        // Counts keys, not values.
        return map.size();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    @Override
    public Collection<Set<V>> values() {
        // Values view whose sets are read-only but whose removals reach the map.
        return unmodifiableSetCollection(map.values());
    }
}
