package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * A dataflow: stages that run side by side, each in its own thread through a StageRunner.
 */
public class Dataflow {

    private final List<Consumer<Map<String, Object>>> stages = new ArrayList<>();

    /**
     * Adds a stage's work; it is given the options of each run.
     */
    public void add(Consumer<Map<String, Object>> stage) {
        stages.add(stage);
    }

    /**
     * Runs every stage and returns when all have ended. The failure of the first failed stage, in
     * the order they were added, is rethrown; a checked one comes as the cause of an
     * IllegalStateException.
     */
    public void run(Map<String, Object> options) {
        List<StageRunner> runners = new ArrayList<>();
        for (Consumer<Map<String, Object>> stage : stages) {
            runners.add(new StageRunner(this, stage, options));
        }
        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            for (Future<Void> result : executor.invokeAll(runners)) {
                result.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running dataflow", e);
        } catch (ExecutionException e) {
            // a woven stage may throw a checked exception, which is handed on as the cause
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException("Stage failed", e.getCause());
        } finally {
            executor.shutdownNow();
        }
    }
}
