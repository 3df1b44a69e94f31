/*
 * Serializable request payload that carries one URL naming the input, so it can travel inside a
 * queued request. Equality and hash code depend only on that URL, so two payloads with the same
 * address compare equal.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.file;

import java.io.Serializable;
import java.net.URL;
import java.util.Objects;

public class UrlRequestPayload implements Serializable {

    private URL inputUrl;

    public UrlRequestPayload(URL inputUrl) {
        this.inputUrl = inputUrl;
    }

    public URL getInputUrl() {
        return inputUrl;
    }

    @Override
    public String toString() {
        return "UrlRequestPayload{" +
                ", inputUrl=" + inputUrl +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UrlRequestPayload that = (UrlRequestPayload) o;
        // java.net.URL equality resolves host names, so this comparison may do a network lookup.
        return Objects.equals(inputUrl, that.inputUrl);
    }

    @Override
    public int hashCode() {

        return Objects.hash(inputUrl);
    }
}
