package com.jallavan.client.ui.util;

import java.util.LinkedList;

public final class UrlVisitationHistory {

    /**
     * The history is static, unbounded and shared by every caller; the LinkedList is not
     * synchronized and contains() scans the whole list, so lookups cost more as it grows.
     */
    private static final LinkedList visitedLinks = new LinkedList();


    /** Returns whether or not the given link has been visited. Appends
     * <code>link</code> to the visitation history if it hasn't already been.
     *
     * @return <code>true</code> if <code>link</code> has been visited previously,
     *  <code>false</code> otherwise
     */
    public static final boolean visitedLink(String link) {
        if (visitedLinks.contains(link)) {
            return true;
        }
        else {
            visitedLinks.add(link);
        }
        return false;
    }

    /**
     * Unlike visitedLink, this only checks and never records the link.
     */
    public static final boolean hasVisitedLink(String l){
    return visitedLinks.contains(l);
    }

    private UrlVisitationHistory() {}

}
