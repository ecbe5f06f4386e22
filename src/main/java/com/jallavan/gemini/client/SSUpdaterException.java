/*
 * Checked exception carrying only a message, for service-update failures.
 */
package com.jallavan.gemini.client;

class SSUpdaterException extends Exception {
    public SSUpdaterException(String err) {
        super(err);
    }
}
