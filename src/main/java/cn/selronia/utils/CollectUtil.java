/*
 * Small collection builders: a mutable list from varargs, a caller-supplied set filled with items,
 * and values indexed into a HashMap by a derived key.
 */
package cn.selronia.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class CollectUtil {

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // Copying into an ArrayList makes the result resizable, unlike the fixed-size
        // Arrays.asList view.
        return new ArrayList<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T, S extends Set<T>> S setOf(S set, T... items) {
        // The caller's set decides order and duplicates: setOf(new HashSet<>(), 1, 1) holds one
        // element, and a LinkedHashSet keeps insertion order.
        Collections.addAll(set, items);
        return set;
    }

    // Several values may share a key (the last one stays) and a key may be null.
    public static <K, V> Map<K, V> toMap(Collection<V> values, Function<? super V, ? extends K> keyFunction) {
        Map<K, V> map = new HashMap<>();
        for (V value : values) {
            map.put(keyFunction.apply(value), value);
        }
        return map;
    }
}
