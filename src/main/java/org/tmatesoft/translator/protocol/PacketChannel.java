/*
 * Moves packets over a reader and writer pair. send writes a packet's text and flushes it, receive
 * parses exactly one top-level list from the reader, and close closes both streams. Each transfer
 * is logged.
 */
package org.tmatesoft.translator.protocol;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.TranslatorException;

public class PacketChannel {

    private Writer writer;
    private Reader reader;

    public PacketChannel(Reader reader, Writer writer) {
        this.reader = reader;
        this.writer = writer;
    }

    public void send(Packet p) throws TranslatorException {
        try {
            p.write(getWriter());
            getWriter().flush();
            ErrorLog.getInstance().logFormatted("Sent '%s'.", p);
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * The parser stops at the parenthesis that closes the outer list, so repeated calls read
     * consecutive packets. End of input or malformed text throws TranslatorException.
     */
    public Packet receive() throws TranslatorException {
        SExpression data = parseReader(getReader());
        ErrorLog.getInstance().logFormatted("Read '%s'.", data);
        return new Packet(data);
    }

    public void close() {
        closeQuietly(getReader());
        closeQuietly(getWriter());
    }

    private SExpression parseReader(Reader reader) throws TranslatorException {
        return new SExpressionParser().parse(reader);
    }

    private Writer getWriter() {
        return writer;
    }

    private Reader getReader() {
        return reader;
    }

    /**
     * Close failures are logged, not thrown, so the writer is still closed after the reader fails.
     */
    private void closeQuietly(Closeable in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                ErrorLog.getInstance().logException(e);
            }
        }
    }
}
