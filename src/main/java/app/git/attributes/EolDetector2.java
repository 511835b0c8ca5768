/*
 * Passes an input stream through unchanged while counting its line endings in an EolTracker. Each
 * successful read feeds its bytes to the tracker. The hasEol, isMixed and getEolStyle queries
 * report on the bytes read so far.
 */
package app.git.attributes;

import eol.attributes.EolAttributeValue;

import java.io.IOException;
import java.io.InputStream;

public class EolDetector2 extends InputStream {
    private final InputStream in;
    private final EolTracker state;

    public EolDetector2(InputStream input) {
        this.in = input;
        this.state = new EolTracker();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // The single-byte read goes through the array read, so that byte is also fed to the
        // tracker; the result is masked to 0–255, and any count that is not positive becomes -1.
        return read(b, 0, b.length) > 0 ? b[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] data, int off, int len) throws IOException {
        int nread = in.read(data, off, len);
        // End of stream (-1) and zero-length reads feed nothing.
        if (nread > 0) {
            state.feed(data, off, nread);
        }
        return nread;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    public boolean hasEol() {
        return state.hasEol();
    }

    public boolean isMixed() {
        return state.isMixed();
    }

    public EolAttributeValue getEolStyle() {
        return state.getEolStyle();
    }
}
