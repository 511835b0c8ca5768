/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of URL paths and character classification.
 */
public final class SVNEncodingUtil {

    private static final String SAFE = "-_.!~*'()/:@&=+$,;";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private SVNEncodingUtil() {
    }

    /**
     * Percent-encodes every UTF-8 byte that may not stand as it is in a URL path. Slashes and
     * existing structure characters are kept.
     */
    public static String uriEncode(String src) {
        if (src == null) {
            return null;
        }
        StringBuilder out = null;
        byte[] bytes = src.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            boolean safe = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || (b < 0x80 && SAFE.indexOf(b) >= 0);
            if (safe) {
                if (out != null) {
                    out.append((char) b);
                }
            } else {
                if (out == null) {
                    out = new StringBuilder(new String(bytes, 0, i, StandardCharsets.UTF_8));
                }
                out.append('%').append(HEX[b >> 4]).append(HEX[b & 0xf]);
            }
        }
        return out == null ? src : out.toString();
    }

    /**
     * Turns %XX sequences back into the UTF-8 characters they encode; malformed sequences are
     * kept as they are.
     */
    public static String uriDecode(String src) {
        if (src == null || src.indexOf('%') < 0) {
            return src;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(src.length());
        byte[] raw = src.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length
                    && Character.digit(raw[i + 1], 16) >= 0 && Character.digit(raw[i + 2], 16) >= 0) {
                bytes.write(Character.digit(raw[i + 1], 16) * 16 + Character.digit(raw[i + 2], 16));
                i += 2;
            } else {
                bytes.write(raw[i]);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * True for the ASCII control characters 0-31 and DEL.
     */
    public static boolean isASCIIControlChar(char ch) {
        return ch < 0x20 || ch == 0x7f;
    }
}
