/*
 * Reads one message from a Hazelcast queue on each receive call. With a positive timeout it waits
 * at most that long; with zero or less it waits until a message arrives. It returns null on
 * timeout, on interrupt, or when the queue is destroyed while it waits, so callers cannot tell
 * these cases apart by the result.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.collection.IQueue;
import com.hazelcast.spi.exception.DistributedObjectDestroyedException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroflowReceiver;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HazelcastReceiver<T> implements MicroflowReceiver<T>, Closeable {

    private static final Log log = LogFactory.getLog(HazelcastReceiver.class);

    private IQueue<T> queue;
    private long timeout;

    HazelcastReceiver(IQueue<T> queue, long timeout) {
        this.queue = queue;
        this.timeout = timeout;
    }

    @Override
    public T receive() throws MicroFlowException {
        T message = null;
        try {
            if (timeout > 0) {
                // poll returns null once the timeout elapses; with a timeout of 500 the call waits
                // at most half a second.
                message = queue.poll(timeout, TimeUnit.MILLISECONDS);
            } else {
                message = queue.take();
            }
        } catch (InterruptedException e) {
            // Thread interrupted, so we should restore the interrupt flag.
            Thread.currentThread().interrupt();
        } catch (DistributedObjectDestroyedException e) {
            // An endpoint that closes this queue wakes the waiting call, and message stays null.
            log.debug("Queue destroyed while taking", e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Received (timeout=" + timeout + ") " + message);
        }
        return message;
    }

    @Override
    public void close() {
        if (queue != null) {
            // destroy removes the queue for the whole cluster, so the matching sender loses it
            // too; a later getQueue with the same name creates a new, empty queue.
            queue.destroy();
        }
    }

}
