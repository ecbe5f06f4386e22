/*
 * Static byte-level helpers for files and streams. writeFile creates a new file and fills it from
 * an array, readFile checks a file and passes its stream to readStream to collect the bytes, and
 * redirect copies one stream into another and returns the byte count. Each method that takes or
 * opens a stream closes it before returning, whether or not the copy succeeds.
 */
package com.jallavan.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CommonOps {

    public static final void writeFile(File f, byte[] content) throws IOException {
        if(content == null) throw new IOException("Cannot write null content.");
        if(f == null) throw new IOException("Cannot write using null File reference.");
        // The target must not exist beforehand, so a second write to the same path fails here
        // instead of overwriting.
        if(f.exists()) throw new IOException(f.getAbsolutePath() + " already exists.");
        if(!f.createNewFile()) throw new IOException(f.getAbsolutePath() + " couldn't be created");
        if(!f.canWrite()) {
            // The file was just created by this call, so it is removed again and the failed call
            // leaves nothing behind.
            f.delete();
            throw new IOException("Cannot write to " + f.getAbsolutePath());
        }
        BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(f));
        boolean written = false;
        try {
            bout.write(content, 0, content.length);
            bout.flush();
            written = true;
        } finally {
            // Closing inside its own try means the delete below still runs even if close throws.
            try {
                bout.close();
            } finally {
                // A write that fails partway leaves no partial file behind either.
                if(!written) f.delete();
            }
        }
    }

    public static final byte[] readFile(File f) throws IOException {
        if(f == null) throw new IOException("Cannot read from null File reference.");
        if(!f.exists()) throw new IOException("File '" + f.getAbsolutePath() + "' does not exist.");
        if(f.isDirectory()) throw new IOException(f.getAbsolutePath() + " is a directory, cannot be read.");
        if(!f.canRead()) throw new IOException("Cannot read " + f.getAbsolutePath() + ", check permissions.");
        // readStream closes the file stream once all bytes are collected.
        return CommonOps.readStream(new BufferedInputStream(new FileInputStream(f)));
    }

    public static final long redirect(InputStream in, OutputStream out)
            throws IOException {
        try {
            long bytes = 0;
            byte[] buf = new byte[1024];
            int m;
            // Reads in 1024-byte chunks until read returns -1; a 2500-byte input is copied as
            // 1024, 1024 and 452 bytes and returns 2500.
            while((m = in.read(buf, 0, 1024)) > -1) {
                out.write(buf, 0, m);
                bytes += m;
            }
            out.flush();
            return bytes;
        } finally {
            in.close();
            out.close();
        }
    }

    public static final byte[] readStream(InputStream is) throws IOException {
        if(is == null) throw new IllegalArgumentException("Cannot read from null inputstream.");
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int m;
            while((m = is.read(buf, 0, 1024)) > -1) bout.write(buf, 0, m);
            bout.close();
            is.close();
            return bout.toByteArray();
        } finally {
            is.close();
        }
    }

    private CommonOps() {
        super();
    }

}
