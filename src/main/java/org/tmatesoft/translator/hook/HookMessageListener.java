/*
 * Passes packets whose status is MESSAGE to the console reporter's raw error output and records
 * whether at least one such text was printed, so a caller can check afterwards through
 * isMessageReceived; null packets and other statuses are ignored.
 */
package org.tmatesoft.translator.hook;

import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketSink;
import org.tmatesoft.translator.protocol.Status;

class HookMessageListener implements PacketSink {

    private final ConsoleReporter hook;
    private boolean messageReceived;

    public HookMessageListener(ConsoleReporter hook) {
        this.hook = hook;
        messageReceived = false;
    }

    public void accept(Packet packet) {
        if (packet == null) {
            return;
        }
        if (packet.getStatus() == Status.MESSAGE) {
            // A null value is skipped and leaves the flag unchanged.
            final String message = packet.getValue(new int[] {1, 0});
            if (message != null) {
                hook.printRawError(message);
                // Set only after printing, so the flag means some text actually reached the
                // console, not merely that a MESSAGE packet arrived.
                messageReceived = true;
            }
        }
    }

    public boolean isMessageReceived() {
        return messageReceived;
    }

}
