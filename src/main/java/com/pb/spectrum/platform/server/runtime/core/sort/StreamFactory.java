/*
 * Opens the streams that the sort temp files are written and read through. A file must be read
 * with the same compressed flag it was written with, because gzip framing lies between the file
 * and the data stream. Both directions use 64 KiB buffers.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Opens the buffered, optionally gzip-compressed streams of the sort temp files.
 */
public final class StreamFactory {

    private static final int BUFFER_SIZE = 65536;

    private StreamFactory() {
    }

    public static DataOutputStream getDataOutputStream(File file, boolean compressed) throws IOException {
        OutputStream out = new FileOutputStream(file);
        if (compressed) {
            out = new GZIPOutputStream(out, BUFFER_SIZE);
        }
        // The buffer sits above gzip, so the many small writeInt calls are gathered before
        // compression. Closing the returned stream closes the whole chain and finishes the gzip
        // trailer.
        return new DataOutputStream(new BufferedOutputStream(out, BUFFER_SIZE));
    }

    public static DataInputStream getDataInputStream(File file, boolean compressed) throws IOException {
        InputStream in = new FileInputStream(file);
        if (compressed) {
            in = new GZIPInputStream(in, BUFFER_SIZE);
        }
        return new DataInputStream(new BufferedInputStream(in, BUFFER_SIZE));
    }

    /**
     * Closes the stream, if any, ignoring a failure.
     */
    public static void silentClose(Closeable closeable) {
        // Null is accepted, so cleanup code can pass streams that were never opened.
        if (closeable != null) {
            try {
                // A failed close is swallowed, so callers closing several streams in a loop still
                // reach the rest.
                closeable.close();
            }
            catch (IOException e) {
                // ignored
            }
        }
    }
}
