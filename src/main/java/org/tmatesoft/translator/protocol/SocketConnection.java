/*
 * Sends and receives packets over a socket. The first send, receive or close builds a
 * PacketChannel on the socket's streams, using the current encoding (UTF-8 unless changed), and
 * keeps it until close.
 */
package org.tmatesoft.translator.protocol;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketException;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.TranslatorException;

public class SocketConnection {

    private String encoding;
    private PacketChannel channel;
    private Socket socket;

    public SocketConnection(Socket socket) {
        setSocket(socket);
        setEncoding("UTF-8");
    }

    private void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Sets the socket read timeout in milliseconds, so a receive that waits longer fails with
     * TranslatorException. A failure to set it is only logged.
     */
    public void setTimeout(int timeout) {
        try {
            getSocket().setSoTimeout(timeout);
        } catch (SocketException e) {
            ErrorLog.getInstance().logException(e);
        }
    }

    /**
     * Takes effect only before the channel exists, because the channel's reader and writer are
     * made once, with the encoding current at that time.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void send(Packet p) throws TranslatorException {
        getChannel().send(p);
    }

    public Packet receive() throws TranslatorException {
        return getChannel().receive();
    }

    /**
     * Closes the channel's streams and then the socket, logging failures instead of throwing. It
     * then drops the channel, so a later call builds a new one.
     */
    public void close() {
        try {
            getChannel().close();
        } catch (TranslatorException e) {
            ErrorLog.getInstance().logException(e);
        }
        if (getSocket() != null) {
            try {
                getSocket().close();
            } catch (IOException e) {
                ErrorLog.getInstance().logException(e);
            }
        }
        this.channel = null;
    }

    private Socket getSocket() {
        return socket;
    }

    private PacketChannel getChannel() throws TranslatorException {
        if (channel == null) {
            Reader reader;
            Writer writer;
            try {
                reader = new InputStreamReader(getSocket().getInputStream(), getEncoding());
                writer = new OutputStreamWriter(getSocket().getOutputStream(), getEncoding());
            } catch (IOException e) {
                throw TranslatorException.createFromCause(e);
            }
            channel = new PacketChannel(reader, writer);
        }
        return channel;
    }

    private String getEncoding() {
        return encoding;
    }

}
