package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;

import java.io.IOException;

/**
 * Turns rows into bytes and back. Values are stored by column position, so a row reads back
 * only through the serializer that wrote it.
 */
public interface DataMapSerializer {

    byte[] serialize(DataMap map) throws IOException;

    DataMap deserialize(byte[] bytes) throws IOException;

    ColumnList getColumnList();
}
