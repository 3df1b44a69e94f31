/*
 * Checks that calls on a class marked @RemoteComponent are carried out by a method invoker
 * registered for that instance on the singleton RemoteComponentAspect, and how invoker failures
 * reach the caller. Each test makes its own Bean, so an invoker set in another test never applies
 * to it.
 */
package com.pb.spectrum.platform.server.runtime.core.component.remote;

import static org.junit.Assert.*;

import com.g1.dcg.component.remote.ComponentFailureException;
import com.g1.dcg.component.remote.RemoteComponent;
import java.io.IOException;
import org.aspectj.lang.Aspects;
import org.junit.After;
import org.junit.Test;

public class RemoteComponentAspectTest {

    @RemoteComponent
    static class Bean {
        static String staticInit = "run";
        String built = "run";

        String work(String s) {
            return "local";
        }
    }

    RemoteComponentAspect aspect = Aspects.aspectOf(RemoteComponentAspect.class);
    Bean bean = new Bean();

    /**
     * The aspect is one shared singleton, so the flag is set back to true after each test;
     * otherwise the false set in failures would carry into later tests.
     */
    @After
    public void reset() {
        aspect.setAllowContinuedProcessingOnFailedComponent(true);
    }

    /**
     * Catches Throwable because invokers may throw checked exceptions that work does not declare;
     * returns null when the call completes.
     */
    Throwable call() {
        try {
            bean.work("x");
            return null;
        } catch (Throwable e) {
            return e;
        }
    }

    Throwable failWith(Throwable t) {
        aspect.setMethodInvoker((m, a) -> { throw t; }, bean);
        return call();
    }

    @Test
    public void forwardsCallsToInvoker() {
        Bean other = new Bean();
        // The invoker gets the Method and the arguments, so "work" plus a[0] "x" gives "workx";
        // other gets its own invoker, which shows invokers are kept per instance.
        aspect.setMethodInvoker((m, a) -> m.getName() + a[0], bean);
        aspect.setMethodInvoker((m, a) -> "other", other);
        assertEquals("workx", bean.work("x"));
        assertEquals("other", other.work("x"));
        // Both initializers would set "run", so null means neither the instance nor the static
        // field initializer of the annotated class ran.
        assertNull(bean.built);
        assertNull(Bean.staticInit);
    }

    @Test
    public void failures() {
        IOException io = new IOException();
        // A checked exception from the invoker arrives wrapped in ComponentFailureException, a
        // RemoteComponentWrappedException is unwrapped to its cause, and with continued processing
        // off the raw exception comes through.
        Throwable t = failWith(io);
        assertTrue(t instanceof ComponentFailureException);
        assertSame(io, t.getCause());
        assertSame(io, failWith(new RemoteComponentWrappedException(io)));
        aspect.setAllowContinuedProcessingOnFailedComponent(false);
        assertSame(io, failWith(io));
    }

    @Test
    public void noInvoker() {
        // Calling an instance that has no invoker fails with IllegalStateException, and
        // removeMethodInvoker puts the bean back in that state.
        assertTrue(call() instanceof IllegalStateException);
        failWith(new IOException());
        aspect.removeMethodInvoker(bean);
        assertTrue(call() instanceof IllegalStateException);
    }
}
