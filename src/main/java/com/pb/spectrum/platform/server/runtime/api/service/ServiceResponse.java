package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The output rows of one call of a service.
 */
public class ServiceResponse implements Cloneable {

    private List<DataMap> dataMaps;

    public ServiceResponse(List<DataMap> dataMaps) {
        this.dataMaps = dataMaps;
    }

    public List<DataMap> getDataMaps() {
        return dataMaps;
    }

    /**
     * A copy holding copies of the rows, so later changes to this response do not show in it.
     */
    @Override
    public ServiceResponse clone() throws CloneNotSupportedException {
        ServiceResponse copy = (ServiceResponse) super.clone();
        if (dataMaps != null) {
            copy.dataMaps = new ArrayList<>(dataMaps.size());
            for (DataMap row : dataMaps) {
                copy.dataMaps.add(row.clone());
            }
        }
        return copy;
    }
}
