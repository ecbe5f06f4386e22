package com.jallavan.gemini;

import java.io.IOException;

/** 
 *  Wrapper for an IOException which has no additional information.
 */
public class FileIOException extends IOException {

    /**
     * The message is passed through unchanged as the IOException detail message.
     */
    public FileIOException (String msg) {
        super(msg);
    }

}
