/*
 * Lets a key hold a list of values instead of one: put adds without replacing, values reads them
 * back and createAsMap gives a detached copy.
 */
package oracle.upgrade.commons.collect;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps several values per key.
 */
public interface Multimap<K, V> {

    /** Adds a value to the key's values. */
    void put(K key, V value);

    Set<K> keySet();

    /** The key's values in the order they were put; empty for an unknown key. */
    Collection<V> values(K key);

    /** A copy as a map from each key to the list of its values. */
    Map<K, List<V>> createAsMap();
}
