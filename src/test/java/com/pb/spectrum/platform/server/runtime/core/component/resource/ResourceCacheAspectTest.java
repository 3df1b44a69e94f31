/*
 * Checks that closing a Spring context tied to a stage or remote component through
 * ResourceCacheAspect is held back while a Dataflow run that uses that object is in progress. The
 * close takes effect once the run ends, whether the run succeeds or fails. Each run closes the
 * context from inside its single step and records whether the context was still active at that
 * moment.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import static org.junit.Assert.*;

import com.g1.dcg.component.remote.RemoteComponent;
import com.g1.dcg.stage.DynamicStage;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentWrappedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import java.io.IOException;
import java.util.Collections;
import org.aspectj.lang.Aspects;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class ResourceCacheAspectTest {

    static class Stage extends DynamicStage {
        void work() {
        }
    }

    @RemoteComponent
    static class Remote {
        void work() {
        }
    }

    GenericApplicationContext ctx = new GenericApplicationContext();
    /**
     * Read inside the run, because by the time the asserts run, the held-back close has already
     * happened.
     */
    boolean activeAfterClose;

    /**
     * refresh makes the context active before it is linked; a GenericApplicationContext can be
     * refreshed only once, so each test links a single object.
     */
    void link(Object bean) {
        ctx.refresh();
        Aspects.aspectOf(ResourceCacheAspect.class).setRefCountContext(ctx, bean);
    }

    /**
     * The step makes the calls and then asks the context to close while the run is still going;
     * when fail is true the run ends with an exception.
     */
    void run(Runnable calls, boolean fail) {
        Dataflow dataflow = new Dataflow();
        dataflow.add(options -> {
            calls.run();
            ctx.close();
            activeAfterClose = ctx.isActive();
            if (fail) {
                throw new IllegalStateException();
            }
        });
        dataflow.run(Collections.emptyMap());
    }

    @Test
    public void closeWaitsForRunAndCountsOnce() {
        Stage stage = new Stage();
        link(stage);
        // Two calls in one run, yet the close is released when the run ends, so the run holds the
        // context once rather than once per call.
        run(() -> { stage.work(); stage.work(); }, false);
        assertTrue(activeAfterClose);
        assertFalse(ctx.isActive());
    }

    @Test
    public void closeWaitsForFailedRun() {
        Remote remote = new Remote();
        // An invoker that returns null lets work succeed, so the IllegalStateException caught
        // below comes from the failing step and not from a missing invoker.
        Aspects.aspectOf(RemoteComponentAspect.class).setMethodInvoker((m, a) -> null, remote);
        link(remote);
        try {
            run(remote::work, true);
            fail();
        } catch (IllegalStateException e) {
        }
        assertTrue(activeAfterClose);
        assertFalse(ctx.isActive());
    }

    @Test
    public void checkedStageFailureComesAsCause() {
        Remote remote = new Remote();
        IOException io = new IOException("disk");
        Aspects.aspectOf(RemoteComponentAspect.class).setMethodInvoker((m, a) -> {
            throw new RemoteComponentWrappedException(io);
        }, remote);
        // An IOException wrapped in RemoteComponentWrappedException is expected to leave run as an
        // IllegalStateException whose cause is the original IOException.
        assertSame(io, assertThrows(IllegalStateException.class, () -> run(remote::work, false)).getCause());
    }

    @Test
    public void closesAtOnceWithoutRun() {
        // With no run in progress, the close is not held back.
        link(new Stage());
        ctx.close();
        assertFalse(ctx.isActive());
    }
}
