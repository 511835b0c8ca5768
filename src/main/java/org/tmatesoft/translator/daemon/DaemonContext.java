/*
 * Process environment handed to commands that run inside the daemon. Registry, context and
 * cancel-hook calls are forwarded unchanged to a wrapped DefaultProcessEnvironment. The daemon
 * instance, the client's socket connection and a translation listener are carried alongside for
 * commands that need them. sendMessage wraps text in a MESSAGE packet and writes it to that
 * connection.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.ProcessEnvironment;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.SocketConnection;
import org.tmatesoft.translator.protocol.Status;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonContext implements ProcessEnvironment {

    private final DefaultProcessEnvironment delegate;

    private final Daemon daemon;
    private final SocketConnection messageSink;
    private final TranslationListener settings;

    public DaemonContext(DefaultProcessEnvironment delegate, Daemon daemon,
            SocketConnection messageSink, TranslationListener settings) {
        this.delegate = delegate;

        this.daemon = daemon;
        this.messageSink = messageSink;
        this.settings = settings;
    }

    public ConsoleReporter getRegistry() {
        return delegate.getRegistry();
    }

    public Environment getContext() {
        return delegate.getContext();
    }

    public void registerCancelHook() {
        delegate.registerCancelHook();
    }

    public void unblockCancelHook() {
        delegate.unblockCancelHook();
    }

    public Daemon getDaemon() {
        return daemon;
    }

    public SocketConnection getMessageSinkRef() {
        return messageSink;
    }

    public TranslationListener getSettings() {
        return settings;
    }

    /**
     * Builds one packet with status MESSAGE and a single-element payload. Any TranslatorException
     * raised while sending reaches the caller.
     */
    public void sendMessage(String message) throws TranslatorException {
        Packet packet = Packet.create(Status.MESSAGE, new String[] { message });
        getMessageSinkRef().send(packet);
    }

}
