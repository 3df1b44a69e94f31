/*
 * Sorts rows entirely in memory. Every add wraps the row in a SortIndex and appends it to one
 * list, sort() hands that list to InternalSorter, and the row and sort index iterators come from
 * that sorter afterwards. Adding or sorting again is refused until resetSortData clears the list
 * and drops the sorter.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * A sort that uses memory.  This is the fastest method for sorting records, but limited by amount of memory available.
 *  
 */
public class InternalRowSorter implements RowSorter, SortIndexRowSorter {

    private List<SortColumn> sortColumns = null;
    private List<SortIndex> indexList;
    private int[] orders = null;
    private NullPrecedenceType[] nullPrecedences;
    private DataMapSerializer serializer;
    private InternalSorter sort;
    private DataMapFactory dataMapFactory;

    public InternalRowSorter(List<SortColumn> sortColumns, DataMapFactory dataMapFactory)
    {
        // The assert only runs with assertions enabled; otherwise a null list fails on the size()
        // call below.
        assert sortColumns != null;
        this.sortColumns = sortColumns;

        this.serializer = SerializerFactory.createSerializer(dataMapFactory);

        // set orders array to normalized values
        this.orders = new int[sortColumns.size()];
        for (int i=0; i<sortColumns.size(); i++) {
        	this.orders[i] = SortIndex.signum(sortColumns.get(i).getOrder());        	
        }

        nullPrecedences = new NullPrecedenceType[sortColumns.size()];
        for (int i=0; i<sortColumns.size(); i++) {
        	nullPrecedences[i] =  sortColumns.get(i).getNullPrecedence(); 
        }
        
        indexList = new ArrayList<SortIndex>();
        this.dataMapFactory = dataMapFactory;
    }

    public void add(DataMap dataMap) throws SortException
    {
        if (isSorted()) {
            throw new SortException("Cannot add rows after sorting has taken place");            
        }
       
        SortIndex index = new SortIndex(null, dataMap, sortColumns
                .toArray(new SortColumn[sortColumns.size()]), orders);
        indexList.add(index);
    }

    public void add(Map data) throws SortException {
        add(dataMapFactory.create(data));
    }

    @Override
    public void resetSortData() {
        //dereference these variables
        sort = null;
        
        if (indexList != null) {
            indexList.clear();
        }
    }

    public void sort() throws SortException
    {
        if (isSorted()) {
            throw new SortException("Cannot sort again after sorting has taken place");
        }

        sort = new InternalSorter(serializer, indexList);
        sort.sort();
    }
    
    public Iterator getRowIterator()
    {
        //only iterable after sort() has been called
        if (!isSorted()) {
            throw new RuntimeException("Values have not been sorted yet. Call sort() before requesting iterator.");
        }

        return sort.getRowIterator();
    }

    /**
     * The count is the list size, so it drops to 0 after resetSortData.
     */
    public long getCount()
    {
        return indexList.size();
    }
    
    private boolean isSorted()
    {
        return sort != null;
    }

    
    /**
     * Returns the live list rather than a copy; RowSorterImpl uses it to move buffered rows into
     * an ExternalRowSorter.
     */
    public List getRows() {
        return indexList;
    }

    /**
     * Needs sort() to have run first, since sort is null until then.
     */
    @Override
    public Iterator<SortIndex> getSortIndexIterator() {
        return sort.getSortIndexIterator();
    }

    /**
     * Rows added as raw keys and bytes carry the column null precedences on their SortIndex.
     */
    @Override
    public void add(Comparable[] keys, byte[] bytes) throws SortException {
        if (isSorted()) {
            throw new SortException("Cannot add rows after sorting has taken place");            
        }
        SortIndex index = new SortIndex(bytes, keys, orders);
        index.setNullPrecedences(nullPrecedences);
        indexList.add(index);
    }
}
