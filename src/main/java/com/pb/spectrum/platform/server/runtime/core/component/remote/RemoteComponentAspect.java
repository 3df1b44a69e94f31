/*
 * AspectJ aspect that mixes a MethodInvokerWrapper into every type annotated with RemoteComponent
 * and sends each method execution on such a type, other than finalize, to the MethodInvoker stored
 * on that bean instead of running the method body. A caller must attach an invoker with
 * setMethodInvoker before any method runs, or the call fails with IllegalStateException. Static
 * initializers and constructor bodies of annotated types are skipped by around advice that never
 * proceeds. Invoker failures are unwrapped, converted to ComponentFailureException, or rethrown,
 * depending on a flag.
 */
package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.ComponentFailureException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclareMixin;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class RemoteComponentAspect {

  private static final Log log = LogFactory.getLog(RemoteComponentAspect.class);

  private static final String REMOTE_COMPONENT_CLASS = "com.g1.dcg.component.remote.RemoteComponent";

  /**
   * When true, any invoker failure other than RemoteComponentWrappedException becomes a
   * ComponentFailureException; when false, the original throwable propagates unchanged.
   */
  private boolean allowContinuedProcessingOnFailedComponent = true;

  public void setAllowContinuedProcessingOnFailedComponent(boolean allowContinuedProcessingOnFailedComponent) {
    this.allowContinuedProcessingOnFailedComponent = allowContinuedProcessingOnFailedComponent;
  }

  // Set the invoker onto the bean if it carries the mixin
  public void setMethodInvoker(MethodInvoker invoker, Object onBean) {
    // A bean without the mixin is silently ignored, so later calls on it find no invoker.
    if (onBean instanceof MethodInvokerWrapper) {
      ((MethodInvokerWrapper) onBean).setMethodInvoker(invoker);
    }
  }

  /**
   * Returns null both for a bean without the mixin and for a mixed-in bean whose invoker was never
   * set or was removed.
   */
  public MethodInvoker getMethodInvoker(Object fromBean) {
    MethodInvoker invoker = null;
    if (fromBean instanceof MethodInvokerWrapper) {
      invoker = ((MethodInvokerWrapper) fromBean).getMethodInvoker();
    }
    return invoker;
  }

  /**
   * After removal, the next method call on the bean throws IllegalStateException.
   */
  public MethodInvoker removeMethodInvoker(Object fromBean) {
    MethodInvoker invoker = null;
    if (fromBean instanceof MethodInvokerWrapper) {
      invoker = ((MethodInvokerWrapper) fromBean).removeMethodInvoker();
    }
    return invoker;
  }

  /**
   * Each annotated instance gets its own MethodInvokerWrapperImpl, which is what makes the cast to
   * MethodInvokerWrapper succeed.
   */
  @DeclareMixin("@" + REMOTE_COMPONENT_CLASS + " *")
  public static MethodInvokerWrapper createDelegate(Object bean) {
    return new MethodInvokerWrapperImpl(bean);
  }

  @Pointcut("execution(* *.*(..)) && !executeLocalMethod() && remoteComponent()")
  public void executeRemoteMethod() {
  }


  @Around("executeRemoteMethod()")
  public Object aroundExecuteRemoteMethods(ProceedingJoinPoint pjp)  throws Throwable {
    Signature signature = pjp.getSignature();
    Method method = ((MethodSignature) signature).getMethod();
    Object bean = pjp.getTarget();

    // The result comes only from the invoker, because pjp.proceed() is never called.
    MethodInvoker invoker = ((MethodInvokerWrapper) bean).getMethodInvoker();

    if (invoker == null) {
      throw new IllegalStateException("No Method invoker set on " + bean);
    }

    // A RemoteComponentWrappedException is unwrapped, so the caller sees its cause rather than a
    // ComponentFailureException, whatever the flag says.
    try {

      return invoker.invoke(method, pjp.getArgs());

    } catch (RemoteComponentWrappedException e) {
      // Rethrow exception
      throw e.getCause();
    } catch (Throwable t) {  // NOPMD

      if (allowContinuedProcessingOnFailedComponent) {
        // Convert exception to component failure
        throw new ComponentFailureException(t);
      } else {
        // Fail Entire Dataflow
        // Rethrow exception
        throw t;
      }

    }
  }

  
  
  /**
   * Finalize is excluded from routing, so garbage collection runs the real method body and never
   * touches the invoker.
   */
  @Pointcut("execution(void *.finalize()) && remoteComponent()")
  public void executeLocalMethod() {
  }



  @Pointcut("@within(com.g1.dcg.component.remote.RemoteComponent)")
  public void remoteComponent() {
  }

  @Pointcut("staticinitialization(*) && remoteComponent()")
  public void remoteStaticInitializer() {
  }

  /**
   * Returning null without proceeding means the static initializers of annotated classes never
   * run.
   */
  @Around("remoteStaticInitializer()")
  public Object aroundRemoteStaticInitializers(ProceedingJoinPoint pjp) throws Throwable { // NOPMD
    return null;
  }


  @Pointcut("execution(new(..)) && target(bean) && remoteComponent()")
  public void executeNewRemoteComponent(Object bean) {
  }


  /**
   * Without proceed, constructor bodies of annotated types do not execute, so fields they would
   * set keep their default values.
   */
  @Around("executeNewRemoteComponent(bean)")
  public Object aroundConstructor(Object bean) {
    return null;
  }




  public interface MethodInvokerWrapper {
    MethodInvoker getMethodInvoker();

    void setMethodInvoker(MethodInvoker invoker);

    MethodInvoker removeMethodInvoker();
  }

  /**
   * Holds one invoker per bean, with no synchronization; the bean reference is used only in debug
   * messages.
   */
  public static class MethodInvokerWrapperImpl implements MethodInvokerWrapper {
    private Object bean;
    private MethodInvoker invoker;


    public MethodInvokerWrapperImpl(Object bean) {
      this.bean = bean;
    }

    @Override
    public MethodInvoker getMethodInvoker() {
      return invoker;
    }

    @Override
    public void setMethodInvoker(MethodInvoker invoker) {
      if (log.isDebugEnabled()) {
        log.debug("Setting invoker to " + bean);
      }
      this.invoker = invoker;
    }

    @Override
    public MethodInvoker removeMethodInvoker() {
      if (log.isDebugEnabled()) {
        log.debug("Removing Invoker from " + bean);
      }
      // The invoker is read before the field is cleared so that the old invoker can still be
      // returned.
      MethodInvoker localMethodInvoker = invoker;
      invoker = null;
      return localMethodInvoker;
    }
  }

}
