package com.jallavan.gemini.client;

//the message interface delivered to SS service implementors
interface SSUpdaterGUI {
    /**
     * isError lets the implementor show the message as a failure rather than as information.
     */
    public void inform(String message, boolean isError);
}
