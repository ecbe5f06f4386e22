/*
 * The callback that ResultsTable.fireResultsTableEvent calls for each registered listener.
 */
package com.jallavan.gemini.client.resultstable;

public interface ResultsTableListener {

    void handleResultsTableEvent(ResultsTableEvent e);

}
