/*
 * Runs a Daemon on a background thread over a loopback server socket and talks to it through
 * SocketConnection the way a client would: each call reads the greeting packet, sends one command
 * packet and reads one reply. The three calls run in a fixed order because the last one, shutdown,
 * ends the daemon; the test then joins the thread and checks that the pid file has been removed.
 */
package org.tmatesoft.translator.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.ProcessRegistry;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.SocketConnection;
import org.tmatesoft.translator.protocol.Status;

/**
 * The daemon's side of the protocol: every connection is greeted with the version, a registered
 * command is answered OK, an unknown one SKIP, and shutdown stops the daemon and removes its pid
 * file.
 */
public class DaemonTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void servesTestAndStopsWhenToldTo() throws Exception {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // Port 0 lets the system pick a free port, read back with getLocalPort; 50 is the accept
    // backlog.
    ServerSocket server = new ServerSocket(0, 50, loopback);
    File pidFile = new File(tmp.getRoot(), "daemon.pid");
    DaemonInfo info = new DaemonInfo(4242, server.getLocalPort(), loopback.getAddress(), "tester");
    // Just two commands are registered, test and shutdown, so no-such-command is unknown to the
    // daemon and the test expects SKIP for it.
    ProcessRegistry commands = new ProcessRegistry();
    commands.register(DaemonTestCommand.getProcess());
    commands.register(ShutdownCommand.describe());
    // a negative idle timeout keeps the daemon up between the commands
    Daemon daemon = new Daemon(info, pidFile, server, System.currentTimeMillis() + 60000, -1,
        new DefaultProcessEnvironment(), commands);
    // Daemon is a Runnable; running it on its own thread leaves this thread free to act as the
    // client.
    Thread thread = new Thread(daemon);
    thread.start();

    assertEquals(Status.OK, call(server.getLocalPort(), "test").getStatus());
    assertEquals(Status.SKIP, call(server.getLocalPort(), "no-such-command").getStatus());
    assertEquals(Status.OK, call(server.getLocalPort(), "shutdown").getStatus());

    // The join waits at most 10 s, so a daemon that does not stop fails the isAlive check instead
    // of hanging the test.
    thread.join(10000);
    assertFalse(thread.isAlive());
    assertFalse(pidFile.exists());
  }

  /**
   * Opens a new socket for each command; the 10 s timeout stops a silent daemon from blocking the
   * test, and finally closes the connection even when an assertion fails.
   */
  private static Packet call(int port, String command) throws Exception {
    SocketConnection connection = new SocketConnection(new Socket(InetAddress.getLoopbackAddress(), port));
    connection.setTimeout(10000);
    try {
      // The daemon speaks first with a version packet, which must be read before the command is
      // sent.
      assertEquals("version", connection.receive().getType());
      connection.send(Packet.build(command, null));
      return connection.receive();
    } finally {
      connection.close();
    }
  }
}
