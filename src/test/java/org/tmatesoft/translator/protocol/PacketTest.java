/*
 * Checks the text form of packets and the channel that carries them. build renders a packet as a
 * parenthesised expression with length prefixes. A PacketChannel writing to a StringWriter
 * produces a stream that another channel reads back one packet at a time. SExpressionParser throws
 * TranslatorException on truncated or unbalanced input.
 */
package org.tmatesoft.translator.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;
import org.tmatesoft.translator.util.TranslatorException;

public class PacketTest {

  @Test
  public void plainWordsGoAsTheyAreOtherValuesWithTheirLength() throws Exception {
    // In the expected text, "pre-receive" and "/repo" stay bare and "x (y):z" has 7 characters, so
    // it becomes 7:x (y):z. The empty string becomes 0:, and the description "a b\n" becomes 4:a
    // b\n after the argument list.
    Packet packet = Packet.build("pre-receive", "a b\n", "/repo", "x (y):z", "");
    assertEquals("(pre-receive (/repo 7:x (y):z 0: )4:a b\n )", packet.toString());
  }

  @Test
  public void packetsFollowingEachOtherOnOneStreamAreReadBackOneByOne() throws Exception {
    StringWriter wire = new StringWriter();
    PacketChannel sender = new PacketChannel(new StringReader(""), wire);
    sender.send(Packet.build("pre-receive", "0123 4567 refs/heads/master\n", "/r/svn", "/r/git"));
    // The message starts with spaces and holds parentheses, a colon and a non-ASCII letter, and
    // each of these must survive the round trip unchanged.
    sender.send(Packet.create(Status.MESSAGE, "  translating \u00fcber (1) : 2"));
    sender.send(Packet.create(Status.OK, "pre-receive"));

    PacketChannel receiver = new PacketChannel(new StringReader(wire.toString()), new StringWriter());
    Packet request = receiver.receive();
    assertEquals("pre-receive", request.getName());
    assertEquals(Arrays.asList("/r/svn", "/r/git"), request.getArgs());
    assertEquals("0123 4567 refs/heads/master\n", request.getDescription());
    Packet message = receiver.receive();
    assertEquals(Status.MESSAGE, message.getStatus());
    assertEquals("  translating \u00fcber (1) : 2", message.getValue(1, 0));
    assertEquals(Status.OK, receiver.receive().getStatus());
  }

  @Test
  public void aPacketWithoutArgumentsKeepsItsDescription() throws Exception {
    // Sends the packet's text through a receiving channel. With no arguments, the empty list must
    // not swallow the description.
    Packet packet = new PacketChannel(new StringReader(Packet.build("test", "a b\n").toString()), new StringWriter()).receive();
    assertEquals("test", packet.getName());
    assertEquals(Arrays.asList(), packet.getArgs());
    assertEquals("a b\n", packet.getDescription());
  }

  @Test
  public void aPacketOfAnotherTypeHasUnknownStatus() throws Exception {
    assertEquals(Status.UNKNOWN, Packet.build("version", null, "1.0", "42").getStatus());
  }

  @Test
  public void truncatedOrUnbalancedDataIsRefused() {
    // The cases are empty input, a list never closed, a length of 5 with only "ab)" left, a length
    // that is not a number, and a close with no open. Each one must throw.
    for (String data : new String[] {"", "(ok (a b)", "(ok 5:ab)", "(ok x:ab)", ")"}) {
      try {
        new SExpressionParser().parse(data);
        fail("parsed '" + data + "'");
      } catch (TranslatorException expected) {
      }
    }
  }
}
