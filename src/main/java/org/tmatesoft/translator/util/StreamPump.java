/*
 * Copies an input stream into an output stream. Environment.runJavaAndCapture runs it on a thread
 * of its own. run reads 128-byte chunks until end of stream or an IOException, which is logged. It
 * always flushes the output but never closes it. closeInput lets another thread close the source.
 */
package org.tmatesoft.translator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tmatesoft.translator.logging.ErrorLog;

public class StreamPump implements Runnable {
    
    private final OutputStream output;
    private final InputStream input;
    
    public StreamPump(InputStream input, OutputStream output) {
        this.output = output;
        this.input = input;
    }
    
    public void run() {
        byte[] buffer = new byte[128];
        int r;
        try {
            while ((r = input.read(buffer)) >= 0) {
                this.output.write(buffer, 0, r);
            }
        } catch (IOException e) {
            ErrorLog.getInstance().logFormatted(e.getMessage(), e);
        } finally {
            if (output != null) {
                try {
                    output.flush();
                } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Errors on close are ignored, so calling this on an already closed stream is harmless.
     */
    public void closeInput() {
        try {
            input.close();
        } catch (IOException e) {}
    }

}
