/*
 * Receives progress updates as a current count out of a total.
 */
package com.jallavan.util;

public interface ProgressListener {
    public void progressChanged(int cur, int total);
}
