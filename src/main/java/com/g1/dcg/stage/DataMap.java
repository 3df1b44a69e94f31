package com.g1.dcg.stage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row: field name to value, in the order the fields were put.
 */
public class DataMap extends LinkedHashMap<String, Object> {

    public DataMap() {
    }

    public DataMap(Map<String, ?> values) {
        super(values);
    }

    /**
     * A shallow copy: the values themselves are shared.
     */
    @Override
    public DataMap clone() {
        return new DataMap(this);
    }
}
