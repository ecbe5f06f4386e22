package com.jallavan.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Handing units to the pool's workers as they free and idle. */
public class ThreadPoolTest {

    /** Notes its thread and whether it started interrupted, then waits for its gate, if any, interrupted or not. */
    static final class Unit extends UnitOfWork {
        final CountDownLatch started = new CountDownLatch(1), ended = new CountDownLatch(1);
        final CountDownLatch gate;
        volatile Thread thread;
        volatile boolean interrupted;

        Unit(CountDownLatch gate) {
            super(60000);
            this.gate = gate;
        }

        public void run() {
            thread = Thread.currentThread();
            // Read before any waiting, so the last test sees the flag as it was handed over.
            interrupted = thread.isInterrupted();
            started.countDown();
            long end = System.currentTimeMillis() + 20000;
            // Capped at 20 s so a gate never opened cannot hold a worker forever.
            while (gate != null && gate.getCount() > 0 && System.currentTimeMillis() < end) {
                try {
                    gate.await(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // waits on
                }
            }
            ended.countDown();
        }

        /**
         * Halting does nothing; a unit ends only through its gate or the time cap.
         */
        public void halt() {
        }

        boolean ran() throws InterruptedException {
            return started.await(5, TimeUnit.SECONDS);
        }
    }

    static void waitFor(Thread t, Thread.State... states) throws InterruptedException {
        // Polls for up to 5 s and returns silently on timeout, leaving failures to the caller's
        // assertions.
        long end = System.currentTimeMillis() + 5000;
        while (!Arrays.asList(states).contains(t.getState()) && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    @Test
    public void releaseEndsIdleWorkers() throws Exception {
        ThreadPool pool = new ThreadPool(1);
        Unit a = new Unit(null);
        pool.scheduleUnitOfWork(a);
        assertTrue(a.ran());
        // The worker has finished a and idles before release is called.
        waitFor(a.thread, Thread.State.TIMED_WAITING);
        pool.release();
        a.thread.join(5000);
        assertFalse(a.thread.isAlive());
    }

    @Test
    public void aUnitScheduledWhileAWorkerFreesIsRun() throws Exception {
        final ThreadPool pool = new ThreadPool(2);
        CountDownLatch gateA = new CountDownLatch(1), gateC = new CountDownLatch(1);
        Unit a = new Unit(gateA), c = new Unit(gateC);
        final Unit b = new Unit(null);
        pool.scheduleUnitOfWork(a);
        pool.scheduleUnitOfWork(c);
        assertTrue(a.ran() && c.ran());
        Thread scheduler = new Thread(() -> pool.scheduleUnitOfWork(b));
        // While this monitor is held, b cannot be handed to c's worker.
        synchronized (c.thread) {
            // the scheduler has found the first worker busy and waits at the second one
            scheduler.start();
            waitFor(scheduler, Thread.State.BLOCKED);
            // meanwhile the first worker finishes
            gateA.countDown();
            assertTrue(a.ended.await(5, TimeUnit.SECONDS));
            // The freed worker either blocks on the held monitor or idles; b must still reach a
            // worker.
            waitFor(a.thread, Thread.State.BLOCKED, Thread.State.TIMED_WAITING);
        }
        assertTrue(b.ran());
        // Opened before release so c's worker can end.
        gateC.countDown();
        pool.release();
    }

    @Test
    public void aQueuedUnitIsKeptWhenItsWorkerIsHandedAnotherAsItFrees() throws Exception {
        ThreadPool pool = new ThreadPool(1);
        CountDownLatch gateA = new CountDownLatch(1);
        Unit a = new Unit(gateA), queued = new Unit(null), b = new Unit(null);
        pool.scheduleUnitOfWork(a);
        assertTrue(a.ran());
        pool.scheduleUnitOfWork(queued);
        // The private queue is locked as a monitor so the freed worker stalls before it takes
        // queued work.
        Field f = ThreadPool.class.getDeclaredField("queue");
        f.setAccessible(true);
        synchronized (f.get(pool)) {
            gateA.countDown();
            // the worker has cleared its unit and waits for the queue; b is handed to it
            waitFor(a.thread, Thread.State.BLOCKED);
            pool.scheduleUnitOfWork(b);
        }
        assertTrue(b.ran());
        // The queued unit must not be lost because b was handed over directly.
        assertTrue(queued.ran());
        pool.release();
    }

    @Test
    public void aUnitTakenFromTheQueueStartsUninterrupted() throws Exception {
        ThreadPool pool = new ThreadPool(1);
        CountDownLatch gateA = new CountDownLatch(1);
        Unit a = new Unit(gateA), queued = new Unit(null);
        pool.scheduleUnitOfWork(a);
        assertTrue(a.ran());
        pool.scheduleUnitOfWork(queued);
        gateA.countDown();
        assertTrue(queued.ran());
        // A unit taken from the queue must not start with the worker's interrupt flag set.
        assertFalse(queued.interrupted);
    }
}
