package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a front-end for the internal and external sorters.
 * It starts with an InternalRowSorter and switches to the ExternalRowSorter
 * as needed.
 * 
 */
public class RowSorterImpl implements RowSorter, SortIndexRowSorter {

    private static Logger logger = LoggerFactory.getLogger(RowSorterImpl.class);

    private List<SortColumn> sortColumns;
    private RowSorter sorter;
    private int internalSortThreshold;
    private int nTempFiles;
    private boolean useCompressedStream;
    private DataMapFactory dataMapFactory;
    private String tmpDir;

    /**
     * Constructor
     * 
     * @param sortColumns A list of SortColumn's that represent the columns to be sorted
     * @param internalCacheSize The maximum number of rows to hold in memory at one time for sorting
     * @param externalCacheSize Half of this value is used as the number of temp files for the external sort
     * @param  useCompressedStream Indicates if the stream should be compressed
     */
    RowSorterImpl(List<SortColumn> sortColumns, int internalCacheSize, int externalCacheSize,
            boolean useCompressedStream, NullPrecedenceType globalNullPrecedence, DataMapFactory dataMapFactory, String tmpDir) {
        assert sortColumns != null;

        // This must run before the InternalRowSorter is built, because the sorters copy null
        // precedences in their constructors.
        setSortColumnsWithFinalNullPrecedence(sortColumns, globalNullPrecedence);

        this.sorter = new InternalRowSorter(sortColumns, dataMapFactory);

        this.internalSortThreshold = internalCacheSize;
        // Integer division means an externalCacheSize below 2 gives zero temp files.
        this.nTempFiles = externalCacheSize / 2;
        this.useCompressedStream = useCompressedStream;
        this.dataMapFactory = dataMapFactory;

        this.tmpDir = tmpDir;
        
        if (logger.isDebugEnabled()) {
            logger.debug("RowSorter settings: " +
                    "  internalCacheSize=" + internalCacheSize +
                    "    externalCacheSize=" + externalCacheSize +
                    "   useCompressedStream=" + useCompressedStream +
                    "   sortColumns=" + sortColumns);
        }
    }

    private void setSortColumnsWithFinalNullPrecedence(List<SortColumn> sortColumns,
                                                       NullPrecedenceType globalNullPrecedence)
    {
        for (SortColumn sortcolumn : sortColumns)
        {
            if (sortcolumn.getNullPrecedence() == NullPrecedenceType.DEFAULT)
            {
                sortcolumn.setNullPrecedence(globalNullPrecedence);
            }
        }
        this.sortColumns = sortColumns;
    }

    public void add(Map data) throws SortException
    {
        add(dataMapFactory.create(data));
    }

    public void add(DataMap dataMap) throws SortException
    {
        if (sorter == null) {
            // create ExternalRowSorter if internalSortThreshold is negative
            this.sorter = internalSortThreshold >= 0 ? new InternalRowSorter(sortColumns, dataMapFactory) : new ExternalRowSorter(
                    sortColumns, internalSortThreshold, nTempFiles, useCompressedStream, dataMapFactory, tmpDir);
        }

        // Example with a threshold of 1000: the first 1000 rows stay in memory. On the 1001st add,
        // those rows are written as one run and the new row goes into the external buffer. A
        // negative threshold switches on the very first add.
        switchToExternalAtThreshold();

        sorter.add(dataMap);
    }

    private void switchToExternalAtThreshold() {
        if (sorter instanceof InternalRowSorter && sorter.getCount() >= internalSortThreshold) {
            logger.debug("External Sorter: {} -> {}", sorter.getCount(), internalSortThreshold);

            List<SortIndex> indexList = ((InternalRowSorter) sorter).getRows();
            sorter = new ExternalRowSorter(sortColumns, internalSortThreshold, nTempFiles, useCompressedStream, dataMapFactory, tmpDir);
            ((ExternalRowSorter) sorter).addAll(indexList);
        }
    }

    @Override
    public void resetSortData() {
        sorter.resetSortData();
    }

    public void sort() throws SortException
    {
        logger.debug("Sorting {} rows", sorter.getCount());

        if (sorter == null) {
            throw new IllegalStateException("No rows have been added to sorter");
        }

        sorter.sort();
    }

    public Iterator getRowIterator()
    {
        return sorter.getRowIterator();
    }

    public long getCount()
    {
        return sorter.getCount();
    }

    /**
     * The cast holds because both sorters created here implement SortIndexRowSorter.
     */
    @Override
    public Iterator<SortIndex> getSortIndexIterator() {
        return ((SortIndexRowSorter) sorter).getSortIndexIterator();
    }

    /**
     * Rows added this way switch to the external sorter at the same threshold as add(DataMap).
     */
    @Override
    public void add(Comparable[] keys, byte[] bytes) throws SortException {
        switchToExternalAtThreshold();
       ((SortIndexRowSorter)sorter).add(keys, bytes);
    }
}
