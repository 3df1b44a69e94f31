package com.g1.dcg.stage;

/**
 * A stage that is loaded at run time together with its own application context, which must stay
 * open while a running dataflow uses the stage.
 */
public abstract class DynamicStage {
}
