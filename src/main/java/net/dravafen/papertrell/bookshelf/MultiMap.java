/*
 * Backs each key with an ArrayList inside a LinkedHashMap, so keys keep their first-insertion
 * order and values keep their put order. Every method locks on the MultiMap instance, so put and
 * the reads may come from different threads.
 */
package net.dravafen.papertrell.bookshelf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map that keeps a list of values per key, so one title id can point at every BookView that shows
 * that title. put appends to the key's list (the same instance is kept once per key), get returns
 * the list or null, values returns every value of every key.
 */
public class MultiMap<K, V> {

    private final LinkedHashMap<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    public synchronized void put(K key, V value) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        // The check is a linear scan using equals, so each put costs one pass over the key's list.
        if (!list.contains(value)) {
            list.add(value);
        }
    }

    /**
     * The live list of the key, or null when nothing was put under it.
     */
    public synchronized List<V> get(K key) {
        return map.get(key);
    }

    /**
     * A copy of all values, key by key in insertion order, so callers may iterate while views are
     * registered.
     */
    public synchronized List<V> values() {
        List<V> allValues = new ArrayList<V>();
        for (Map.Entry<K, List<V>> entry : map.entrySet()) {
            allValues.addAll(entry.getValue());
        }
        return allValues;
    }

    /**
     * Number of values over all keys.
     */
    public synchronized int size() {
        int size = 0;
        // Sums the per-key list sizes: a key with 3 views and one with 2 give 5, not the key count
        // 2.
        for (List<V> list : map.values()) {
            size += list.size();
        }
        return size;
    }

    public synchronized void clear() {
        map.clear();
    }
}
