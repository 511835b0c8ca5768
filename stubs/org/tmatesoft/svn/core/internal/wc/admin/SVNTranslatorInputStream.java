/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc.admin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads a text stream with every line ending (LF, CRLF or CR) rewritten to the given end-of-line
 * bytes and, when a keyword map is given, keywords expanded ("$Name$" becomes
 * "$Name: value $") or contracted back to "$Name$".
 */
public class SVNTranslatorInputStream extends InputStream {

    private final InputStream source;
    private final byte[] eol;
    private final boolean repair;
    private final Map keywords;
    private final boolean expand;
    private byte[] buffer = new byte[0];
    private int position;
    private boolean eof;
    private static final int NONE = -2;
    private int pushedBack = NONE;
    private byte[] firstEol;

    public SVNTranslatorInputStream(InputStream source, byte[] eol, boolean repair, Map keywords, boolean expand) {
        this.source = source;
        this.eol = eol;
        this.repair = repair;
        this.keywords = keywords == null || keywords.isEmpty() ? null : keywords;
        this.expand = expand;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return buffer[position++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, buffer.length - position);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    private boolean fill() throws IOException {
        while (position >= buffer.length) {
            if (eof) {
                return false;
            }
            readLine();
        }
        return true;
    }

    /**
     * Translates the next line (up to and including its line ending) into the buffer.
     */
    private void readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] lineEnd = null;
        while (true) {
            int b = nextByte();
            if (b < 0) {
                eof = true;
                break;
            }
            if (b == '\n') {
                lineEnd = new byte[] {'\n'};
                break;
            }
            if (b == '\r') {
                int next = nextByte();
                if (next == '\n') {
                    lineEnd = new byte[] {'\r', '\n'};
                } else {
                    lineEnd = new byte[] {'\r'};
                    pushedBack = next;
                }
                break;
            }
            line.write(b);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] text = line.toByteArray();
        out.write(keywords == null ? text : translateKeywords(text));
        if (lineEnd != null) {
            if (!repair && eol != null) {
                if (firstEol == null) {
                    firstEol = lineEnd;
                } else if (!java.util.Arrays.equals(firstEol, lineEnd)) {
                    throw new IOException("Inconsistent line endings in source stream");
                }
            }
            out.write(eol == null ? lineEnd : eol);
        }
        buffer = out.toByteArray();
        position = 0;
    }

    private int nextByte() throws IOException {
        if (pushedBack != NONE) {
            int b = pushedBack;
            pushedBack = NONE;
            return b;
        }
        return source.read();
    }

    private byte[] translateKeywords(byte[] text) {
        String s = new String(text, StandardCharsets.ISO_8859_1);
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int start = s.indexOf('$', i);
            int end = start < 0 ? -1 : s.indexOf('$', start + 1);
            if (start < 0 || end < 0) {
                out.append(s.substring(i));
                break;
            }
            String body = s.substring(start + 1, end);
            String name = body.indexOf(':') >= 0 ? body.substring(0, body.indexOf(':')) : body;
            if (keywords.containsKey(name)) {
                out.append(s, i, start).append('$').append(name);
                if (expand) {
                    Object value = keywords.get(name);
                    String v = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
                    out.append(": ").append(new String(v.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)).append(' ');
                }
                out.append('$');
                i = end + 1;
            } else {
                out.append(s, i, end);
                i = end;
            }
        }
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
