package com.pb.spectrum.platform.server.runtime.core.service.monitor;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.runtime.api.monitors.service.LogEvent;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.monitors.EventDispatcher;
import com.pb.spectrum.platform.server.runtime.core.monitors.MonitorRuntimeManager;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclarePrecedence;
import org.aspectj.lang.annotation.Pointcut;

/**
 * ServiceProcessAspect is given higher precedence, so its advice wraps this monitor and this
 * monitor runs closer to DefaultGateway.process.
 */
@Aspect
@DeclarePrecedence("com.pb.spectrum.platform.server.runtime.core.service.impl.ServiceProcessAspect, "
        + "com.pb.spectrum.platform.server.runtime.core.service.monitor.ServiceRequestMonitor")
public class ServiceRequestMonitor {
    private MonitorRuntimeManager monitorRuntimeManager;
    private EventDispatcher dispatcher;

    public void setMonitorRuntimeManager(MonitorRuntimeManager runtimeManager) {
        this.monitorRuntimeManager = runtimeManager;
    }

    public void setDispatcher(EventDispatcher value) {
        this.dispatcher = value;
    }

    /**
     * Caches the incoming request data and sends those values, together with the response,
     * to the monitor, so that the monitor sees the data as it was before processing.
     */
    @Around("processRequest(request)")
    public Object executeProcessRequest(ServiceRequest request, ProceedingJoinPoint pjoinPoint)
            throws Throwable {

        // we only want to run through this whole if the monitor is enabled
        if (!isEnabled(request.getServiceName())) {
            // When monitoring is off, no data maps are cloned and no event is sent, so a disabled
            // monitor costs only the isEnabled lookup.
            return pjoinPoint.proceed(new Object[] {request});
        }

        // after proceed returns, the data in the DataMaps in the request may have been changed,
        // so keep a copy of the original input.

        // clone datamaps
        List<DataMap> inputData = cloneDataMaps(request);

        // call process method
        Object result = pjoinPoint.proceed(new Object[] {request});

        // If process throws, the exception passes through unchanged and no LogEvent is sent. A
        // null result fails instanceof, so nothing is logged for it either.
        if (result instanceof ServiceResponse) {
            handleServiceResponse(request, (ServiceResponse) result, inputData);
        }

        return result;
    }

    private List<DataMap> cloneDataMaps(ServiceRequest request) {
        List<DataMap> clonedData = new ArrayList<DataMap>();
        for (DataMap dataMap : request.getDataMaps()) {
            clonedData.add(dataMap.clone());
        }

        return clonedData;
    }

    /**
     * The request's maps are swapped for the pre-processing clones before dispatch, so the
     * caller's request object holds the original input from here on.
     */
    private void handleServiceResponse(ServiceRequest request, ServiceResponse response, List<DataMap> inputData) {
        if (response != null) {
            try {
                // The response is cloned so that later changes to it by the caller do not alter
                // the logged event.
                ServiceResponse responseCopy = response.clone();

                // restore the original datamaps that was passed in
                request.setDataMaps(inputData);

                // publish to event dispatcher
                dispatcher.dispatch(new LogEvent(request, responseCopy));
            }
            catch (CloneNotSupportedException e) {
                // If the response cannot be cloned, the live response object is logged instead.
                request.setDataMaps(inputData);
                dispatcher.dispatch(new LogEvent(request, response));
            }
        }
    }

    @Pointcut("execution(* com.pb.spectrum.platform.server.runtime.core.gateway.impl.DefaultGateway.process(com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest)) "
            + "&& args(request)")
    public void processRequest(ServiceRequest request) {
    }

    /**
     * Checked per service name on every request, so enabling or disabling takes effect on the next
     * call. The manager must be injected before the first request.
     */
    private boolean isEnabled(String name) {
        return monitorRuntimeManager.isEnabled(MonitorType.ServiceRequest, name);
    }

}
