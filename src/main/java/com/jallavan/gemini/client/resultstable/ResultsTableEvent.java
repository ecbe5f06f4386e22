/*
 * An event with an int type and an Object payload. For CHECKBOX_STATE_TYPE, the only type defined,
 * the source is the checkbox cell and the data is the row's URL string. The package-private
 * constructor limits creation to this package.
 */
package com.jallavan.gemini.client.resultstable;

import java.util.EventObject;

public final class ResultsTableEvent extends EventObject {

    public static final int CHECKBOX_STATE_TYPE = 0;

    private final int type;

    private final Object data;

    public final int getType() {
        return type;
    }

    public final Object getData() {
        return data;
    }

    ResultsTableEvent(Object source, int type, Object data) {
        super(source);
        this.type = type;
        this.data = data;
    }
}
