/*
 * Runs submitted units of work on a fixed number of long-lived worker threads, and queues units
 * when no worker takes them. scheduleUnitOfWork offers a unit to the workers under the queue lock.
 * A worker that finishes calls back into freeThread, which hands it the head of the queue under
 * the same lock, so scheduling and draining cannot interleave. An optional monitor thread
 * regularly replaces any worker whose current unit has passed its expiration time: the old worker
 * is marked zombie and halted, and a fresh worker takes its slot. release halts the workers, stops
 * the monitor and empties the queue.
 */
package com.jallavan.util;

import java.util.LinkedList;

public class ThreadPool {
	/**
	 * Read once when the class loads and shared by all pools; only the exact string "true" turns
	 * it on.
	 */
	private static boolean DEBUG_THREADPOOL = System.getProperty("com.jallavan.util.ThreadPool.DEBUG", "false").equals("true");

	public static final void setThreadPoolDebug(boolean state) {
		DEBUG_THREADPOOL = state;
	}

	public static final boolean getThreadPoolDebugState() {
		return DEBUG_THREADPOOL;
	}

	/**
	 * Slot i always holds the live worker for index i; trimExpiredThreads swaps in a new worker at
	 * the same index.
	 */
	private WorkThread[] threads;
	/**
	 * FIFO of UnitOfWork objects waiting for a worker; also the lock that orders assignment
	 * against workers taking queued units.
	 */
	private final LinkedList queue;
	/**
	 * priority is applied to every worker, including replacements, and to the monitor thread.
	 */
	private final int poolSize, priority;
	private TimeoutMonitor timeoutMonitor;

	/**
	 * Tries each worker in index order and stops at the first idle one. If every worker is busy or
	 * refuses the unit, the unit is queued and picked up later by whichever thread frees first.
	 * The queue is held throughout, so a worker that frees meanwhile finds the unit queued.
	 */
	public final void scheduleUnitOfWork(UnitOfWork uow) {
		boolean done = false;
		synchronized (queue) {
			for (int i = 0; i < poolSize; i++) {
				// False when the worker is busy or the unit's attach() refuses it, so a unit
				// already attached is refused by every worker and ends up queued.
				if (threads[i].setUnitOfWork(uow)) {
					done = true;
					break;
				}
			}
			if (!done) {
				queue.add(uow);
			}
		}

	}

	/**
	 * Reads the size without taking the queue lock.
	 */
	final int queueSize() {
		return queue.size();
	}

	public final void clearQueue() {
		synchronized (queue) {
			queue.clear();
		}
	}

	/**
	 * The isAlive check lets a monitor whose thread has ended be replaced; polling is the sleep in
	 * milliseconds between trims.
	 */
	public final void startTimeoutMonitor(long polling) {
		if (!isTimeoutMonitorRunning()) {
			timeoutMonitor = new TimeoutMonitor(this, polling);
			timeoutMonitor.setPriority(priority);
			timeoutMonitor.start();
		}
	}

	public final void stopTimeoutMonitor() {
		if (timeoutMonitor != null) {
			// halt only clears the loop flag, so the old monitor may still run one more trim after
			// waking from its current sleep.
			timeoutMonitor.halt();
			timeoutMonitor = null;
		}
	}

	public final boolean isTimeoutMonitorRunning() {
		return timeoutMonitor != null && timeoutMonitor.isAlive();
	}

	/**
	 * Idle workers report Long.MAX_VALUE, so only a worker running a unit can expire. Example: a
	 * unit with timeout 5000 started at t=1000 expires at 6000, and the first trim after 6000
	 * replaces its worker.
	 */
	private final void trimExpiredThreads() {
		final long now = System.currentTimeMillis();
		WorkThread wt;
		synchronized (threads) {
			for (int i = 0; i < poolSize; i++) {
				wt = threads[i];
				if (now > wt.getExpirationDate()) {
					// Halts the old worker and its unit; that thread keeps running until the
					// unit's run returns, but freeThread gives it nothing more.
					wt.setZombie(true);
					wt = new WorkThread(this, i);
					if (DEBUG_THREADPOOL) {
						System.out.println("Installing new thread at idx " + i + " to replace zombie.");
					}
					wt.setPriority(priority);
					threads[i] = wt;
					wt.start();
				}
			}
		}
	}

	private final void freeThread(WorkThread wt) {
		// A replaced worker must not pull queued work, or that work would run on a thread no
		// longer in the pool.
		if (wt.isZombie()) {
			return;
		}
		synchronized (queue) {
			// A worker that was handed a unit since it cleared its own leaves the queue as it is.
			if (queue.size() > 0 && wt.getUnitOfWork() == null) {
				// The unit is removed before the offer, so if setUnitOfWork refuses it, it is not
				// put back.
				wt.setUnitOfWork((UnitOfWork)queue.removeFirst());
			}
		}
	}

	/**
	 * Halting each worker also halts its running unit; afterwards threads is an empty array.
	 */
	public final synchronized void release() {
		for (int i = 0, len = threads.length; i < len; i++) {
			threads[i].halt();
			threads[i] = null;
		}
		threads = new WorkThread[0];
		stopTimeoutMonitor();
		clearQueue();
		if (com.jallavan.Runtime.DEBUG) {
			System.out.println("Released threadpool....");
		}
	}

	public final void finalize() {
		release();
	}

