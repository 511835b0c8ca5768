/*
 * Checks how SvnSubmoduleReader reads a .gitsvnextmodules file that is only staged, never
 * committed: the merged index entry must not be taken as the base stage.
 */
package app.repo.ops;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.soldevel.RepoContext;

public class SvnSubmoduleReaderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void mergedIndexEntryIsNotTakenForTheBaseStage() throws Exception {
    File dir = tmp.newFolder("repo");
    Git git = Git.init().setDirectory(dir).call();
    Files.write(new File(dir, ".gitsvnextmodules").toPath(),
        "[submodule \"lib\"]\n\tpath = lib\n\turl = http://host/lib\n\tfetch = trunk:refs/remotes/lib/trunk\n\tbranch = trunk\n".getBytes());
    // Adding puts the file in the index at stage 0, the merged stage, with no commit behind it.
    git.add().addFilepattern(".gitsvnextmodules").call();
    SvnSubmoduleReader reader = new SvnSubmoduleReader(
        RepoContext.openWorkingCopy(dir, ProxySettings.DEFAULT, FileSystemOps.DEFAULT));
    reader.perform(ProgressMonitor.DEFAULT);

    // The expected split for the one submodule section: nothing in the reword list and one entry
    // in the fixup list.
    assertEquals(0, reader.getConfig().getRewordList().size());
    assertEquals(1, reader.getConfig().getFixupList().size());
  }
}
