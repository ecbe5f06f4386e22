package com.jallavan.gemini.client;

/**
 * The WizardUI.  Instances of this class 
 * enable interaction with a user
 */
public interface WizardUI {

    /**
     * Called from the server thread, not from the event dispatch thread.
     */
    void socketError(String s);

    /**
     * Receives the raw request text, headers included.
     */
    void queryRequestReceived(String s);

}
