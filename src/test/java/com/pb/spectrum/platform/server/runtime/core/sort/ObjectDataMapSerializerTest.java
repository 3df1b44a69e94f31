/*
 * Round-trips DataMap rows through ObjectDataMapSerializer, covering each supported value type and
 * bytes written before the same serializer instance had seen later columns.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import static org.junit.Assert.*;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Test;

public class ObjectDataMapSerializerTest {

    private final ObjectDataMapSerializer serializer = new ObjectDataMapSerializer(new DataMapFactory());

    @Test
    public void roundTripsEveryType() throws Exception {
        Object[] values = {"s", new UUID(1, 2), 1, 2L, 3f, 4d, true, new Date(5), new DateTime(6), new Time(7),
                new BigDecimal("8.10"), null, new byte[] {9}};
        DataMap row = new DataMap();
        for (int i = 0; i < values.length; i++) {
            row.put("c" + i, values[i]);
        }
        DataMap back = serializer.deserialize(serializer.serialize(row));
        // equals on byte[] compares identity, so the array is removed and compared by content
        // before the maps are compared. BigDecimal equals also compares scale, so "8.10" must come
        // back with scale 2.
        assertArrayEquals((byte[]) row.remove("c12"), (byte[]) back.remove("c12"));
        assertEquals(row, back);
    }

    @Test
    public void readsRowWrittenBeforeLaterColumnsWithoutThem() throws Exception {
        DataMap first = new DataMap();
        first.put("a", 1);
        // These bytes are taken while only "a" is known; after "b" has been seen, they must still
        // read back as a row without "b".
        byte[] bytes = serializer.serialize(first);
        DataMap second = new DataMap(first);
        second.put("b", "x");
        assertEquals(second, serializer.deserialize(serializer.serialize(second)));
        assertEquals(first, serializer.deserialize(bytes));
    }
}
