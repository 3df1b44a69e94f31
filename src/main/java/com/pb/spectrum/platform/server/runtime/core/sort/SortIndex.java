package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.SortColumn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;

/**
 * One record to sort: its key values, its serialized bytes, the order sign and the null
 * precedence of each key. Records compare key by key; a null goes before all values for
 * NULLS_FIRST and after all values for NULLS_LAST, whatever the order, and is the lowest value
 * otherwise.
 */
public class SortIndex implements Comparable<SortIndex> {

    /**
     * What {@link #read} returns at the end of a run.
     */
    static final SortIndex END_OF_RUN = new SortIndex(null, new Comparable[0], new int[0]);

    private static final int END_OF_RUN_MARKER = -1;

    private final Comparable[] keys;
    private final int[] orders;
    private NullPrecedenceType[] nullPrecedences;
    private byte[] data;
    private DataMap row;

    /**
     * A record for a row: its keys are the row's values of the columns.
     */
    public SortIndex(byte[] data, DataMap row, SortColumn[] columns, int[] orders) {
        this.data = data;
        this.row = row;
        this.orders = orders;
        this.keys = new Comparable[columns.length];
        this.nullPrecedences = new NullPrecedenceType[columns.length];
        for (int i = 0; i < columns.length; i++) {
            keys[i] = (Comparable) row.get(columns[i].getName());
            nullPrecedences[i] = columns[i].getNullPrecedence();
        }
    }

    public SortIndex(byte[] data, Comparable[] keys, int[] orders) {
        this.data = data;
        this.keys = keys;
        this.orders = orders;
    }

    public void setNullPrecedences(NullPrecedenceType[] nullPrecedences) {
        this.nullPrecedences = nullPrecedences;
    }

    /**
     * The serialized record; null for a row not serialized yet.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Serializes the row this record was built from, if any, and drops the row.
     */
    public void serialize(DataMapSerializer serializer) throws IOException {
        if (row != null) {
            data = serializer.serialize(row);
            row = null;
        }
    }

    public static int signum(int value) {
        return Integer.signum(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(SortIndex other) {
        for (int i = 0; i < keys.length; i++) {
            Comparable key = keys[i];
            Comparable otherKey = other.keys[i];
            int result;
            if (key == null || otherKey == null) {
                if (key == otherKey) {
                    continue;
                }
                NullPrecedenceType precedence = nullPrecedences == null ? null : nullPrecedences[i];
                int nullFirst = precedence == NullPrecedenceType.NULLS_FIRST ? -1
                        : precedence == NullPrecedenceType.NULLS_LAST ? 1 : -orders[i];
                result = key == null ? nullFirst : -nullFirst;
            } else {
                result = signum(key.compareTo(otherKey)) * orders[i];
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Writes one record: the Java-serialized keys and the data, each length-prefixed.
     */
    public static void write(SortIndex index, SortColumn[] columns, DataOutputStream out) throws IOException {
        ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
        ObjectOutputStream keyStream = new ObjectOutputStream(keyBytes);
        keyStream.writeObject(index.keys);
        keyStream.close();
        out.writeInt(keyBytes.size());
        keyBytes.writeTo(out);
        if (index.data == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(index.data.length);
            out.write(index.data);
        }
    }

    public static void writeEndOfRun(DataOutputStream out) throws IOException {
        out.writeInt(END_OF_RUN_MARKER);
    }

    /**
     * Reads the next record written by {@link #write}, giving it the orders and null precedences
     * shared by the records of one sort.
     *
     * @return the record, {@link #END_OF_RUN} at the end of a run, or null at the end of the
     *         stream
     */
    static SortIndex read(DataInputStream in, int[] orders, NullPrecedenceType[] nullPrecedences)
            throws IOException {
        int keyLength;
        try {
            keyLength = in.readInt();
        }
        catch (EOFException e) {
            return null;
        }
        if (keyLength == END_OF_RUN_MARKER) {
            return END_OF_RUN;
        }
        byte[] keyBytes = new byte[keyLength];
        in.readFully(keyBytes);
        Comparable[] keys;
        try (ObjectInputStream keyStream = new ClassLoaderObjectInputStream(
                Thread.currentThread().getContextClassLoader(), new ByteArrayInputStream(keyBytes))) {
            keys = (Comparable[]) keyStream.readObject();
        }
        catch (ClassNotFoundException e) {
            throw new IOException("Unable to locate class: " + e.getMessage(), e);
        }
        int dataLength = in.readInt();
        byte[] data = null;
        if (dataLength >= 0) {
            data = new byte[dataLength];
            in.readFully(data);
        }
        SortIndex index = new SortIndex(data, keys, orders);
        index.setNullPrecedences(nullPrecedences);
        return index;
    }
}
