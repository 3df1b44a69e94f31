package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import java.lang.reflect.Method;

/**
 * Runs a component's method somewhere else on the caller's behalf and returns its result.
 */
public interface MethodInvoker {

    Object invoke(Method method, Object[] args) throws Throwable;
}
