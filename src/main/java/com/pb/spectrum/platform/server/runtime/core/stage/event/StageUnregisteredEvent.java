/*
 * An event naming a stage that has been unregistered; the name is fixed at construction.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.event;

import com.pb.spectrum.platform.server.common.eventing.Event;

/**
 * Published when a stage is unregistered.
 */
public class StageUnregisteredEvent implements Event {

    private final String stageName;

    public StageUnregisteredEvent(String stageName) {
        this.stageName = stageName;
    }

    public String getStageName() {
        return stageName;
    }
}
