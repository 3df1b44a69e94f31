/*
 * Serializable response payload for in-memory processing. It holds the input rows as DataMap
 * entries and the output as a list of row lists. Equality and hash code cover both lists element
 * by element, so they depend on DataMap equality.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.memory;

import com.g1.dcg.stage.DataMap;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class ListResponsePayload implements Serializable {
    private List<DataMap> inputData;
    private List<List<DataMap>> outputData;

    /**
     * Both lists are stored as passed, so changes the caller makes later are visible through the
     * getters. Serialization succeeds only if the list implementations and every DataMap are
     * serializable.
     */
    public ListResponsePayload(List<DataMap> inputData, List<List<DataMap>> outputData) {
        this.inputData = inputData;
        this.outputData = outputData;
    }

    public List<DataMap> getInputData() {
        return inputData;
    }

    public List<List<DataMap>> getOutputData() {
        return outputData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ListResponsePayload that = (ListResponsePayload) o;
        return Objects.equals(inputData, that.inputData) &&
                Objects.equals(outputData, that.outputData);
    }

    @Override
    public int hashCode() {

        return Objects.hash(inputData, outputData);
    }

    @Override
    public String toString() {
        return "MicroFlowResponse{" +
                ", inputData=" + inputData +
                ", outputData=" + outputData +
                '}';
    }
}
