/*
 * Stores each key's values in an ArrayList inside a LinkedHashMap, so keys come back in the order
 * of their first put.
 */
package oracle.upgrade.commons.collect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Multimap that keeps keys and values in the order they were put.
 */
public final class MultimapLinkedList<K, V> implements Multimap<K, V>, Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<K, List<V>> map = new LinkedHashMap<>();

    /**
     * Instances come from create.
     */
    private MultimapLinkedList() {
    }

    public static <K, V> MultimapLinkedList<K, V> create() {
        return new MultimapLinkedList<>();
    }

    @Override
    public void put(K key, V value) {
        // The list is made on a key's first value; duplicate values are kept.
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    @Override
    public Set<K> keySet() {
        // A read-only view that still shows keys added later.
        return Collections.unmodifiableSet(map.keySet());
    }

    @Override
    public Collection<V> values(K key) {
        // An unknown key gets an empty list and is not added to the map.
        return Collections.unmodifiableList(map.getOrDefault(key, Collections.emptyList()));
    }

    @Override
    public Map<K, List<V>> createAsMap() {
        Map<K, List<V>> copy = new LinkedHashMap<>();
        // Each list is copied, so changing the copy leaves this multimap untouched.
        map.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
        return copy;
    }
}
