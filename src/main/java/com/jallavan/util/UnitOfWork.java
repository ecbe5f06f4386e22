/*
 * Base for tasks run by ThreadPool, where subclasses supply run and a way to stop it. A unit
 * attaches to at most one worker. That worker calls notifyStarted, which sets the expiry, then
 * run, then notifyFinished. If the pool's monitor finds the unit past its expiry first, it calls
 * notifyZombie. Listeners hear start, finish or timeout and are dropped after finish or timeout.
 */
package com.jallavan.util;

public abstract class UnitOfWork implements Runnable {
	private boolean attached;
	private WorkListener[] listeners;
	private final long timeout;
	private boolean zombie;
	private long expires;

	public abstract void run();

	public abstract void halt();

	/**
	 * One-shot and synchronized, so a unit can be claimed by only one worker.
	 */
	final synchronized boolean attach() {
		if (attached) {
			return false;
		}
		attached = true;
		return true;
	}

	/**
	 * Grows the array by one on each add, keeping listeners in the order they were added.
	 */
	public void addWorkListener(WorkListener wl) {
		if (wl == null) {
			throw new IllegalArgumentException("Cannot add null WorkListener to UnitOfWork.");
		}
		if (listeners == null) {
			listeners = new WorkListener[1];
			listeners[0] = wl;
		}
		else {
			int len = listeners.length;
			WorkListener[] arr = new WorkListener[len + 1];
			System.arraycopy(listeners, 0, arr, 0, len);
			arr[len] = wl;
			listeners = arr;
		}
	}

	public boolean isAttachedToZombie() {
		return zombie;
	}

	final void notifyFinished() {
		if (listeners != null) {
			int len = listeners.length;
			for (int i = 0; i < len; i++) {
				listeners[i].unitFinished(this);
			}
			listeners = null;
		}
	}

	final void notifyStarted() {
		// Example: timeout 3000 started at 10000 gives expires 13000.
		expires = System.currentTimeMillis() + timeout;
		if (listeners != null) {
			int len = listeners.length;
			for (int i = 0; i < len; i++) {
				listeners[i].unitStarted(this);
			}
		}
	}

	final void notifyZombie() {
		zombie = true;
		halt();
		if (listeners != null) {
			int len = listeners.length;
			for (int i = 0; i < len; i++) {
				listeners[i].unitTimeout(this);
			}
			// A zombie's worker still calls notifyFinished when run returns, but with listeners
			// cleared no unitFinished is sent.
			listeners = null;
		}
	}

	final long getExpirationDate() {
		return expires;
	}

	private final void initFields() {
		attached = false;
		listeners = null;
		zombie = false;
		expires = Long.MAX_VALUE;
	}

	public UnitOfWork(long timeout) {
		initFields();

		this.timeout = timeout;
	}

	public interface WorkListener {
		public void unitStarted(UnitOfWork src);

		public void unitFinished(UnitOfWork src);

		public void unitTimeout(UnitOfWork src);
	}
}
