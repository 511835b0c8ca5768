/*
 * Writes a file property to a PropsLog and reads it back from the same file.
 */
package app.soldevel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class PropsLogTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void filePropertiesAreReadBackUnderTheFilePath() throws Exception {
    File file = new File(tmp.getRoot(), "unhandled.log");
    PropsLog log = new PropsLog(file);
    // The property is written after revision 1 is started and the log is closed before reading;
    // readProps with -1 returns a map by path, then by property name.
    log.writeRevision(1);
    log.addFileProp("src/a.txt", "color", SVNPropertyValue.create("red"));
    log.close();

    Map props = PropsLog.readProps(file, -1);
    assertEquals(SVNPropertyValue.create("red"), ((Map) props.get("src/a.txt")).get("color"));
  }
}
