package com.jallavan.gemini.client;

/**
 * The WizardException.  This exception is thrown by the
 * wizard in the event that some explicit error has occurred. 
 */
public class WizardException extends IllegalStateException {

    /**
     * Because this is unchecked, callers of start are not forced to catch it.
     */
    public WizardException(String msg) {
        super(msg);
    }
}
