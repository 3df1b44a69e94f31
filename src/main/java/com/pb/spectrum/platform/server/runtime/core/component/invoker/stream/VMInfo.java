/*
 * Serializable holder for one VM's launch settings: an override flag, minimum and maximum memory,
 * an argument string, maps of environment variables and Java properties, and a reply timeout. It
 * only stores and returns values through plain getters and setters and never validates them.
 * Instances are built either empty and filled through setters or all at once through the full
 * constructor.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.Serializable;
import java.util.Map;

/**
 * Memory, argument, environment, property and reply timeout settings for a VM.
 */
public class VMInfo implements Serializable {
	private boolean override;
	private int minimumMemory;
	private int maximumMemory;
	private String vmargs;
	private Map<String, String> environmentVariables;
	private Map<String, String> javaProperties;
	/**
	 * The -1 default applies only to the no-arg constructor, because the full constructor
	 * overwrites it with whatever value is passed.
	 */
	private int replyTimeout = -1;

	/**
	 * Leaves override false, both memory values 0, vmargs and both maps null, and replyTimeout -1.
	 */
	public VMInfo() {
	}

	public VMInfo(boolean override,
			          int minimumMemory,
			          int maximumMemory,
			          String vmargs,
			          Map<String, String> environmentVariables,
			          Map<String, String> javaProperties,
			          int replyTimeout) {
		super();
		this.override = override;
		this.minimumMemory = minimumMemory;
		this.maximumMemory = maximumMemory;
		this.vmargs = vmargs;
		// Both maps are stored by reference, so later changes to the caller's map show through the
		// getters, and the same applies to the setters.
		this.environmentVariables = environmentVariables;
		this.javaProperties = javaProperties;
		this.replyTimeout = replyTimeout;
	}

	public boolean isOverride() {
		return override;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public int getMinimumMemory() {
		return minimumMemory;
	}

	public void setMinimumMemory(int minimumMemory) {
		this.minimumMemory = minimumMemory;
	}

	public int getMaximumMemory() {
		return maximumMemory;
	}

	public void setMaximumMemory(int maximumMemory) {
		this.maximumMemory = maximumMemory;
	}

	public String getVmargs() {
		return vmargs;
	}

	public void setVmargs(String vmargs) {
		this.vmargs = vmargs;
	}

	public Map<String, String> getEnvironmentVariables() {
		return environmentVariables;
	}

	public void setEnvironmentVariables(Map<String, String> environmentVariables) {
		this.environmentVariables = environmentVariables;
	}

	public Map<String, String> getJavaProperties() {
		return javaProperties;
	}

	public void setJavaProperties(Map<String, String> javaProperties) {
		this.javaProperties = javaProperties;
	}

	public int getReplyTimeout() {
		return replyTimeout;
	}

	public void setReplyTimeout(int replyTimeout) {
		this.replyTimeout = replyTimeout;
	}

	@Override
	public String toString() {
		// The reply timeout is printed under the label "timeout", and each map is printed through
		// its own toString, so null maps appear as "null".
		return "VMInfo{" +
				"override=" + override +
				", minimumMemory=" + minimumMemory +
				", maximumMemory=" + maximumMemory +
				", vmargs='" + vmargs + '\'' +
				", environmentVariables=" + environmentVariables +
				", javaProperties=" + javaProperties +
				", timeout=" + replyTimeout +
				'}';
	}
}
