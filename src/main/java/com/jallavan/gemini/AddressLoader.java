package com.jallavan.gemini;

/**
 * Loaders can be stopped part way through.
 */
public interface AddressLoader {

    /** Cancels the address load process
     *
     */
    void cancel();
}
