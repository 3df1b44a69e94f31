package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner;
import com.pb.spectrum.platform.server.runtime.core.util.IdentitySet;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.DeclareMixin;
import org.aspectj.lang.annotation.DeclarePrecedence;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Reference counts the application contexts of remote components and dynamic stages used while a
 * dataflow runs, so that a context asked to close is only closed once no running dataflow uses it.
 * Takes precedence over the remote component aspect.
 */
@Aspect
@DeclarePrecedence("com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceCacheAspect, " +
		"com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect")
public class ResourceCacheAspect {


  private static final Log log = LogFactory.getLog(ResourceCacheAspect.class);

  private static final String CONTEXT_CLASS = "org.springframework.context.support.AbstractApplicationContext+";

  private static final String REMOTE_ANNO_CLASS = "com.g1.dcg.component.remote.RemoteComponent";

  private static final String DYNAMIC_STAGE_CLASS = "com.g1.dcg.stage.DynamicStage+";

  private static final String DATAFLOW_CLASS = "com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow+";


  /**
   * Does nothing unless the context carries the RefCountContext mixin and the bean carries
   * ReferencedBean.
   */
  public void setRefCountContext(ApplicationContext ctx, Object onBean) {
    if (ctx instanceof RefCountContext && onBean instanceof ReferencedBean) {
      ((ReferencedBean) onBean).setContext((RefCountContext) ctx);
    }
  }


  @DeclareMixin(DATAFLOW_CLASS)
  public static ReferencedBeanCache createCache() {
    return new ReferencedBeanCacheImpl();
  }


  @DeclareMixin(CONTEXT_CLASS)
  public static RefCountContext createRefCountContext(AbstractApplicationContext ctx) {
    return new RefCountContextImpl(ctx);
  }

  @DeclareMixin("@" + REMOTE_ANNO_CLASS + " *")
  public static ReferencedBean createRemoteComponentRefBean(Object remoteComponent) {
    return new ReferencedBeanImpl(remoteComponent);
  }

  @DeclareMixin(DYNAMIC_STAGE_CLASS)
  public static ReferencedBean createStageRefBean(Object stage) {
    return new ReferencedBeanImpl(stage);
  }

  // Replaces the close with a shutdown request that waits for the reference count to reach zero
  @Around("executeCloseContext(ctx)")
  public void shutdownRefCountContext(ProceedingJoinPoint pjp, AbstractApplicationContext ctx) {
    // The original close never proceeds here. The context is closed later by RefCountContextImpl
    // once its count is 0.
    RefCountContext refCountCtx = (RefCountContext) ctx;
    refCountCtx.shutdown();
  }


  /**
   * Every monitored call made while a StageRunner runs registers its bean with that runner's
   * dataflow. Repeat calls on the same bean add no further count.
   */
  @Before("cflow(executeStageRunner(runner)) && monitoredMethod() && target(bean)")
  public void addToCache(StageRunner runner, Object bean) throws Throwable {
    addBeanToCache(bean, runner);
  }

  @Around("execution(* "+DATAFLOW_CLASS+".run(java.util.Map)) && target(dataflow)")
  public void executeDataflow(ProceedingJoinPoint pjp, Dataflow dataflow) throws Throwable { // NOPMD
    ReferencedBeanCache cache = (ReferencedBeanCache) dataflow;
    // Init before proceeding and close in finally, so counts are given back even when run throws.
    cache.init();
    try {
      pjp.proceed();
    } finally {
      cache.close();
    }
  }


  private void addBeanToCache(Object bean, StageRunner runner) {
    if (bean instanceof ReferencedBean) {
      ReferencedBean refBean = (ReferencedBean) bean;
      // The cast relies on the ReferencedBeanCache mixin declared on Dataflow subtypes.
      ReferencedBeanCache cache = (ReferencedBeanCache) runner.getDataflow();
      cache.addBean(refBean);
    } else {
      log.error("Wrong bean type passed to cache: " + bean);
    }
  }



  @Pointcut("execution(* org.springframework.context.support.AbstractApplicationContext+.refresh()) && target(ctx)")
  public void executeRefreshContext(AbstractApplicationContext ctx) {
  }

  /**
   * The cflowbelow exclusion lets the close issued from inside RefCountContextImpl run for real
   * instead of being redirected back into shutdown.
   */
  @Pointcut("execution(void org.springframework.context.support.AbstractApplicationContext+.close())"
      + " && target(ctx) &&!cflowbelow(execution(void com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceCacheAspect."
      + "RefCountContext+.*(..)))")
  public void executeCloseContext(AbstractApplicationContext ctx) {
  }

