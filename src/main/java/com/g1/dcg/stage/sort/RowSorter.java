package com.g1.dcg.stage.sort;

import com.g1.dcg.stage.DataMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Sorts rows by a list of sort columns: rows are added, sorted once and then iterated in order.
 */
public interface RowSorter {

    void add(Map data) throws SortException;

    void add(DataMap dataMap) throws SortException;

    /**
     * Sorts the rows added so far. Rows can no longer be added afterwards.
     */
    void sort() throws SortException;

    /**
     * Drops the rows and the sort result, so the sorter can be used again.
     */
    void resetSortData();

    /**
     * The sorted rows, as DataMaps. Valid only after sort().
     */
    Iterator getRowIterator();

    long getCount();
}
