package com.pb.spectrum.platform.server.runtime.core.sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Column names in the order they were first seen. Adding a name already there does nothing.
 */
public class ColumnList implements Iterable<String> {

    private final List<String> names = new ArrayList<String>();
    private final Set<String> seen = new HashSet<String>();

    /**
     * @return true if the name was new
     */
    public boolean add(String name) {
        return seen.add(name) && names.add(name);
    }

    public String get(int index) {
        return names.get(index);
    }

    public int size() {
        return names.size();
    }

    @Override
    public Iterator<String> iterator() {
        return Collections.unmodifiableList(names).iterator();
    }
}
