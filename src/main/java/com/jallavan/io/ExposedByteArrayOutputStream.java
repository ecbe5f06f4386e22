/*
 * ByteArrayOutputStream whose getBytes returns the internal buffer itself, which may be longer
 * than the bytes written.
 */
package com.jallavan.io;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    public ExposedByteArrayOutputStream() {
        super();
    }
    
    public ExposedByteArrayOutputStream(int size) {
        super(size);
    }
    
    public final byte[] getBytes() {
        return buf;
    }
}
