/*
 * Keeps, for each monitor type, the set of names on which that monitor is turned on; a name
 * missing from the set counts as off. The map and its sets are both concurrent structures.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds which monitor types are turned on for which names (services); all are off at first.
 */
public class MonitorRuntimeManager {

    private final Map<MonitorType, Set<String>> enabled = new ConcurrentHashMap<>();

    public boolean isEnabled(MonitorType type, String name) {
        Set<String> names = enabled.get(type);
        // A type never set has no set at all, which reads as off for every name.
        return names != null && names.contains(name);
    }

    public void setEnabled(MonitorType type, String name, boolean on) {
        // The type's set is created on first use, even when the call turns a name off.
        Set<String> names = enabled.computeIfAbsent(type, t -> ConcurrentHashMap.newKeySet());
        if (on) {
            names.add(name);
        }
        else {
            names.remove(name);
        }
    }
}
