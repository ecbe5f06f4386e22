/*
 * Change notice sent to ResultsDisplayListeners, naming the display that changed and what kind of
 * change occurred.
 */
package com.jallavan.gemini.client;

import java.util.EventObject;

public final class ResultsDisplayEvent extends EventObject {
    private final ResultsDisplayArea rda;
    private int type;

    public final ResultsDisplayArea getDisplay() { return rda; }
    public final int getType() { return type; }

    /**
     * The type codes are distinct powers of two: 1, 2 and 4.
     */
    public static final int RESULTS_CNT = 1;
    public static final int VISIBLE_RESULTS_CNT = 2;
    public static final int ACTIVE_AREA = 4;


    public ResultsDisplayEvent(Object source, int type) {
        super(source);
        this.type = type;
        // The source must be a ResultsDisplayArea; any other object makes this cast throw
        // ClassCastException.
        rda = (ResultsDisplayArea)source;
    }
}
