/*
 * Sorts more rows than fit in memory by buffering SortIndex entries, writing each full buffer as a
 * sorted run to temp files, and merging those files when sorting. The add methods queue entries
 * until the threshold is reached. writeIndex then sorts the buffer and appends it as one run to a
 * temp file chosen round-robin. sort() writes the remainder, closes the outputs and hands the
 * files to ExternalSorter, and only after that can iterators be requested. resetSortData returns
 * the object to the empty, unsorted state.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sorts a collection of values using sorted runs written to temp files.
 * 
 */
public class ExternalRowSorter implements RowSorter, SortIndexRowSorter {

    private static final String INDEX_INPUT_FILENAME = "tmpsorter_index";

    private int internalSortThreshold;
    private int nTempFiles;
    private List<SortColumn> sortColumns = null;
    private int[] orders = null;
    private NullPrecedenceType[] nullPrecedences;
    private ArrayList<File> indexFiles = null;
    private ArrayList<DataOutputStream> indexOutputs = null;
    private long rows = 0;
    private ArrayList<SortIndex> indexElements;
    private DataMapSerializer serializer;
    private boolean useCompressedStream;
    private ExternalSorter sort;
    private int counter;
    private DataMapFactory dataMapFactory;
    private boolean multipleRuns = false;
    /**
     * Set once every temp file has received a run; the next writeIndex turns it into multipleRuns.
     */
    private boolean multipleRunsMarker;
    private String tmpDir;

    /**
     * Creates the temp directory if it is missing and throws a RuntimeException if it cannot.
     * nTempFiles must be at least 1, since writeIndex picks a file by counter modulo nTempFiles.
     */
    ExternalRowSorter(List<SortColumn> sortColumns, int internalSortThreshold, int nTempFiles, boolean useCompressedStream,
            DataMapFactory dataMapFactory, String tmpDir) {
        this.useCompressedStream = useCompressedStream;

        this.serializer = SerializerFactory.createSerializer(dataMapFactory);
        this.internalSortThreshold = internalSortThreshold;
        this.nTempFiles = nTempFiles;
        this.sortColumns = sortColumns;
        this.dataMapFactory = dataMapFactory;

        // set orders array to normalized values
        orders = new int[sortColumns.size()];
        for (int i = 0; i < sortColumns.size(); i++) {
            orders[i] = SortIndex.signum(sortColumns.get(i).getOrder());
        }

        nullPrecedences = new NullPrecedenceType[sortColumns.size()];
        for (int i = 0; i < sortColumns.size(); i++) {
            nullPrecedences[i] = sortColumns.get(i).getNullPrecedence();
        }

        indexElements = new ArrayList<SortIndex>(internalSortThreshold);

        counter = 0;

        indexFiles = new ArrayList<File>();
        indexOutputs = new ArrayList<DataOutputStream>(nTempFiles);

        this.tmpDir = tmpDir;

        File tmpDirFile = new File(tmpDir);
        if (!tmpDirFile.exists() && !tmpDirFile.mkdirs()) {
            throw new RuntimeException("Unable to create sort temp directory " + tmpDirFile.getAbsolutePath());
        }
    }

    public void add(Map data) throws SortException {
        add(dataMapFactory.create(data));
    }

