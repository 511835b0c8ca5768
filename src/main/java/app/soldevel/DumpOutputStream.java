/*
 * Tees a stream for debugging. Each write goes first to the wrapped stream and then into an
 * in-memory copy, and close logs that copy as text.
 */
package app.soldevel;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte on to the wrapped stream and, when closed, logs what went through for the
 * traced path and revision.
 */
public class DumpOutputStream extends FilterOutputStream {
    private final String path;
    private final long revision;
    private final Logger logger;
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

    public DumpOutputStream(OutputStream out, String path, long revision, Logger logger) {
        super(out);
        this.path = path;
        this.revision = revision;
        this.logger = logger;
    }

    @Override
    public void write(int b) throws IOException {
        // The wrapped stream is written first, so a write that throws is never added to the copy.
        out.write(b);
        copy.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Overriding the array form skips FilterOutputStream's byte-by-byte loop and keeps the
        // copy in step.
        out.write(b, off, len);
        copy.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // If closing the wrapped stream throws, nothing is logged. The copy is decoded with the
        // platform's default charset.
        super.close();
        logger.debug("Contents of " + path + " at r" + revision + ":\n" + copy.toString());
    }
}
