package com.g1.dcg.stage;

import java.util.Map;

/**
 * Creates the rows that the sorters and serializers hand back.
 */
public class DataMapFactory {

    public DataMap create() {
        return new DataMap();
    }

    public DataMap create(Map<String, ?> values) {
        return new DataMap(values);
    }
}
