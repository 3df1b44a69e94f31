/*
 * Wraps a commons-pool GenericObjectPool of dataflow processes for one service, counting objects
 * currently borrowed and total borrows, and lets the pool be drained without losing objects that
 * are checked out. Borrows hold the read lock only while taking an object. clear takes the write
 * lock to stop new borrows, waits on a latch until as many returns as there were active borrows
 * have happened, and then discards the idle objects. The stage names reported by the factory let
 * the manager find the pools affected by a stage change.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.pool.impl.GenericObjectPool;

public class ServicePool {

    private String name;
    /**
     * Exists only while clear runs; returnObject counts it down, and access to it is synchronized
     * on this pool.
     */
    private CountDownLatch latch;
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Counts objects borrowed and not yet returned through this wrapper; it sets the size of the
     * latch that clear waits on.
     */
    private AtomicLong active = new AtomicLong();
    private AtomicLong totalRequests = new AtomicLong();

    private GenericObjectPool<PooledDataflowProcess> genericObjectPool;
    private Set<String> stageNames;

    ServicePool(String name, ServicePoolConfig config, PooledDataflowProcessFactory factory) {
        this.name = name;
        genericObjectPool = new GenericObjectPool<>(factory, config);
        // A factory with no stage names yields an empty set, so containsStage simply answers
        // false.
        stageNames = factory.getStageNames() != null ? factory.getStageNames() : Collections.<String>emptySet();
    }

    public void setConfiguration(GenericObjectPool.Config config) {
        genericObjectPool.setConfig(config);
    }

    public String getName() {
        return name;
    }

    public void setName(String poolName) {
        name = poolName;
    }

    public void setMaxActive(int maxActive) {
        genericObjectPool.setMaxActive(maxActive);
    }
    public int getMaxActive() {
        return genericObjectPool.getMaxActive();
    }

    boolean containsStage(String name) {
        return stageNames != null && stageNames.contains(name);
    }

    public Object borrowObject()
            throws Exception {
        lock.readLock().lock();
        try {
            Object obj = genericObjectPool.borrowObject();
            // Counted only after a successful borrow, so a borrow that throws leaves active and
            // totalRequests unchanged.
            active.incrementAndGet();
            totalRequests.incrementAndGet();
            return obj;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public void returnObject(PooledDataflowProcess pooledObject)
            throws Exception {
        genericObjectPool.returnObject(pooledObject);

        active.decrementAndGet();
        // Each return counts the latch down once; with three active borrows when clear starts,
        // clear proceeds after three returns.
        synchronized (this) {
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    public void close()
            throws Exception {
        genericObjectPool.close();
    }

    public void clear()  {
        synchronized (this) {
            // Takes a snapshot of the current borrows: with 3 objects out the latch starts at 3,
            // and with none it starts at 0, so await returns at once.
            latch = new CountDownLatch((int) active.get());
        }
        // Holding the write lock makes new borrowObject calls wait until the pool has been
        // cleared.
        lock.writeLock().lock();
        try {
            latch.await();
            genericObjectPool.clear();
        }
        catch (InterruptedException e) {
            // On interrupt the flag is restored and the pool is left uncleared; the finally block
            // still releases the lock and drops the latch.
            Thread.currentThread().interrupt();
            return;
        }
        finally {
            lock.writeLock().unlock();
            latch = null;
        }
    }

    PoolStatus getPoolStatus() {
        return new PoolStatus(name, genericObjectPool.getNumActive(), genericObjectPool.getNumIdle(), totalRequests.get());
    }

    @Override
    public String toString() {
        return "[numActive=" + genericObjectPool.getNumActive() + ", numIdle=" + genericObjectPool.getNumIdle() + "]";
    }

    public static class PoolStatus implements Comparable {

        private String name;
        private long numActive;
        private long numIdle;
        private long totalRequests;

        PoolStatus(String name, long numActive, long numIdle, long totalRequests) {
            this.name = name;
            this.numActive = numActive;
            this.numIdle = numIdle;
            this.totalRequests = totalRequests;
        }

        public String toString() {
            return name + "[numActive=" + numActive + ", numIdle=" + numIdle + ", totalRequests=" + totalRequests+ "]";
        }

        /**
         * Orders by name, then by active, idle and total counts; any argument that is not a
         * PoolStatus compares as smaller than this one.
         */
        public int compareTo(Object other) {
            if (other instanceof PoolStatus) {
                PoolStatus in = (PoolStatus) other;
                int returnValue = name.compareTo(in.name);
                returnValue = returnValue != 0 ? returnValue : Long.compare(numActive, in.numActive);
                returnValue = returnValue != 0 ? returnValue : Long.compare(numIdle, in.numIdle);
                returnValue = returnValue != 0 ? returnValue : Long.compare(totalRequests, in.totalRequests);
                return returnValue;
            }
            return 1;
        }
    }
}
