/*
 * parse reads one character at a time and keeps a stack of open lists. An opening parenthesis
 * pushes a new list attached to the one below, a token joins the list on top, and closing the
 * outermost list ends parsing and returns it. The static writers produce matching text and end
 * each string with a space to keep it apart from the next token.
 */
package org.tmatesoft.translator.protocol;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reads and writes parenthesized lists of tokens. A token that is not a plain
 * word is written as its length, a colon and then its characters.
 */
public class SExpressionParser {

    private static final char OPEN_PAREN = '(';
    private static final char CLOSE_PAREN = ')';
    private static final char COLON = ':';

    /**
     * Example: "ok" is written "ok ", while "b c" and the empty string get prefixes, as "3:b c "
     * and "0: ".
     */
    public static void writeString(String value, Appendable target) throws IOException {
        if (!isSimpleToken(value)) {
            target.append(Integer.toString(value.length())).append(':');
        }
        target.append(value).append(' ');
    }

    public static void writeOpen(Appendable target) throws IOException {
        target.append(OPEN_PAREN);
    }

    public static void writeClose(Appendable target) throws IOException {
        target.append(CLOSE_PAREN);
    }

    public SExpression parse(String data) throws TranslatorException {
        return parse(new StringReader(data));
    }

    public SExpression parse(Reader data) throws TranslatorException {
        try {
            return parseTokens(new PushbackReader(data));
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Text after the outermost closing parenthesis stays unread. Input that ends first, a stray
     * closing parenthesis, or no list at all fails with "Malformed data.".
     */
    private SExpression parseTokens(PushbackReader reader) throws IOException, TranslatorException {
        Stack tuples = new Stack();
        SExpression result = null;

        while (true) {
            int c = reader.read();
            if (c < 0) break;

            if (isOpenParen(c)) {
                SExpression tuple = new SExpression();
                if (!tuples.isEmpty()) {
                    SExpression parent = (SExpression) tuples.peek();
                    parent.getChildren().add(tuple);
                }
                tuples.push(tuple);
            } else if (isCloseParen(c)) {
                if (tuples.isEmpty()) fail();
                result = (SExpression) tuples.pop();
                if (tuples.isEmpty()) break;
            } else {
                reader.unread(c);
                // Whitespace also arrives here; readToken skips it and returns null when a
                // parenthesis follows, so nothing is added.
                SExpression token = readToken (reader);
                if (token != null) {
                    SExpression parent = (SExpression) tuples.peek();
                    parent.getChildren().add(token);
                }
            }
        }

        if (result == null || !tuples.isEmpty()) {
            System.out.println("result: " + result);
            System.out.println("tuples:" + tuples);
            fail();
        }
        return result;
    }

    /**
     * A word ending in a colon is a length, and exactly that many characters follow, spaces and
     * parentheses included: "3:b c " gives "b c" and leaves the trailing space unread. Otherwise
     * the delimiter is pushed back.
     */
    private SExpression readToken(PushbackReader reader) throws IOException, TranslatorException {
        skipWhitespace(reader);
        StringBuffer token = new StringBuffer();
        int c = reader.read();
        while (isTokenChar(c)) {
            token.append((char) c);
            c = reader.read();
        }
        // Input that ends right after a token is malformed.
        if (c < 0) fail();
        if (isColon(c)) {
            int length = parseLength(token);
            token = readChars(reader, length);
        } else {
            reader.unread(c);
            if (token.length() == 0) return null;
        }
        return new SExpression(token.toString());
    }

    private void skipWhitespace(PushbackReader reader) throws IOException, TranslatorException {
        int c;
        do {
            c = reader.read();
        } while (Character.isWhitespace(c));
        if (c < 0) fail();
        reader.unread(c);
    }

    /**
     * A non-numeric or negative length is malformed; the parse exception is only logged.
     */
    private int parseLength(StringBuffer token) throws TranslatorException {
        int length = -1;
        try {
            length = Integer.parseInt(token.toString());
        } catch (NumberFormatException e) {
            ErrorLog.getInstance().logException(e);
        }
        if (length < 0) fail();
        return length;
    }

    /**
     * Loops because one read may return fewer characters than asked, taking at most 8192 at a
     * time. A length of 0 reads nothing, and input that ends early is malformed.
     */
    private StringBuffer readChars(Reader reader, int length) throws IOException, TranslatorException {
        StringBuffer result = new StringBuffer();
        char[] buf = new char[Math.min(length, 8192)];
        int r = length;
        while (r > 0) {
            int n = reader.read(buf, 0, Math.min(r, buf.length));
            if (n < 0) fail();
            result.append(buf, 0, n);
            r -= n;
        }
        return result;
    }

    private void fail() throws TranslatorException  {
        throw TranslatorException.createFormatted("Malformed data.");
    }

    private static boolean isTokenChar(int c) {
        return !isCloseParen(c) && !isOpenParen(c)
                && !isColon(c)
                && !Character.isWhitespace(c) && c >= 0;
    }

    private static boolean isColon(int c) {
        return c == COLON;
    }

    private static boolean isOpenParen(int c) {
        return c == OPEN_PAREN;
    }

    private static boolean isCloseParen(int c) {
        return c == CLOSE_PAREN;
    }

    /**
     * Blank and empty strings are never simple, so they keep a length prefix rather than vanishing
     * as whitespace.
     */
    private static boolean isSimpleToken(String value) {
        if (value.trim().length() == 0) return false;
        for (int i = 0; i < value.length(); i++) {
            if (!isTokenChar(value.charAt(i))) return false;
        }
        return true;
    }
}
