/*
 * Turns a DataMap into a byte array and back by writing one tagged value per known column.
 * serialize adds the map's keys to a column list kept by this instance, then writes a type tag
 * byte and the value for each column in list order. Where the map has no value for a column it
 * writes a NULL tag. deserialize reads the tag and value pairs in order and puts each one under
 * the column at the same position, so bytes must be read back by the same instance whose column
 * list produced them.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;

/**
 * Class responsible for reading and writing DataMaps to a stream.
 * 
 */
public class ObjectDataMapSerializer implements DataMapSerializer {

    /**
     * Shared across calls and filled by serialize; values are matched to columns purely by
     * position.
     */
    private ColumnList columnList = new ColumnList();
    private DataMapFactory dataMapFactory;
    
    public ObjectDataMapSerializer( DataMapFactory dataMapFactory ) {
        this.dataMapFactory = dataMapFactory;
    }

    public ColumnList getColumnList() {
        return columnList;
    }
    

    /**
     * Reads until no bytes remain, so a row written while the column list was shorter yields only
     * as many entries as values were written for it.
     */
    public DataMap deserialize(byte[] bytes) throws IOException {
        ObjectInputStream stream = null;
        try {
            DataMap dataMap = dataMapFactory.create();
            
            ByteArrayInputStream is = new ByteArrayInputStream(bytes);
            // The ObjectInputStream reads the stream header that ObjectOutputStream wrote in
            // serialize; the context class loader resolves the classes of OBJECT values.
            stream = new ClassLoaderObjectInputStream(Thread.currentThread().getContextClassLoader(), is);

            Object val = null;
            int i = 0;
            while (stream.available() > 0) {
                DataMapType type = DataMapType.getType(stream.readByte());                

                switch (type) {
                case STRING:
                    val = stream.readUTF();
                    break;
                case INTEGER:
                    val = stream.readInt();
                    break;
                case LONG:
                    val = stream.readLong();
                    break;
                case FLOAT:
                    val = stream.readFloat();
                    break;
                case DOUBLE:
                    val = stream.readDouble();
                    break;
                case BOOLEAN:
                    val = stream.readBoolean();
                    break;
                case DATE:
                    // Date, DateTime and Time are rebuilt from the single long written for each;
                    // for Time that long is its milliseconds of day.
                    val = new Date(stream.readLong());
                    break;
                case DATETIME:
                    val = new DateTime(stream.readLong());
                    break;
                case TIME:
                    val = new Time(stream.readLong());
                    break;
                case BIGDECIMAL:
                    // BigDecimal is carried as its string form, which keeps its exact value and
                    // scale.
                    val = new BigDecimal(stream.readUTF());
                    break;
                case NULL:
                    val = null;
                    break;
                case BYTEARRAY:
                    int size = stream.readInt();
                    byte[] valBytes = new byte[size];
                    stream.readFully(valBytes);
                    val = valBytes;
                    break;
                // Tags not listed above fall through to readObject together with OBJECT.
                case OBJECT:
                default:
                    val = stream.readObject();
                    break;
                }
                dataMap.put(columnList.get(i), val);
                i++;
            }
            return dataMap;
        }
        catch (ClassNotFoundException e) {
            // A missing class is reported as an IOException, the method's declared failure.
            throw new IOException("Unable to locate class: " + e.getMessage());
        }
        finally {
            if (stream != null) {
                stream.close();
            }            
        }
    }
    
    public byte[] serialize(DataMap map) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        
        //do handling on the root level of the dataMap to get any keys added to the columnList
        for (String dataMapKey : map.keySet()) {
            // Keys are registered before writing so that a column first seen in this map gets a
            // position.
            columnList.add(dataMapKey);
        }
        
        //Loop through the columnList and write the types and values to the stream
        for (String column : columnList) {
            // Columns the map lacks produce a NULL tag, which keeps later values aligned with
            // their positions.
            Object val = map.get(column);

            if (val != null) {
                // The first matching instanceof wins; values of any other type go through
                // writeObject and must be Serializable.
                if (val instanceof String) {
                    oos.writeByte(DataMapType.STRING.value());
                    oos.writeUTF((String) val);
                } else if (val instanceof Integer) {
                    oos.writeByte(DataMapType.INTEGER.value());
                    oos.writeInt((Integer) val);
                } else if (val instanceof Long) {
                    oos.writeByte(DataMapType.LONG.value());
                    oos.writeLong((Long) val);
                } else if (val instanceof Float) {
                    oos.writeByte(DataMapType.FLOAT.value());
                    oos.writeFloat((Float) val);
                } else if (val instanceof Double) {
                    oos.writeByte(DataMapType.DOUBLE.value());
                    oos.writeDouble((Double) val);
                } else if (val instanceof Boolean) {
                    oos.writeByte(DataMapType.BOOLEAN.value());
                    oos.writeBoolean((Boolean) val);
                } else if (val instanceof Date) {
                    oos.writeByte(DataMapType.DATE.value());
                    oos.writeLong(((Date) val).getTimeInMilliSeconds());
                } else if (val instanceof DateTime) {
                    oos.writeByte(DataMapType.DATETIME.value());
                    oos.writeLong(((DateTime) val).getTimeInMilliSeconds());
                } else if (val instanceof Time) {
                    oos.writeByte(DataMapType.TIME.value());
                    oos.writeLong(((Time) val).getMillisOfDay());
                } else if (val instanceof BigDecimal) {
                    oos.writeByte(DataMapType.BIGDECIMAL.value());
                    oos.writeUTF(val.toString());
                } else if (val instanceof byte[]) {
                    oos.writeByte(DataMapType.BYTEARRAY.value());
                    // Byte arrays are length-prefixed so deserialize can size its buffer and
                    // readFully exactly that many bytes.
                    oos.writeInt(((byte[]) val).length);
                    oos.write((byte[])val);
                } else {
                    // any other type falls back to Java object serialization
                    oos.writeByte(DataMapType.OBJECT.value());
                    oos.writeObject(val);
                }
            } else {
                oos.writeByte(DataMapType.NULL.value());
            }
        }

        // Flushing moves the object stream's buffered data into the byte array before it is copied
        // out.
        oos.flush();
        
        return baos.toByteArray();
    }
    

}
