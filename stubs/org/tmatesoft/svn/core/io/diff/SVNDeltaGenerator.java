/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.io.diff;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNEditor;

/**
 * Sends a file's new content to an editor as delta windows, each carrying the next part of
 * the new text (the base text is not needed for that).
 */
public class SVNDeltaGenerator {

    private static final int WINDOW_SIZE = 100 * 1024;

    public SVNDeltaGenerator() {
    }

    /**
     * Reads the target stream to its end, hands it to the consumer in windows followed by
     * textDeltaEnd, and returns the MD5 of the target in hexadecimal when asked for (else
     * null). The caller has called applyTextDelta before.
     */
    public String sendDelta(String path, InputStream source, long sourceOffset, InputStream target,
                            ISVNEditor consumer, boolean computeChecksum) throws SVNException {
        MessageDigest digest = null;
        if (computeChecksum) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e));
            }
        }
        // The source stream and offset are ignored here: every window holds the plain new text,
        // whereas SVNKit computes the windows against the source.
        byte[] buffer = new byte[WINDOW_SIZE];
        boolean sent = false;
        long offset = sourceOffset;
        try {
            while (true) {
                int filled = 0;
                int n;
                while (filled < buffer.length && (n = target.read(buffer, filled, buffer.length - filled)) >= 0) {
                    filled += n;
                }
                if (filled == 0 && sent) {
                    break;
                }
                byte[] data = new byte[filled];
                System.arraycopy(buffer, 0, data, 0, filled);
                if (digest != null) {
                    digest.update(data);
                }
                OutputStream os = consumer.textDeltaChunk(path, new SVNDiffWindow(offset, data));
                if (os != null) {
                    os.close();
                }
                offset += filled;
                sent = true;
                if (filled < buffer.length) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e));
        }
        consumer.textDeltaEnd(path);
        if (digest == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
