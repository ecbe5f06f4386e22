/*
 * Keeps the user's selected results as an ordered list with no duplicates, which the add and
 * toggle methods guard by checking contains first.
 */
package com.jallavan.gemini.client;

import com.jallavan.gemini.AddressData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ResultsSelectionManager {
    /**
     * Membership and removal use AddressData.equals, and insertion order is kept.
     */
    private LinkedList results;

    public final void toggleResultSelection(AddressData ad) {
        // Selecting an already selected result removes it; otherwise it is appended at the end.
        if (results.contains(ad)) results.remove(ad);
        else results.add(ad);
    }

    public final void addSelectedResult(AddressData ad) {
        if (!results.contains(ad)) results.add(ad);
    }

    public final void removeSelectedResult(AddressData ad) {
        results.remove(ad);
    }

    public final boolean isSelected(AddressData ad) {
        return results.contains(ad);
    }

    public final void clearSelectedResults() {
        results.clear();
    }

    /**
     * Returns the addresses in selection order, in a new list.
     */
    public final List getSelectedResultsUrls() {
        ArrayList al = new ArrayList(results.size());
        int i = 0;
        for (Iterator iter = results.iterator(); iter.hasNext(); ++i) {
            al.add(((AddressData)iter.next()).getAddress());
        }
        return al;
    }

    public final List getSelectedResults() {
        // Shallow copy, so later selection changes do not alter the returned list.
        return (List)results.clone();
    }

    public final int getSelectedResultsCount() { return results.size(); }

    private final void init() {
        results = new LinkedList();
    }

    public ResultsSelectionManager() {
        init();
    }
}
