/*
 * Tests RowSorterImpl as made by RowSorterFactory. Rows or pre-keyed records are added, sorted by
 * the given columns with per-column or global null precedence, and read back; rows spill to temp
 * files once the threshold is passed. Most tests repeat with a large and a tiny threshold, so the
 * in-memory and spilled paths must give the same result. The temporary folder is the sorter's temp
 * directory, so counting its entries shows when spilling happens and that no files remain after
 * reading.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import static com.g1.dcg.stage.sort.NullPrecedenceType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RowSorterImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * threshold is the number of rows held in memory before a spill, gz turns on compressed temp
     * files, and global is the null precedence for columns that set none of their own.
     */
    private RowSorterImpl sorter(int threshold, boolean gz, NullPrecedenceType global, SortColumn... cols) {
        return new RowSorterFactory(threshold, 4, gz, global, tmp.getRoot().getPath())
                .createRowSorter(asList(cols), new DataMapFactory());
    }

    private static DataMap row(Object a, Object b, int id) {
        DataMap row = new DataMap();
        row.put("a", a);
        row.put("b", b);
        row.put("id", id);
        return row;
    }

    /**
     * Adds every row, sorts, then drains the iterator; once this returns, the spill test expects
     * no temp files to be left.
     */
    private static List<Object> sortAll(RowSorterImpl s, List<? extends Map> rows) throws SortException {
        for (Map row : rows) {
            s.add(row);
        }
        s.sort();
        List<Object> out = new ArrayList<>();
        s.getRowIterator().forEachRemaining(out::add);
        return out;
    }

    /**
     * Rows carry only a, with b null and id 0; the a values are returned in sorted order.
     */
    private List<Object> column(RowSorterImpl s, Object... as) throws SortException {
        List<DataMap> rows = new ArrayList<>();
        for (Object a : as) {
            rows.add(row(a, null, 0));
        }
        List<Object> out = new ArrayList<>();
        for (Object row : sortAll(s, rows)) {
            out.add(((Map) row).get("a"));
        }
        return out;
    }

    private int tmpFiles() {
        return tmp.getRoot().list().length;
    }

    @Test
    public void sortsRowsByColumns() throws Exception {
        RowSorterImpl s = sorter(10, false, DEFAULT, new SortColumn("a", 1), new SortColumn("b", -1));
        // a ascending, then b descending: the two a=1 rows come out y before x, followed by (2,
        // z).
        assertEquals(asList(row(1, "y", 2), row(1, "x", 0), row(2, "z", 1)),
                sortAll(s, asList(row(1, "x", 0), row(2, "z", 1), row(1, "y", 2))));
    }

    @Test
    public void spillsAtThresholdIntoSeveralRunsPerFileInMemoryOrder() throws Exception {
        // Fixed seed. About one value in five of a and of b is null, and with only ten values
        // each, many rows tie on both keys. Comparing whole rows, id included, means tied rows
        // must come out in the same order from memory and from spilled runs.
        Random r = new Random(7);
        List<DataMap> rows = new ArrayList<>();
        for (int i = 0; i < 10000; i++) {
            rows.add(row(r.nextInt(5) == 0 ? null : r.nextInt(10), r.nextInt(5) == 0 ? null : "" + r.nextInt(10), i));
        }
        // A threshold of 20000 keeps all 10000 rows in memory and gives the reference order.
        List<Object> inMemory = sortAll(sorter(20000, false, NULLS_FIRST, new SortColumn("a", 1),
                new SortColumn("b", -1, NULLS_LAST)), rows);
        RowSorterImpl s = sorter(100, false, NULLS_FIRST, new SortColumn("a", 1), new SortColumn("b", -1, NULLS_LAST));
        for (DataMap row : rows.subList(0, 100)) {
            s.add(row);
        }
        // 100 rows fit under the threshold; the 101st causes the first spill, which creates one
        // temp file.
        assertEquals(0, tmpFiles());
        s.add(rows.get(100));
        assertEquals(1, tmpFiles());
        assertEquals(inMemory, sortAll(s, rows.subList(101, 10000)));
        assertEquals(0, tmpFiles());
    }

    @Test
    public void placesNullsByColumnThenGlobalPrecedence() throws Exception {
        for (int threshold : new int[] {10, 1}) {
            // With a descending, a column's own precedence wins over the global one, a column with
            // none takes the global one, and with DEFAULT in both places nulls come last.
            // Threshold 1 sends each case through the spilled path.
            assertEquals(asList(null, 3, 2, 1), column(sorter(threshold, false, DEFAULT, new SortColumn("a", -1, NULLS_FIRST)), 2, null, 1, 3));
            assertEquals(asList(3, 2, 1, null), column(sorter(threshold, false, NULLS_FIRST, new SortColumn("a", -1, NULLS_LAST)), 2, null, 1, 3));
            assertEquals(asList(null, 3, 2, 1), column(sorter(threshold, false, NULLS_FIRST, new SortColumn("a", -1)), 2, null, 1, 3));
            assertEquals(asList(3, 2, 1, null), column(sorter(threshold, false, DEFAULT, new SortColumn("a", -1)), 2, null, 1, 3));
        }
    }

    @Test
    public void compressesTempFiles() throws Exception {
        RowSorterImpl s = sorter(2, true, DEFAULT, new SortColumn("a", 1));
        s.add(row(3, null, 0));
        s.add(row(1, null, 0));
        s.add(row(2, null, 0));
        // The third add passes threshold 2 and spills. The first two bytes read little-endian as
        // 0x8b1f, that is 0x1f then 0x8b, the gzip magic number.
        byte[] head = Files.readAllBytes(tmp.getRoot().listFiles()[0].toPath());
        assertEquals(0x8b1f, (head[0] & 0xff) | (head[1] & 0xff) << 8);
        // Sorting merges the spilled rows with the 4 still held in memory.
        assertEquals(asList(1, 2, 3, 4), column(s, 4));
    }

    @Test
    public void resetsForReuse() throws Exception {
        for (int threshold : new int[] {10, 2}) {
            RowSorterImpl s = sorter(threshold, false, DEFAULT, new SortColumn("a", 1));
            assertEquals(asList(3, 4, 5), column(s, 5, 4, 3));
            // After resetSortData the count is 0 and the same sorter sorts a new set; threshold 2
            // repeats this after a spill.
            s.resetSortData();
            assertEquals(0, s.getCount());
            assertEquals(asList(1, 2), column(s, 2, 1));
        }
    }

    @Test
    public void refusesAddAfterSortSortTwiceAndIteratingBeforeSort() throws Exception {
        for (int threshold : new int[] {10, 1}) {
            RowSorterImpl s = sorter(threshold, false, DEFAULT, new SortColumn("a", 1));
            s.add(row(1, null, 0));
            s.add(row(2, null, 0));
            // Iterating before sort fails; after sort, both another add and a second sort fail
            // with SortException.
            assertThrows(RuntimeException.class, s::getRowIterator);
            s.sort();
            assertThrows(SortException.class, () -> s.add(row(3, null, 0)));
            assertThrows(SortException.class, s::sort);
        }
    }

    @Test
    public void sortsPreKeyedRecordsInMemoryAndSpilled() throws Exception {
        // Key arrays follow column order (a, b), and the data byte i+1 labels record i.
        Comparable[][] keys = {{2, "x"}, {null, "y"}, {2, null}, {1, "x"}, {null, null}, {2, "w"}};
        for (int threshold : new int[] {10, 2}) {
            RowSorterImpl s = sorter(threshold, false, NULLS_FIRST, new SortColumn("a", -1), new SortColumn("b", 1, NULLS_LAST));
            for (int i = 0; i < keys.length; i++) {
                s.add(keys[i], new byte[] {(byte) (i + 1)});
            }
            // With threshold 2, the six records leave two temp files before sort; threshold 10
            // leaves none.
            assertEquals(threshold == 2 ? 2 : 0, tmpFiles());
            s.sort();
            List<Byte> out = new ArrayList<>();
            s.getSortIndexIterator().forEachRemaining(index -> out.add(index.getData()[0]));
            // a descending has no precedence of its own, so global NULLS_FIRST puts a=null first:
            // (null, y) is 2, then (null, null) is 5, since b is ascending with nulls last. Then
            // for a=2 come w (6), x (1) and null (3), and last a=1 (4).
            assertEquals(asList((byte) 2, (byte) 5, (byte) 6, (byte) 1, (byte) 3, (byte) 4), out);
        }
    }
}
