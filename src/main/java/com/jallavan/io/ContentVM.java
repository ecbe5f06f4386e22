/*
 * Interface for storing, fetching, freeing and purging byte content keyed by URI strings.
 */
package com.jallavan.io;

public interface ContentVM {

    byte[] get(String uri);
    boolean page(byte[] content, String uri);
    boolean dealloc(String uri);
    void clear();
    void purge(long threshold);

}
