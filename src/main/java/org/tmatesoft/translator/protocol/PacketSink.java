/*
 * A single-method callback that takes packets one at a time.
 */
package org.tmatesoft.translator.protocol;

public interface PacketSink {
    void accept(Packet packet);
}
