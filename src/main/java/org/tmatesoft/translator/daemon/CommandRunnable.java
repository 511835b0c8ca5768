/*
 * Executes one client packet through the daemon. Even if execution throws, it then decrements the
 * running-command count, logs it, closes the connection and requests shutdown with false.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.SocketConnection;

class CommandRunnable implements Runnable {

    final SocketConnection connection;
    final Packet packet;
    final Daemon daemon;

    CommandRunnable(Daemon daemon, SocketConnection connection, Packet packet) {
        this.daemon = daemon;
        this.connection = connection;
        this.packet = packet;
    }

    @Override
    public void run() {
        try {
            daemon.executeCommand(connection, packet);
        } finally {
            final int commandCount = daemon.runningCommands.decrementAndGet();
            ErrorLog.getInstance().logFormatted("Command completed, commands running: %s.", commandCount);
            // The connection is closed here after every command; any exception from executeCommand
            // still propagates once this cleanup has finished.
            connection.close();
            daemon.requestShutdown(false);
        }
    }

}
