/*
 * Checks that RemoteOperations.copyConfig leaves the remote repository's .git/config with exactly
 * the bytes it had before, even when the exchange step deletes that file. Both repositories are
 * fresh JGit inits in a temporary folder.
 */
package app.repo.ops;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.soldevel.GitOperations;
import app.soldevel.RepoContext;

public class RemoteOperationsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void copyConfigWritesBackConfigDeletedByExchange() throws Exception {
    File repoDir = tmp.newFolder("repo");
    File remoteDir = tmp.newFolder("remote");
    Git.init().setDirectory(repoDir).call();
    Git.init().setDirectory(remoteDir).call();
    final File config = new File(remoteDir, ".git/config");
    // Snapshot of the freshly initialised config; the final check compares byte for byte, so any
    // rewrite that changes even order or whitespace fails the test.
    byte[] before = Files.readAllBytes(config.toPath());
    RepoContext repo = RepoContext.openWorkingCopy(repoDir, ProxySettings.DEFAULT, FileSystemOps.DEFAULT);
    RepoContext remote = RepoContext.openWorkingCopy(remoteDir, ProxySettings.DEFAULT, FileSystemOps.DEFAULT);

    // The overriding exchange runs no git command, ignores the refs and only deletes the remote's
    // config, so the file can only exist afterwards if copyConfig writes it back.
    new RemoteOperations(new GitOperations("git") {
      public void exchange(File workTree, File remoteWorkTree, Collection refs) {
        config.delete();
      }
    }).copyConfig(repo, remote);

    assertArrayEquals(before, Files.readAllBytes(config.toPath()));
  }
}
