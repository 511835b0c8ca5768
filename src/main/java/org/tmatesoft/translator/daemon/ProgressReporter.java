/*
 * Streams translation progress to one client connection as MESSAGE packets. It sends one line when
 * a direction starts and one line per translated source event. Finish and revision callbacks send
 * nothing.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.SocketConnection;
import org.tmatesoft.translator.protocol.Status;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.MetadataEvent;
import org.tmatesoft.translator.util.TranslatorException;

class ProgressReporter implements TranslationListener {

    final SocketConnection connection;
    final Daemon daemon;

    ProgressReporter(Daemon daemon, SocketConnection connection) {
        this.daemon = daemon;
        this.connection = connection;
    }

    @Override
    public void onStarted(ConversionDirection direction) {
        // Any direction other than GIT_TO_SVN, including null, gets the Subversion-to-Git wording.
        String message = direction == ConversionDirection.GIT_TO_SVN
                ? "  translating Git commits to SVN revisions..."
                : "  translating SVN revisions to Git commits...";
        sendProgress(connection, message);
    }

    @Override
    public void onFinished(ConversionDirection direction) {

    }

    @Override
    public void onRevision(long revision) {
        // do nothing
    }

    @Override
    public void onSource(MetadataEvent event) {
        String message;
        // The wording follows the event's direction; both variants print the commit id and the
        // event timestamp.
        if (event.getTranslator() == ConversionDirection.GIT_TO_SVN) {
            message = "    translated commit " + event.getCommitId() + " to revision " + event.getTimestamp();
        } else {
            message = "    translated revision " + event.getTimestamp() + " to commit " + event.getCommitId();
        }
        sendProgress(connection, message);
    }

    /**
     * Send failures are logged together with the packet and not rethrown, so a client that has
     * gone away does not interrupt the listener's caller.
     */
    private void sendProgress(SocketConnection connection, String message) {
        final Packet packet = Packet.create(Status.MESSAGE, new String[]{message});
        try {
            connection.send(packet);
        } catch (TranslatorException e) {
            ErrorLog.getInstance().logExceptionWithMessage(e, "Unable to send progress packet " + packet);
        }
    }

}
