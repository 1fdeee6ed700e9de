/*
 * Concatenates the added streams into one: reads go to the current stream until it reports end,
 * then move to the next, and -1 comes only once the last added stream is exhausted.
 */
package com.sun.javacard.apdutool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the added streams one after the other, as one stream.
 */
public class MultiInputStream extends InputStream {

    private Vector<InputStream> streams = new Vector<InputStream>();
    /**
     * Only grows, so a stream added after earlier ones ended is still read next.
     */
    private int current = 0;

    public void addStream(InputStream is) {
        streams.addElement(is);
    }

    public int read() throws IOException {
        while (current < streams.size()) {
            int c = streams.elementAt(current).read();
            if (c != -1) {
                return c;
            }
            current++;
        }
        return -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        while (current < streams.size()) {
            // A 0 return (len 0) passes through; only -1 advances.
            int n = streams.elementAt(current).read(b, off, len);
            if (n != -1) {
                return n;
            }
            current++;
        }
        return -1;
    }
}
