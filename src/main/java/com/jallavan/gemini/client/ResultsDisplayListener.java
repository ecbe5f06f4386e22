/*
 * Callback through which a results display reports its changes.
 */
package com.jallavan.gemini.client;

public interface ResultsDisplayListener {
    public void resultsDisplayChanged(ResultsDisplayEvent rde);
}