    /**
     * Appends the whole list to the buffer and writes it out at once, whatever its size, so these
     * rows form a single sorted run together with anything already buffered; any failure is
     * rethrown unchecked.
     */
    public void addAll(List<SortIndex> list) {
        try {

            indexElements.addAll(list);
            rows += list.size();

            // write this data set to disk now
            writeIndex();

        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void add(DataMap dataMap) throws SortException {

        // Adding is refused while a sort result exists; resetSortData drops it so rows can be
        // added again.
        if (isSorted()) {
            throw new SortException("Cannot add rows after sorting has taken place");
        }

        try {

            SortIndex sortIndex =
                    new SortIndex(null, dataMap, sortColumns.toArray(new SortColumn[sortColumns.size()]), orders);

            indexElements.add(sortIndex);
            rows++;

            // The buffer is flushed as soon as it reaches the threshold, so with a threshold of
            // 1000 the 1000th add writes a run of 1000 rows and starts an empty buffer.
            if (indexElements.size() >= internalSortThreshold) {
                writeIndex();
            }

        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Closes any open temp-file outputs, clears the lists and counters and drops the finished sort,
     * so rows may be added again afterwards.
     */
    @Override
    public void resetSortData() {
        // dereference these variables
        sort = null;
        rows = 0;
        counter = 0;
        multipleRuns = false;
        multipleRunsMarker = false;

        if (indexElements != null) {
            indexElements.clear();
        }
        if (indexFiles != null) {
            indexFiles.clear();
        }
        if (indexOutputs != null) {
            // Closed first, as a failed write or add can leave them open.
            for (DataOutputStream indexOutput : indexOutputs) {
                StreamFactory.silentClose(indexOutput);
            }
            indexOutputs.clear();
        }
        
    }


    @Override
    public void sort() throws SortException {
        if (isSorted()) {
            throw new SortException("Cannot sort again after sorting has taken place");
        }

        try {
            // The inner finally closes every index output even when the last write fails, so
            // ExternalSorter is only given closed files; an IOException from either step becomes a
            // SortException.
            try {
                // write final index to disk
                if (indexElements.size() > 0) {
                    writeIndex();
                }
            }
            finally {
                // close the index outputs, also when the final write fails
                for (DataOutputStream indexOutput : indexOutputs) {
                    StreamFactory.silentClose(indexOutput);
                }
            }

            // perform sort
            sort = new ExternalSorter(serializer, indexFiles, sortColumns.toArray(new SortColumn[sortColumns
                    .size()]), rows, useCompressedStream, multipleRuns, tmpDir);
            sort.sort();

        }
        catch (IOException e) {
            throw new SortException(e);
        }

    }

    /**
     * Throws until sort() has produced a result.
     */
    @Override
    public Iterator getRowIterator() {
        

        // only callable after sort has been called
        if (!isSorted()) {
            throw new RuntimeException("Values have not been sorted yet. Call sort() before requesting iterator.");
        }

        return sort.getRowIterator();
    }

    @Override
    public long getCount() {
        // Counts every added row, including those already written to temp files.
        return rows;
    }

    private boolean isSorted() {
        return sort != null;
    }

    private void writeIndex() throws IOException {
        // multipleRuns is set only when a write comes after a full round, so it means some file
        // really holds more than one run. With nTempFiles 3, writes one to three create files 0 to
        // 2 and reset counter to 0; the fourth write sets the flag and appends a second run to
        // file 0.
        if (multipleRunsMarker) {
            multipleRuns = true;
        }

        // This is true only during the first round, when the slot has no file yet; later rounds
        // reuse the open streams.
        if (counter >= indexFiles.size()) {
            File indexFile = File.createTempFile(INDEX_INPUT_FILENAME, null,
                    new File(tmpDir));
            indexFile.deleteOnExit();
            DataOutputStream indexOutput = StreamFactory.getDataOutputStream(indexFile, useCompressedStream);
            indexFiles.add(indexFile);
            indexOutputs.add(indexOutput);
        }

        DataOutputStream indexOutput = indexOutputs.get(counter % nTempFiles);

        // sort the array
        SortIndex[] run = new SortIndex[indexElements.size()];
        indexElements.toArray(run);

        // write the data
        Arrays.sort(run);
        for (SortIndex index : run) {
            // Entries with no serialized data, such as those added from a DataMap, are serialized
            // with the shared serializer before being written.
            if(index.getData() == null){
                index.serialize(serializer);
            }
            SortIndex.write(index, sortColumns.toArray(new SortColumn[sortColumns.size()]), indexOutput);
        }
        // The end-of-run marker separates consecutive runs inside one file, which is what lets a
        // file hold several runs.
        SortIndex.writeEndOfRun(indexOutput);

        // this is needed to flush the index buffer that will be used for the next run
        indexOutput.flush();

        indexElements = new ArrayList<SortIndex>(internalSortThreshold);
        counter++;

        /*
         * once every temp file has received a run, start again with the first file;
         * the next write will then add a further run to a file that already has one
         */
        if (counter > 0 && counter % nTempFiles == 0) {
            counter = 0;
            multipleRunsMarker = true;
        }

    }

    public boolean isMultipleRuns() {
        return multipleRuns;
    }

    /**
     * Like getRowIterator, this needs sort() to have run, since sort is null before that.
     */
    @Override
    public Iterator<SortIndex> getSortIndexIterator() {
        return sort.getSortIndexIterator();
    }

    /**
     * Entries built from raw keys and bytes get the column null precedences set on them; otherwise
     * this behaves like add(DataMap), including the flush at the threshold.
     */
    @Override
    public void add(Comparable[] keys, byte[] bytes) throws SortException {
        if (isSorted()) {
            throw new SortException("Cannot add rows after sorting has taken place");
        }

        try {

            SortIndex sortIndex = new SortIndex(bytes, keys, orders);
            sortIndex.setNullPrecedences(nullPrecedences);
            indexElements.add(sortIndex);
            rows++;

            if (indexElements.size() >= internalSortThreshold) {
                writeIndex();
            }

        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
