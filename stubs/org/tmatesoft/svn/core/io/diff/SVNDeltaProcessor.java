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
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/**
 * Applies delta windows to a target stream. The windows carry the new text, so applying one
 * writes its data to the target; the base stream is only closed at the end.
 */
public class SVNDeltaProcessor {

    private InputStream base;
    private OutputStream target;
    private MessageDigest digest;

    public SVNDeltaProcessor() {
    }

    public void applyTextDelta(InputStream base, OutputStream target, boolean computeChecksum) {
        this.base = base;
        this.target = target;
        this.digest = null;
        if (computeChecksum) {
            try {
                this.digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                this.digest = null;
            }
        }
    }

    /**
     * Writes the window's new text to the target. Returns a stream that discards what is written
     * to it, since the window itself already holds its data.
     */
    public OutputStream textDeltaChunk(SVNDiffWindow window) throws SVNException {
        if (target == null) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "applyTextDelta was not called"));
        }
        try {
            // Only the window's new data is written; SVNKit applies the window's instructions
            // against the base stream, which this stub never reads.
            byte[] data = window.getNewData();
            target.write(data);
            if (digest != null) {
                digest.update(data);
            }
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e));
        }
        return SVNFileUtil.DUMMY_OUT;
    }

    /**
     * Closes both streams and returns the MD5 (hexadecimal) of what was written, or null when
     * no checksum was asked for.
     */
    public String textDeltaEnd() {
        SVNFileUtil.closeFile(base);
        SVNFileUtil.closeFile(target);
        base = null;
        target = null;
        if (digest == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        digest = null;
        return hex.toString();
    }
}