  @Pointcut("execution(* com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner.call()) && target(runner)")
  public void executeStageRunner(StageRunner runner) {
  }

  @Pointcut("within(com.g1.dcg.stage.DynamicStage+)")
  public void dynamicStage() {
  }

  @Pointcut("@within(com.g1.dcg.component.remote.RemoteComponent)")
  public void remoteComponent() {
  }

  @Pointcut("(remoteComponent() || dynamicStage()) && execution(* *.*(..))")
  public void monitoredMethod() {
  }



  // Responsibilities
  // 1. When added: increment(context) count
  // 2. When removed: decrement(context) count
  // 3. When context is told to shutdown: attempt shutdown
  // 4. When count is 0 && context told to shutdown: shutdown
  public interface RefCountContext {

    void increment();

    void decrement();

    void shutdown();
  }

  // Counts references to the context and closes it once shutdown was requested
  // and the count is 0
  public static class RefCountContextImpl implements RefCountContext {

		private AbstractApplicationContext ctx;
		private AtomicLong refCount = new AtomicLong();
		private volatile boolean closed;

		RefCountContextImpl(AbstractApplicationContext ctx) {
			this.ctx = ctx;
		}

		@Override
		public void increment() {
			refCount.incrementAndGet();
		}

		@Override
		public void decrement() {
			refCount.decrementAndGet();
			attemptShutdown();
		}

		@Override
		public void shutdown() {
			// Example: two beans of a running dataflow share this context, so the count is 2. A
			// close request only sets the flag. When the run ends, the first decrement leaves 1
			// and the second reaches 0 and closes.
			closed = true;
			attemptShutdown();
		}

		private void attemptShutdown() {
			if (log.isDebugEnabled()) {
				log.debug("Attempting context close");
			}

			// If shutdown is requested while the count is already 0, the context closes at once.
			if (refCount.get() == 0 && closed) {
				log.debug("Closing context");
				ctx.close();
			}
		}
  }


  // Mixed into dynamic stages and remote components
  public interface ReferencedBean {
    void setContext(RefCountContext ctx);

    RefCountContext getContext();
  }


  public static class ReferencedBeanImpl implements ReferencedBean {
    private Object bean;
    private RefCountContext ctx;


    public ReferencedBeanImpl(Object bean) {
      this.bean = bean;
    }


    @Override
    public RefCountContext getContext() {
      return ctx;
    }

    @Override
    public void setContext(RefCountContext ctx) {
      if (log.isDebugEnabled()) {
        log.debug("Setting RefCountContext on bean: " + bean);
      }
      this.ctx = ctx;
    }
  }

  // Responsibilities
  // 1. init to start
  // 2. has a set of beans
  // 3. add method adds beans to the cache and increments context count
  // 4. close decrements the context counts and sets cache to null
  public interface ReferencedBeanCache {

    void init();

    void addBean(ReferencedBean bean);

		/**
		 * closes cache if init was called otherwise does nothing
		 */
		void close();
  }

	// There is one of these instances per dataflow
	public static class ReferencedBeanCacheImpl implements ReferencedBeanCache {

		private Set<ReferencedBean> beans;

		@Override
		public void init() {
			// Releases counts still held from an earlier run that was never closed, before
			// starting a fresh set.
			close();
			// Identity set, so each bean object is counted once per run regardless of equals.
			beans = Collections.synchronizedSet(new IdentitySet<ReferencedBean>());
		}

		@Override
		public void addBean(ReferencedBean bean) {
			// Increments only on the first add of a bean. Beans without a context take part in the
			// set but are never counted.
			if (beans.add(bean)) {
				if (log.isDebugEnabled()) {
					log.debug("Adding bean:" + bean);
				}

				RefCountContext ctx = bean.getContext();
				if (ctx != null) {
					ctx.increment();
				}
			}
		}

		@Override
		public void close() {
			// Before init or after a previous close this is a no-op. Nulling the set below
			// prevents decrementing twice.
			if (beans != null) {
				if (log.isDebugEnabled()) {
					log.debug("Closing Cache");
				}

				for (ReferencedBean bean : beans) {
					RefCountContext ctx = bean.getContext();
					if (ctx != null) {
						ctx.decrement();
					}
				}

				beans = null;
			}

		}
	}

}
