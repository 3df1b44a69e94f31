/*
 * A set that tells elements apart by reference. Two equal but distinct objects are both kept, and
 * contains and remove match only the same instance. Iteration order is not defined.
 */
package com.pb.spectrum.platform.server.runtime.core.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that compares its elements by identity (==) rather than by equals.
 */
public class IdentitySet<E> extends AbstractSet<E> {

    /**
     * Collections.newSetFromMap makes the identity map's keys serve as the set.
     */
    private final Set<E> elements = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public boolean add(E element) {
        return elements.add(element);
    }

    @Override
    public boolean remove(Object element) {
        return elements.remove(element);
    }

    @Override
    public boolean contains(Object element) {
        return elements.contains(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
