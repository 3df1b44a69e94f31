package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.SortColumn;

import java.util.List;

/**
 * Holds the sorter settings and creates row sorters with them.
 */
public class RowSorterFactory {

    private final int internalCacheSize;
    private final int externalCacheSize;
    private final boolean useCompressedStream;
    private final NullPrecedenceType globalNullPrecedence;
    private final String tmpDir;

    /**
     * @param internalCacheSize the number of rows sorted in memory before switching to temp files
     * @param externalCacheSize twice the number of temp files for the external sort (at least 2)
     * @param useCompressedStream whether the temp files are gzip-compressed
     * @param globalNullPrecedence where nulls go for sort columns whose precedence is DEFAULT
     * @param tmpDir the directory of the temp files
     */
    public RowSorterFactory(int internalCacheSize, int externalCacheSize, boolean useCompressedStream,
            NullPrecedenceType globalNullPrecedence, String tmpDir) {
        this.internalCacheSize = internalCacheSize;
        this.externalCacheSize = externalCacheSize;
        this.useCompressedStream = useCompressedStream;
        this.globalNullPrecedence = globalNullPrecedence;
        this.tmpDir = tmpDir;
    }

    /**
     * Sort columns whose null precedence is DEFAULT are given the global one.
     */
    public RowSorterImpl createRowSorter(List<SortColumn> sortColumns, DataMapFactory dataMapFactory) {
        return new RowSorterImpl(sortColumns, internalCacheSize, externalCacheSize, useCompressedStream,
                globalNullPrecedence, dataMapFactory, tmpDir);
    }
}
