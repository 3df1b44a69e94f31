package com.pb.spectrum.platform.server.runtime.core.sort;

/**
 * The value types the serializer writes, each tagged by the byte written before the value.
 */
public enum DataMapType {
    STRING(1),
    INTEGER(2),
    LONG(3),
    FLOAT(4),
    DOUBLE(5),
    BOOLEAN(6),
    DATE(7),
    DATETIME(8),
    TIME(9),
    BIGDECIMAL(10),
    NULL(11),
    BYTEARRAY(12),
    OBJECT(13);

    private final byte value;

    DataMapType(int value) {
        this.value = (byte) value;
    }

    public byte value() {
        return value;
    }

    /**
     * @return the type tagged by this byte, or OBJECT for a byte no type uses
     */
    public static DataMapType getType(byte value) {
        for (DataMapType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return OBJECT;
    }
}
