package com.jallavan.gemini;

import com.jallavan.util.ThreadPool;

import java.util.List;

/**
 * Receives load progress callbacks and supplies the ThreadPool that runs the loading work.
 */
public interface AddressLoaderParent {

    /** Will be called when crawling has run out of addresses or finished
     * processing those it has grabbed.
     *
     */
    void loadingFinished(List loadedAddresses);

    /** Will be called each time an address is finished loading its data
     *
     */
    void addressLoaded(AddressData loadedAddress);

    /** Indicates to calling class which ThreadPool will handle the threads
     * associated with this class.
     *
     */
    ThreadPool getThreadPool();
}
