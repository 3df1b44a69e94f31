/*
 * Puts one message on a Hazelcast queue on each send call and throws MicroFlowException when the
 * queue does not accept it. A positive time-to-live is used as how long offer waits for room, not
 * as an expiry time for the message. Zero or less offers without waiting.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.collection.IQueue;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroflowSender;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HazelcastSender<T> implements MicroflowSender<T>, Closeable {

    private static final Log log = LogFactory.getLog(HazelcastSender.class);

    private IQueue<T> queue;
    private long timeToLive;

    HazelcastSender(IQueue<T> queue, long timeToLive) {
        this.queue = queue;
        this.timeToLive = timeToLive;
    }

    @Override
    public void send(T message) throws MicroFlowException {
        // A null message is ignored: nothing is queued and no exception is thrown.
        if (message != null) {
            if (log.isDebugEnabled()) {
                log.debug("Sending (ttl=" + timeToLive + ") " + message);
            }
            boolean sent;
            if (timeToLive > 0) {
                try{
                    sent = queue.offer(message, timeToLive, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Thread interrupted, so we should restore the interrupt flag.
                    Thread.currentThread().interrupt();
                    throw new MicroFlowException("Interrupted while sending " + message, e);
                }
            } else {
                sent = queue.offer(message);
            }
            // false means the queue had no room, either at once for the plain offer or after the
            // wait; with ttl 200 that is after 200 ms.
            if (!sent) {
                throw new MicroFlowException("Queue full, message not sent: " + message);
            }
        }
    }

    @Override
    public void close() {
        if (queue != null) {
            // destroy removes the queue for the whole cluster, so a receiver blocked on it wakes
            // with DistributedObjectDestroyedException and returns null.
            queue.destroy();
        }
    }

}
