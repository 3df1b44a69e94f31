package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.SortColumn;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Merges the sorted runs that ExternalRowSorter wrote to temp files. Run n of the sorter is run
 * n / files of file n % files. Where files hold several runs, each pass merges the i-th run of
 * every file into one run, written round-robin into new temp files, until every file holds at
 * most one run; the iterators then merge those lazily. Ties go to the earlier run, so the result
 * is in the order an in-memory stable sort gives. The result can be iterated once: its files are
 * deleted when the iteration ends.
 */
public class ExternalSorter {

    private static final Log log = LogFactory.getLog(ExternalSorter.class);

    private static final String MERGE_FILENAME = "tmpsorter_merge";

    private final DataMapSerializer serializer;
    private final SortColumn[] columns;
    private final int[] orders;
    private final NullPrecedenceType[] nullPrecedences;
    private final long rows;
    private final boolean compressed;
    private final boolean multipleRuns;
    private final String tmpDir;
    private List<File> files;

    public ExternalSorter(DataMapSerializer serializer, List<File> files, SortColumn[] columns, long rows,
            boolean compressed, boolean multipleRuns, String tmpDir) {
        this.serializer = serializer;
        this.files = new ArrayList<File>(files);
        this.columns = columns;
        this.orders = new int[columns.length];
        this.nullPrecedences = new NullPrecedenceType[columns.length];
        for (int i = 0; i < columns.length; i++) {
            orders[i] = SortIndex.signum(columns[i].getOrder());
            nullPrecedences[i] = columns[i].getNullPrecedence();
        }
        this.rows = rows;
        this.compressed = compressed;
        this.multipleRuns = multipleRuns;
        this.tmpDir = tmpDir;
    }

    /**
     * Merges runs in passes until every file holds at most one run.
     */
    public void sort() throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Merging " + rows + " rows in " + files.size() + " files, multiple runs: " + multipleRuns);
        }
        boolean merging = multipleRuns;
        while (merging) {
            // a single file holding every run is spread over two, so that the passes shrink it
            int outputCount = Math.max(2, files.size());
            List<File> outputFiles = new ArrayList<File>();
            List<DataOutputStream> outputs = new ArrayList<DataOutputStream>();
            List<Run> inputs = open();
            int produced = 0;
            try {
                for (PriorityQueue<Run> queue = startRuns(inputs); queue != null; queue = startRuns(inputs)) {
                    if (produced < outputCount) {
                        File file = File.createTempFile(MERGE_FILENAME, null, new File(tmpDir));
                        file.deleteOnExit();
                        outputFiles.add(file);
                        outputs.add(StreamFactory.getDataOutputStream(file, compressed));
                    }
                    DataOutputStream output = outputs.get(produced % outputCount);
                    while (!queue.isEmpty()) {
                        Run run = queue.poll();
                        SortIndex.write(run.head, columns, output);
                        if (run.next()) {
                            queue.add(run);
                        }
                    }
                    SortIndex.writeEndOfRun(output);
                    produced++;
                }
            }
            finally {
                close(inputs);
                for (DataOutputStream output : outputs) {
                    output.close();
                }
            }
            delete();
            files = outputFiles;
            merging = produced > outputCount;
        }
    }

    public Iterator<DataMap> getRowIterator() {
        return InternalSorter.rows(serializer, getSortIndexIterator());
    }

    /**
     * The merged records, read lazily from the files.
     */
    public Iterator<SortIndex> getSortIndexIterator() {
        final List<Run> runs;
        final PriorityQueue<Run> queue;
        try {
            runs = open();
            queue = startRuns(runs);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Iterator<SortIndex>() {
            @Override
            public boolean hasNext() {
                if (queue == null || queue.isEmpty()) {
                    close(runs);
                    delete();
                    return false;
                }
                return true;
            }

            @Override
            public SortIndex next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Run run = queue.poll();
                SortIndex index = run.head;
                try {
                    if (run.next()) {
                        queue.add(run);
                    }
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return index;
            }
        };
    }

    private List<Run> open() throws IOException {
        List<Run> runs = new ArrayList<Run>();
        try {
            for (File file : files) {
                runs.add(new Run(runs.size(), StreamFactory.getDataInputStream(file, compressed)));
            }
        }
        catch (IOException e) {
            close(runs);
            throw e;
        }
        return runs;
    }

    /**
     * Starts the next run of every file not at its end.
     *
     * @return the runs that have records, or null when every file is at its end
     */
    private PriorityQueue<Run> startRuns(List<Run> runs) throws IOException {
        PriorityQueue<Run> queue = new PriorityQueue<Run>();
        boolean started = false;
        for (Run run : runs) {
            if (!run.endOfFile) {
                if (run.next()) {
                    queue.add(run);
                }
                started |= !run.endOfFile;
            }
        }
        return started ? queue : null;
    }

    private static void close(List<Run> runs) {
        for (Run run : runs) {
            StreamFactory.silentClose(run.in);
        }
    }

    private void delete() {
        for (File file : files) {
            if (file.exists() && !file.delete()) {
                log.warn("Unable to delete sort temp file " + file);
            }
        }
    }

    /**
     * The position in one file: the current record of the current run.
     */
    private class Run implements Comparable<Run> {

        private final int fileIndex;
        private final DataInputStream in;
        private SortIndex head;
        private boolean endOfFile;

        Run(int fileIndex, DataInputStream in) {
            this.fileIndex = fileIndex;
            this.in = in;
        }

        /**
         * Reads the next record of the current run, or after its end the first of the next run.
         *
         * @return false at the end of the run or of the file
         */
        boolean next() throws IOException {
            head = SortIndex.read(in, orders, nullPrecedences);
            endOfFile = head == null;
            if (head == SortIndex.END_OF_RUN) {
                head = null;
            }
            return head != null;
        }

        @Override
        public int compareTo(Run other) {
            int result = head.compareTo(other.head);
            return result != 0 ? result : Integer.compare(fileIndex, other.fileIndex);
        }
    }
}
