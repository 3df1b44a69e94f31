/*
 * Names the service to call and holds its input rows; the name is fixed, while the row list, kept
 * by reference and possibly null, can be replaced through setDataMaps.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;

import java.util.List;

/**
 * The input rows of one call of a service.
 */
public class ServiceRequest {

    private final String serviceName;
    private List<DataMap> dataMaps;

    public ServiceRequest(String serviceName, List<DataMap> dataMaps) {
        this.serviceName = serviceName;
        this.dataMaps = dataMaps;
    }

    public String getServiceName() {
        return serviceName;
    }

    public List<DataMap> getDataMaps() {
        return dataMaps;
    }

    public void setDataMaps(List<DataMap> dataMaps) {
        this.dataMaps = dataMaps;
    }
}
