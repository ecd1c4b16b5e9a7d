/*
 * Set of objects stored as weak keys of a WeakHashMap, so members drop out once nothing else
 * references them. Membership uses the elements' equals and hashCode, and null items are ignored
 * by both add and remove.
 */
package com.ss.android.download.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

public class WeakSet<E> implements Iterable<E> {

    private final WeakHashMap<E, Object> map;
    private final Object present;

    public WeakSet() {
        this.map = new WeakHashMap<E, Object>();
        this.present = new Object();
    }

    public void add(E item) {
        if (item == null) {
            return;
        }
        this.map.put(item, this.present);
    }

    public void clear() {
        this.map.clear();
    }

    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    public void remove(E item) {
        if (item == null) {
            return;
        }
        this.map.remove(item);
    }

    @Override
    public Iterator<E> iterator() {
        // Iterates over a snapshot of the keys taken at this moment, so callers may add or remove
        // items while iterating. Each element stays strongly held by the snapshot list until the
        // iteration is finished.
        final List<E> items = new ArrayList<E>(this.map.size());
        for (final Object key : this.map.keySet()) {
            if (key != null) {
                items.add((E) key);
            }
        }
        return items.iterator();
    }

}