	/**
	 * Workers start at once and sleep until given work; with pool_size 0 every scheduled unit
	 * stays queued.
	 */
	public ThreadPool(int pool_size, int thread_priority) {
		poolSize = pool_size;
		priority = thread_priority;
		queue = new LinkedList();
		threads = new WorkThread[pool_size];
		WorkThread wt;
		for (int i = 0; i < pool_size; i++) {
			threads[i] = wt = new WorkThread(this, i);
			wt.setPriority(thread_priority);
			wt.start();
		}
	}

	public ThreadPool(int pool_size) {
		this(pool_size, Thread.NORM_PRIORITY);
	}

	private static final class WorkThread extends Thread {
		private UnitOfWork uow;
		private boolean halt, zombie;
		private final long birthdate;
		/**
		 * Both are -1 until set; they feed only toString.
		 */
		private long uowAssignmentTime, zombieStamp;
		final int idx;
		final ThreadPool pool;

		public final String toString() {
			return "WorkThread #" + idx + ": halted[" + halt + "] zombie[" + zombie + "] "
					+ (zombie ? "zombieT[" + (System.currentTimeMillis() - zombieStamp) + "] " : "") + "uow[" + (uow == null ? "null] " : uow + ", time: " + (System.currentTimeMillis() - uowAssignmentTime) + "] ") + "age[" + (System.currentTimeMillis() - birthdate) + ']';
		}

		final long getExpirationDate() {
			// A unit's own expiry stays Long.MAX_VALUE until notifyStarted, so an assigned but
			// unstarted unit never expires.
			return uow == null ? Long.MAX_VALUE : uow.getExpirationDate();
		}

		final long getBirthdate() {
			return birthdate;
		}

		final long getZombieTime() {
			return zombieStamp;
		}

		final long getUOWAssignmentTime() {
			return uowAssignmentTime;
		}

		public final void run() {
			while (!halt) {
				if (uow != null) {
					interrupted();// clears an interrupt meant only to wake the idle sleep below
					// Fixes the unit's expiry before run, so the monitor measures the timeout from
					// here.
					uow.notifyStarted();
					uowAssignmentTime = System.currentTimeMillis();
					uow.run();
					uow.notifyFinished();
					uow = null;
					// Takes the next queued unit, if any, before the loop checks halt again.
					pool.freeThread(this);
					continue;
				}
				pool.freeThread(this);
				// freeThread may just have assigned a unit, so the sleep is skipped.
				if (uow != null) {
					continue;
				}
				try {
					sleep(Long.MAX_VALUE);// idle until setUnitOfWork interrupts
				}
				catch (InterruptedException iex) {
				}
			}
		}

		/**
		 * Synchronized on the worker so two schedulers cannot both fill it.
		 */
		public final synchronized boolean setUnitOfWork(UnitOfWork unit) {
			if (uow != null) {
				return false;
			}
			if (unit == null || !unit.attach()) {
				if (DEBUG_THREADPOOL)
					System.out.println("Couldn't set uow: " + this);
				return false;
			}
			uow = unit;
			// Wakes the worker's idle sleep so it picks up the unit.
			interrupt();
			if (DEBUG_THREADPOOL)
				System.out.println("Set uow: " + this);
			return true;
		}

		final UnitOfWork getUnitOfWork() {
			return uow;
		}

		public final boolean isZombie() {
			return zombie;
		}

		/**
		 * Passing true notifies the unit, then halts this worker; passing false only clears the
		 * flag.
		 */
		public final void setZombie(boolean zombieize) {
			zombie = zombieize;
			if (zombie) {
				zombieStamp = System.currentTimeMillis();
				if (DEBUG_THREADPOOL)
					System.out.println("Zombieized: " + this);
				if (uow != null) {
					uow.notifyZombie();
				}
				halt();
			}
		}

		public final void finalize() throws Throwable {
			super.finalize();
			if (DEBUG_THREADPOOL)
				System.out.println("Workthread finalized: " + this);
		}

		public final void halt() {
			halt = true;
			interrupt();// wakes an idle worker so it sees halt
			if (uow != null) {
				// Asks the running unit to stop; the run loop exits once its run returns.
				uow.halt();
			}
			if (DEBUG_THREADPOOL)
				System.out.println("Halted: " + this);
		}

		private final void initFields() {
			halt = zombie = false;
			uow = null;
			uowAssignmentTime = zombieStamp = -1;
		}

		public WorkThread(ThreadPool pool, int idx) {
			this.pool = pool;
			initFields();
			this.idx = idx;
			birthdate = System.currentTimeMillis();
		}
	}

	private static final class TimeoutMonitor extends Thread {
		final ThreadPool pool;
		private final long interval;
		private boolean run;

		public final void halt() {
			run = false;
		}

		public final void run() {
			// Exceptions, including an interrupted sleep, are caught so the loop goes on until
			// halt clears run.
			while (run) {
				try {
					pool.trimExpiredThreads();
					sleep(interval);
				}
				catch (Exception e) {
					if (com.jallavan.Runtime.DEBUG) {
						e.printStackTrace();
					}
				}
			}
		}

		private final void initFields() {
			run = true;
		}

		public TimeoutMonitor(ThreadPool pool, long interval) {
			this.pool = pool;
			initFields();
			this.interval = interval;
		}
	}
}
