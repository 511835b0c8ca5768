/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc.admin;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Passes a stream through while computing the digest (MD5 unless another algorithm is named)
 * of everything read.
 */
public class SVNChecksumInputStream extends FilterInputStream {

    private final MessageDigest digest;
    private String hex;

    public SVNChecksumInputStream(InputStream source, String algorithm) {
        super(source);
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm == null ? "MD5" : algorithm);
        } catch (NoSuchAlgorithmException e) {
            md = null;
        }
        this.digest = md;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0 && digest != null) {
            digest.update((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0 && digest != null) {
            digest.update(b, off, n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buffer = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * The digest in hexadecimal of what was read so far, or null when the algorithm is not
     * available. Reading further after this call is not counted.
     */
    public String getDigest() {
        if (digest == null) {
            return null;
        }
        if (hex == null) {
            StringBuilder out = new StringBuilder();
            for (byte x : digest.digest()) {
                out.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
            }
            hex = out.toString();
        }
        return hex;
    }
}
