/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * Base for debug logs: the level-named methods and the logging streams all end up in the three
 * log methods that subclasses implement.
 */
public abstract class SVNDebugLogAdapter implements ISVNDebugLog {

    public abstract void log(SVNLogType logType, Throwable th, Level level);

    public abstract void log(SVNLogType logType, String message, Level level);

    public abstract void log(SVNLogType logType, String message, byte[] data);

    public void logError(SVNLogType logType, String message) {
        log(logType, message, Level.INFO);
    }

    public void logError(SVNLogType logType, Throwable th) {
        log(logType, th, Level.INFO);
    }

    public void logSevere(SVNLogType logType, String message) {
        log(logType, message, Level.SEVERE);
    }

    public void logSevere(SVNLogType logType, Throwable th) {
        log(logType, th, Level.SEVERE);
    }

    public void logFine(SVNLogType logType, Throwable th) {
        log(logType, th, Level.FINE);
    }

    public void logFine(SVNLogType logType, String message) {
        log(logType, message, Level.FINE);
    }

    public void logFiner(SVNLogType logType, Throwable th) {
        log(logType, th, Level.FINER);
    }

    public void logFiner(SVNLogType logType, String message) {
        log(logType, message, Level.FINER);
    }

    public void logFinest(SVNLogType logType, Throwable th) {
        log(logType, th, Level.FINEST);
    }

    public void logFinest(SVNLogType logType, String message) {
        log(logType, message, Level.FINEST);
    }

    /**
     * Bytes read through the returned stream are logged as "READ" when the stream is flushed
     * through {@link #flushStream(Object)} or closed.
     */
    public InputStream createLogStream(final SVNLogType logType, InputStream in) {
        final LoggingBuffer buffer = new LoggingBuffer(logType, "READ");
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) {
                    buffer.write(b);
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int count = super.read(b, off, len);
                if (count > 0) {
                    buffer.write(b, off, count);
                }
                return count;
            }

            @Override
            public void close() throws IOException {
                buffer.flush();
                super.close();
            }
        };
    }

    /**
     * Bytes written through the returned stream are logged as "SENT" when it is flushed.
     */
    public OutputStream createLogStream(SVNLogType logType, OutputStream out) {
        final LoggingBuffer buffer = new LoggingBuffer(logType, "SENT");
        return new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                buffer.write(b);
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                buffer.write(b, off, len);
                out.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                buffer.flush();
                super.flush();
            }
        };
    }

    public OutputStream createOutputLogStream() {
        return new LoggingBuffer(SVNLogType.NETWORK, "SENT");
    }

    public OutputStream createInputLogStream() {
        return new LoggingBuffer(SVNLogType.NETWORK, "READ");
    }

    public void flushStream(Object stream) {
        if (stream instanceof OutputStream) {
            try {
                ((OutputStream) stream).flush();
            } catch (IOException e) {
                logFine(SVNLogType.DEFAULT, e);
            }
        }
    }

    private final class LoggingBuffer extends ByteArrayOutputStream {

        private final SVNLogType logType;
        private final String label;

        LoggingBuffer(SVNLogType logType, String label) {
            this.logType = logType;
            this.label = label;
        }

        @Override
        public synchronized void flush() {
            if (size() > 0) {
                log(logType, label, toByteArray());
                reset();
            }
        }

        @Override
        public void close() {
            flush();
        }
    }
}
