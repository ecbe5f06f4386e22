/*
 * Loads a list of addresses in parallel on the parent's thread pool and reports the successful
 * ones back to the parent. The constructor creates one DefaultActiveAddress per address, registers
 * a single shared LoadListener on each and schedules them, after setting both search phases' item
 * counts to the list size. The listener counts finished and timed-out units, forwards each loaded
 * AddressData to parent.addressLoaded and collects it. Once the count reaches the list size it
 * calls cleanUp, which hands a copy of the collected list to parent.loadingFinished on a new
 * thread.
 */
package com.jallavan.gemini;

import com.jallavan.util.ThreadPool;
import com.jallavan.util.UnitOfWork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides one possible way to load a bunch of AddressData into ActiveAddress.
 */
public class DefaultAddressLoader implements AddressLoader {
    AddressLoaderParent parent;

    /**
     * The listener adds to this under its lock, and cleanUp copies it under the same lock.
     */
    private final ArrayList loadedAddresses;
    private boolean cleanedUp;
    private final int initialAddressesSize;

    /**
     * Only clears the pool's queue; units already running are not halted here.
     */
    public final void cancel() {
        //get threadpool and cancel those tasks.
        parent.getThreadPool().clearQueue();

    }

    private final synchronized void cleanUp() {
        // The guard makes the finishing callback happen once, even when cleanUp is reached from
        // both the constructor and the listener.
        if (!cleanedUp) {
            cleanedUp = true;
            //copy out the loaded addresses...
            final ArrayList al = new ArrayList();
            synchronized (loadedAddresses) {
                al.addAll(loadedAddresses);
            }

            // loadingFinished runs on its own thread, so the caller, possibly the listener holding
            // its lock, returns without waiting for the parent.
            Thread t = new Thread() {
                public final void run() {
                    parent.loadingFinished(al);
                }
            };
            t.start();

        }

    }

    private final void initFields() {
        cleanedUp = false;
    }

    /**
     * One DefaultActiveAddress per address is scheduled on the parent's pool with a shared
     * listener; both search phases expect one completion per address. With no addresses the
     * loading is finished at once.
     */
    protected DefaultAddressLoader(AddressLoaderParent parent, List addresses, long timeout, SearchState state) {
        initFields();

        initialAddressesSize = addresses.size();
        this.parent = parent;

        SearchPhase.SSERVICES.setItemsToDo(initialAddressesSize);
        SearchPhase.LOADING.setItemsToDo(initialAddressesSize);

        int maxBytes = state.getMaxDownloadSize();

        loadedAddresses = new ArrayList(initialAddressesSize);
        ThreadPool tp = parent.getThreadPool();
        LoadListener listener = new LoadListener(initialAddressesSize);
        Iterator iter = addresses.iterator();
        DefaultActiveAddress tmp;
        while (iter.hasNext()) {
            tmp = new DefaultActiveAddress(timeout, maxBytes);
            tmp.setAddressData((AddressData) iter.next());

            // With a loader set, the loads pass loadMe's loader checks without being forced.
            tmp.setAddressLoader(this);
            tmp.addWorkListener(listener);

            tp.scheduleUnitOfWork(tmp);

        }
        tp.startTimeoutMonitor(1000);
        // With no addresses the listener is never called, so cleanUp must run here and the parent
        // receives an empty list.
        if (initialAddressesSize == 0) {
            cleanUp();
        }
    }

    private class LoadListener implements UnitOfWork.WorkListener {
        private boolean cleanedUp;
        private int loadsFinished;
        private final int initLoads;

        /**
         * Units attached to a zombie are neither counted nor reported; others count toward
         * completion and, when loaded is set, are reported and collected.
         */
        public final synchronized void unitFinished(UnitOfWork uow) {
            if (cleanedUp) return;
            if (!uow.isAttachedToZombie()) {
                loadsFinished++;
                //see if the uow completed succesfully and if so add address and check if finished.
                if (((DefaultActiveAddress) uow).loaded) {
                    AddressData addressData = ((DefaultActiveAddress) uow).getAddressData();
                    parent.addressLoaded(addressData);
                    //add it to the loader's loaded addresses
                    synchronized (loadedAddresses) {
                        loadedAddresses.add(addressData);

                    }
                    if (GeminiRuntime.SYS_LOGGING_ON) Logger.sysLog("Loaded OK: " + addressData.getAddress());
                } else {
                    if (GeminiRuntime.SYS_LOGGING_ON) Logger.sysLog("Loading Failed: " + uow);
                }
                updateState();
            }
        }

        public final synchronized void unitTimeout(UnitOfWork uow) {
            ((DefaultActiveAddress) uow).setAddressLoader(null);
            if (cleanedUp) return;
            loadsFinished++;
            updateState();
        }

        private final void updateState() {
            SearchPhase.LOADING.setItemsCompleted(loadsFinished);
            SearchPhase.SSERVICES.setItemsCompleted(loadsFinished);
            // Completion needs exact equality with the initial count, so three addresses finish on
            // the third finish-or-timeout event; the flag then blocks further counting.
            if (initLoads == loadsFinished) {
                cleanedUp = true;
                cleanUp();
            }
        }

        public final void unitStarted(UnitOfWork uow) {
        }

        private final void initFields() {
            cleanedUp = false;
            loadsFinished = 0;
        }

        public LoadListener(int initLoads) {
            initFields();
            this.initLoads = initLoads;
        }
    }

}
