/*
 * Reads an authors file with comments, a malformed line and uneven spacing, then maps Subversion
 * names to Git identities and back.
 */
package app.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.junit.Test;

public class AuthorMapFileTest {

  @Test
  public void authorsFileMapsSvnNamesBothWaysAndFallsBackForOthers() throws Exception {
    File file = File.createTempFile("authors", ".txt");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    // Spaces around a line and missing spaces around '=' and '<' must not matter; a line without
    // '=' does not stop the read, and Alice's name comes from the last line, not the ';' line.
    out.write(("# svn = Git Name <email>\n"
        + "  jdoe = John Doe <john@example.com>  \n"
        + "broken line\n"
        + "; alice = Nobody <x@y>\n"
        + "alice=Alice A. Smith<alice@corp.org>\n").getBytes("UTF-8"));
    out.close();
    Date when = new Date(1000000000000L);

    AuthorMap map = AuthorMapFile.read(file, LogOptions.DEFAULT);
    PersonIdent jdoe = map.getIdent("jdoe", "uuid-1", when);
    assertEquals("John Doe", jdoe.getName());
    assertEquals("john@example.com", jdoe.getEmailAddress());
    assertEquals(when, jdoe.getWhen());
    assertEquals("Alice A. Smith", map.getIdent("alice", "uuid-1", when).getName());
    assertEquals("alice", map.getName(new PersonIdent("Someone", "alice@corp.org")));

    // With LogOptions.DEFAULT an unmapped name becomes bob with email bob@uuid-1; the one-argument
    // read gives null instead.
    PersonIdent unknown = map.getIdent("bob", "uuid-1", when);
    assertEquals("bob", unknown.getName());
    assertEquals("bob@uuid-1", unknown.getEmailAddress());

    assertNull(AuthorMapFile.read(file).getIdent("bob", "uuid-1", when));
  }
}
