package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.sort.SortException;

import java.util.Iterator;

/**
 * A sorter of pre-keyed records: opaque bytes sorted by the keys given with them.
 */
public interface SortIndexRowSorter {

    void add(Comparable[] keys, byte[] bytes) throws SortException;

    /**
     * The sorted records. Valid only after sort().
     */
    Iterator<SortIndex> getSortIndexIterator();
}
