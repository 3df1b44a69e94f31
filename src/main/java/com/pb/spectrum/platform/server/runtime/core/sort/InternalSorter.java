package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.SortException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Sorts records in memory. The sort is stable: records with equal keys keep the order they were
 * added in.
 */
public class InternalSorter {

    private final DataMapSerializer serializer;
    private final List<SortIndex> indexList;

    public InternalSorter(DataMapSerializer serializer, List<SortIndex> indexList) {
        this.serializer = serializer;
        this.indexList = indexList;
    }

    /**
     * Sorts the records and serializes the rows not serialized yet.
     */
    public void sort() throws SortException {
        Collections.sort(indexList);
        try {
            for (SortIndex index : indexList) {
                index.serialize(serializer);
            }
        }
        catch (IOException e) {
            throw new SortException(e);
        }
    }

    public Iterator<DataMap> getRowIterator() {
        return rows(serializer, getSortIndexIterator());
    }

    public Iterator<SortIndex> getSortIndexIterator() {
        return indexList.iterator();
    }

    /**
     * The rows of the records, deserialized one at a time as the iteration goes.
     */
    static Iterator<DataMap> rows(final DataMapSerializer serializer, final Iterator<SortIndex> indexes) {
        return new Iterator<DataMap>() {
            @Override
            public boolean hasNext() {
                return indexes.hasNext();
            }

            @Override
            public DataMap next() {
                try {
                    return serializer.deserialize(indexes.next().getData());
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
