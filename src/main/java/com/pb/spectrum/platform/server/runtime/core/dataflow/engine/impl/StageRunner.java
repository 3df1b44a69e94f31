/*
 * Adapts one stage's Consumer to a Callable so that Dataflow.run can hand all its runners to an
 * executor's invokeAll. call passes the run's options to the stage and returns null; anything the
 * stage throws leaves call unwrapped, and the executor's Future carries it back to run.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Runs one stage's work, with the run's options, for a running dataflow.
 */
public class StageRunner implements Callable<Void> {

    private final Dataflow dataflow;
    private final Consumer<Map<String, Object>> stage;
    private final Map<String, Object> options;

    public StageRunner(Dataflow dataflow, Consumer<Map<String, Object>> stage, Map<String, Object> options) {
        this.dataflow = dataflow;
        this.stage = stage;
        this.options = options;
    }

    public Dataflow getDataflow() {
        return dataflow;
    }

    @Override
    public Void call() {
        stage.accept(options);
        return null;
    }
}
