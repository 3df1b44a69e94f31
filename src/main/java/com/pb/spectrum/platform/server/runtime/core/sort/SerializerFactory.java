package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMapFactory;

/**
 * Creates the serializer the sorters use for their rows.
 */
public final class SerializerFactory {

    private SerializerFactory() {
    }

    public static DataMapSerializer createSerializer(DataMapFactory dataMapFactory) {
        return new ObjectDataMapSerializer(dataMapFactory);
    }
}
