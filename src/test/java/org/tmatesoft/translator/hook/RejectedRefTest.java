package org.tmatesoft.translator.hook;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

/**
 * The pre-receive hook hands the pushed ref lines to the daemon as the packet's text; the daemon
 * reads them back with parseAll.
 */
public class RejectedRefTest {

  private static final String OLD = "0000000000000000000000000000000000000000";
  private static final String NEW = "1f6c2a3b4d5e6f708192a3b4c5d6e7f8091a2b3c";

  @Test
  public void refLinesReadFromTheHookInputGoToTheDaemonUnchanged() throws Exception {
    // One CRLF line, one line that is not a ref line and one plain line. readAll keeps two refs,
    // and the ref name carries no trailing CR.
    String input = OLD + " " + NEW + " refs/heads/master\r\n"
        + "not a ref line\n"
        + NEW + " " + OLD + " refs/tags/v1.0\n";
    List refs = RejectedRef.readAll(new ByteArrayInputStream(input.getBytes("UTF-8")));
    assertEquals(2, refs.size());
    assertEquals("refs/heads/master", ((RejectedRef) refs.get(0)).getRef().getName());

    String text = RejectedRef.formatList(refs);
    // formatList writes one LF-terminated line per ref, in input order.
    assertEquals(OLD + " " + NEW + " refs/heads/master\n" + NEW + " " + OLD + " refs/tags/v1.0\n", text);
    // Parsing the text back must give an equal list, so the daemon sees what the hook read.
    assertEquals(refs, RejectedRef.parseAll(text));
  }
}
