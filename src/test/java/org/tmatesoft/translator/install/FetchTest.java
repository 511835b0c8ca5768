/*
 * Creates an svn repository with the standard layout, runs the caller's shell setup against it,
 * then configures and installs a mirror on a new bare Git repository; each test then changes
 * Subversion and calls the client's fetch. Each test wraps its body in try/finally so that a
 * forced shutdown stops the daemon install started, even when an assertion fails.
 */
package org.tmatesoft.translator.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.tmatesoft.translator.Shell.git;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.Shell;

/**
 * `subgit fetch` on an installed mirror: a property change on trunk's own folder keeps the tree
 * and becomes the root .gitignore; a branch and a tag deleted in Subversion leave the Git refs; a
 * merge of two branches gets both as parents.
 */
public class FetchTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set by installedMirror and read by the tests after it returns.
   */
  private String url;

  private File installedMirror(String... setup) throws Exception {
    url = Shell.svnRepository(tmp.newFolder("svn"));
    Shell.ok(null, "svn", "mkdir", "-q", "-m", "layout", url + "/trunk", url + "/branches", url + "/tags");
    for (String command : setup) {
      // Each setup string runs through sh in the temporary root with every URL token replaced by
      // the repository URL, so a setup can leave a working copy wc that the test finds under
      // tmp.getRoot().
      Shell.ok(tmp.getRoot(), "sh", "-c", command.replace("URL", url));
    }
    File git = tmp.newFolder("repo.git");
    Shell.ok(null, "git", "init", "-q", "--bare", git.getPath());
    Shell.clientOk("configure", "--svn-url", url, git.getPath());
    // install translates what the setup created, so refs from setup copies already exist when the
    // test body starts.
    Shell.clientOk("install", git.getPath());
    return git;
  }

  @Test
  public void fetchTakesAPropertyChangeOnTrunkItself() throws Exception {
    File git = installedMirror("svn checkout -q URL/trunk wc && cd wc && mkdir d && echo x > d/x && echo y > y"
        + " && svn add -q d y && svn commit -q -m add");
    try {
      File wc = new File(tmp.getRoot(), "wc");
      // The update comes first because svn refuses a property change on an out-of-date folder.
      Shell.ok(wc, "sh", "-c", "svn update -q && svn propset -q svn:ignore '*.log' . && svn commit -q -m ignore");
      Shell.clientOk("fetch", git.getPath());
      // The same list is expected after both fetches, so neither property-only revision may change
      // the tree.
      String files = ".gitattributes\n.gitignore\nd/x\ny\n";
      assertEquals(files, git(git, "ls-tree", "-r", "--name-only", "master"));
      assertTrue(git(git, "show", "master:.gitignore").contains("/*.log\n"));
      Shell.ok(wc, "sh", "-c", "svn update -q && svn propset -q custom:p v y && svn commit -q -m custom");
      Shell.clientOk("fetch", git.getPath());
      // The subject shows the custom property revision became a commit of its own.
      assertEquals("custom\n", git(git, "log", "-1", "--format=%s", "master"));
      assertEquals(files, git(git, "ls-tree", "-r", "--name-only", "master"));
    } finally {
      Shell.client("shutdown", "--force", git.getPath());
    }
  }

  @Test
  public void fetchDropsABranchAndATagDeletedInSubversion() throws Exception {
    File git = installedMirror("svn copy -q -m gone URL/trunk URL/branches/gone",
        "svn copy -q -m stay URL/trunk URL/branches/stay", "svn copy -q -m X URL/trunk URL/tags/X");
    try {
      // for-each-ref sorts by name; all three copies made during setup are refs right after
      // install.
      assertEquals("refs/heads/gone\nrefs/heads/master\nrefs/heads/stay\nrefs/tags/X\n",
          git(git, "for-each-ref", "--format=%(refname)", "refs/heads", "refs/tags"));
      // One svn rm revision deletes the branch and the tag together.
      Shell.ok(null, "svn", "rm", "-q", "-m", "rm", url + "/branches/gone", url + "/tags/X");
      Shell.clientOk("fetch", git.getPath());
      assertEquals("refs/heads/master\nrefs/heads/stay\n",
          git(git, "for-each-ref", "--format=%(refname)", "refs/heads", "refs/tags"));
    } finally {
      Shell.client("shutdown", "--force", git.getPath());
    }
  }

  @Test
  public void fetchGivesAMergeOfTwoBranchesBothAsParents() throws Exception {
    File git = installedMirror("svn checkout -q URL/trunk wc && cd wc && echo a > a && svn add -q a && svn commit -q -m add",
        "svn copy -q -m b1 URL/trunk URL/branches/b1", "svn copy -q -m b2 URL/trunk URL/branches/b2");
    try {
      // One commit goes onto each branch; wc then merges b1 and b2 into trunk and commits both
      // merges as a single revision.
      Shell.ok(tmp.getRoot(), "sh", "-c", ("svn checkout -q URL/branches/b1 w1 && cd w1 && echo 1 > f1 && svn add -q f1"
          + " && svn commit -q -m one && cd .. && svn checkout -q URL/branches/b2 w2 && cd w2 && echo 2 > f2"
          + " && svn add -q f2 && svn commit -q -m two && cd ../wc && svn update -q && svn merge -q ^/branches/b1"
          + " && svn merge -q ^/branches/b2 && svn commit -q -m merge").replace("URL", url));
      Shell.clientOk("fetch", git.getPath());
      // Both sides list master^1 first, so equal output means master's second and third parents
      // are b1's and b2's tips, in merge order.
      assertEquals(git(git, "rev-parse", "master^1", "b1", "b2"),
          git(git, "rev-parse", "master^1", "master^2", "master^3"));
    } finally {
      Shell.client("shutdown", "--force", git.getPath());
    }
  }
}
