/*
 * Serializable response payload that pairs the input URL with the output URLs produced for it and
 * an optional map of named resource bundle URLs. The fields are set only in the constructors. The
 * list and map are kept as passed, so changes the caller makes later show through the getters and
 * in equals.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.file;

import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UrlResponsePayload implements Serializable {
    private URL inputUrl;
    private List<URL> outputUrls;
    private Map<String, URL> resourceBundleUrls;

    public UrlResponsePayload(URL inputUrl, List<URL> outputUrls) {
        // The two-argument form leaves the resource bundle map null, so getResourceBundleUrls
        // returns null, not an empty map.
        this(inputUrl, outputUrls, null);
    }

    public UrlResponsePayload(URL inputUrl, List<URL> outputUrls, Map<String, URL> resourceBundleUrls) {
        this.inputUrl = inputUrl;
        this.outputUrls = outputUrls;
        this.resourceBundleUrls = resourceBundleUrls;
    }

    public URL getInputUrl() {
        return inputUrl;
    }

    public List<URL> getOutputUrls() {
        return outputUrls;
    }

    public Map<String, URL> getResourceBundleUrls() {
        return resourceBundleUrls;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UrlResponsePayload that = (UrlResponsePayload) o;
        // All three fields count. A null field equals only a null field, and the output lists
        // compare element by element in order.
        return Objects.equals(inputUrl, that.inputUrl) &&
                Objects.equals(outputUrls, that.outputUrls) &&
                Objects.equals(resourceBundleUrls, that.resourceBundleUrls);
    }

    @Override
    public int hashCode() {

        return Objects.hash(inputUrl, outputUrls, resourceBundleUrls);
    }

    @Override
    public String toString() {
        return "MicroFlowResponse{" +
                ", inputUrl=" + inputUrl +
                ", outputUrls=" + outputUrls +
                ", resourceBundleUrls=" + resourceBundleUrls +
                '}';
    }
}
