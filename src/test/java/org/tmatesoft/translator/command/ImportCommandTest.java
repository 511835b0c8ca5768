/*
 * Builds a small Subversion history with the svn command line, runs the client's import on it, and
 * reads the resulting Git repository with git commands to check its refs, commit order, authors,
 * trees and generated .gitignore and .gitattributes. Each test creates its own history through the
 * svn and write helpers, so the order of the svn calls fixes the revision numbers and the expected
 * log order. The TemporaryFolder rule gives each test a fresh root, which the fixed folder names
 * svn, wc and repo.git depend on.
 */
package org.tmatesoft.translator.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.tmatesoft.translator.Shell.git;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.Shell;

/**
 * `subgit import` turns a Subversion history into Git once: trunk, branch and tag copies become
 * refs, each revision one commit of a linear chain with its author and message, and svn:ignore,
 * svn:eol-style and svn:mime-type become .gitignore and .gitattributes.
 */
public class ImportCommandTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void importTranslatesTheWholeHistory() throws Exception {
    // svnRepository is given a fresh folder and returns the URL used by every svn call; the layout
    // mkdir below is revision 1 and becomes the oldest commit on master.
    String url = Shell.svnRepository(temp.newFolder("svn"));
    File wc = new File(temp.getRoot(), "wc");
    svn(null, "alice", "mkdir", "-m", "layout", url + "/trunk", url + "/branches", url + "/tags");
    svn(null, "alice", "checkout", url + "/trunk", wc.getPath());
    // write creates missing parent folders, so src/A.java needs no separate mkdir, and adding src
    // below adds the folder with its file.
    write(wc, "a.txt", "one\n");
    write(wc, "b.bin", "\0\1");
    write(wc, "src/A.java", "class A\n");
    svn(wc, "alice", "add", "a.txt", "b.bin", "src");
    svn(wc, "alice", "propset", "svn:eol-style", "native", "a.txt");
    svn(wc, "alice", "propset", "svn:mime-type", "application/octet-stream", "b.bin");
    svn(wc, "alice", "propset", "svn:ignore", "*.class", "src");
    svn(wc, "alice", "commit", "-m", "add files");
    write(wc, "a.txt", "two\n");
    svn(wc, "bob", "commit", "-m", "edit a");
    // The move keeps A.java's content under the new name, which master:src/B.java checks.
    svn(wc, "bob", "move", "src/A.java", "src/B.java");
    svn(wc, "bob", "commit", "-m", "rename");
    svn(wc, "alice", "delete", "b.bin");
    svn(wc, "alice", "commit", "-m", "delete b");
    // Both copies are made by URL in revisions of their own, so the branch and tag tips are
    // separate commits whose messages are branch and tag.
    svn(null, "alice", "copy", "-m", "branch", url + "/trunk", url + "/branches/feature");
    svn(null, "bob", "copy", "-m", "tag", url + "/trunk", url + "/tags/1.0");

    File git = new File(temp.getRoot(), "repo.git");
    // --default-domain supplies the email domain: a Subversion username u becomes the author email
    // u@ followed by that domain, as the log check shows.
    Shell.Result result = Shell.client("import", "--svn-url", url, "--default-domain", "example.com", git.getPath());
    // result.toString() as the message shows the client's output whenever the exit code is not 0.
    assertEquals(result.toString(), 0, result.exitCode);

    // for-each-ref sorts by refname, so the order is fixed: trunk maps to master, branches/feature
    // to heads/feature and tags/1.0 to tags/1.0.
    assertEquals("refs/heads/feature\nrefs/heads/master\nrefs/tags/1.0\n",
        git(git, "for-each-ref", "--format=%(refname)", "refs/heads", "refs/tags"));
    // Newest first, trunk's five revisions: layout 1, add files 2, edit a 3, rename 4, delete b 5.
    assertEquals("alice alice@example.com delete b\nbob bob@example.com rename\nbob bob@example.com edit a\n"
        + "alice alice@example.com add files\nalice alice@example.com layout\n",
        git(git, "log", "--format=%an %ae %s", "master"));
    // Empty output means no commit on master has two or more parents, so the history is a linear
    // chain.
    assertEquals("", git(git, "rev-list", "--min-parents=2", "master"));
    // --no-walk=unsorted prints just the named commits in argument order, so the first line is
    // feature's tip and the second the tag's.
    assertEquals("alice branch\nbob tag\n", git(git, "log", "--no-walk=unsorted", "--format=%an %s", "feature", "1.0"));
    // The output is exactly master, not master~N, so the branch commit's parent is master's tip,
    // the delete b commit.
    assertEquals("master\n", git(git, "name-rev", "--name-only", "--refs=master", "feature^"));

    // Stepping back from the tip (delete b), master~1 is rename, master~2 edit a and master~3 add
    // files, so the tree still holds b.bin and A.java.
    assertEquals(".gitattributes\n.gitignore\na.txt\nb.bin\nsrc/A.java\n", git(git, "ls-tree", "-r", "--name-only", "master~3"));
    assertEquals(".gitattributes\n.gitignore\na.txt\nsrc/B.java\n", git(git, "ls-tree", "-r", "--name-only", "1.0"));
    assertEquals("one\n", git(git, "show", "master~3:a.txt"));
    assertEquals("two\n", git(git, "show", "feature:a.txt"));
    assertEquals("class A\n", git(git, "show", "master:src/B.java"));
    // The ignore set on src is written into the root .gitignore with the folder as prefix.
    assertEquals("src/*.class\n", git(git, "show", "master:.gitignore"));
    // master~1 is the rename commit, the last one in which b.bin still exists.
    assertTrue(git(git, "show", "master~1:.gitattributes").contains("/b.bin -text\n"));
    assertTrue(git(git, "show", "master:.gitattributes").startsWith("/a.txt text=auto\n"));
  }

  /**
   * Checks that revisions changing only properties, one on trunk's own folder and one a custom
   * property on a file, still become commits and leave the tree unchanged.
   */
  @Test
  public void importTakesAPropertyChangeOnTheBranchRoot() throws Exception {
    String url = Shell.svnRepository(temp.newFolder("svn"));
    File wc = new File(temp.getRoot(), "wc");
    svn(null, "alice", "mkdir", "-m", "layout", url + "/trunk", url + "/branches", url + "/tags");
    svn(null, "alice", "checkout", url + "/trunk", wc.getPath());
    write(wc, "d/x", "x\n");
    write(wc, "y", "y\n");
    svn(wc, "alice", "add", "d", "y");
    svn(wc, "alice", "commit", "-m", "add");
    svn(wc, "alice", "propset", "svn:ignore", "*.o", "d");
    svn(wc, "alice", "commit", "-m", "ignore in d");
    // The update brings the working copy root to the latest revision; svn refuses to commit a
    // property change on a folder that is out of date.
    svn(wc, "alice", "update");
    svn(wc, "alice", "propset", "svn:ignore", "*.log", ".");
    svn(wc, "alice", "commit", "-m", "ignore in root");
    svn(wc, "alice", "propset", "custom:p", "v", "y");
    svn(wc, "alice", "commit", "-m", "custom property");

    File git = new File(temp.getRoot(), "repo.git");
    Shell.Result result = Shell.client("import", "--svn-url", url, git.getPath());
    assertEquals(result.toString(), 0, result.exitCode);
    // -2 limits the log to the two newest commits, so both property-only revisions must have
    // produced a commit.
    assertEquals("custom property\nignore in root\n", git(git, "log", "-2", "--format=%s", "master"));
    // The same file list before and after the custom property shows that change adds nothing to
    // the tree.
    String files = ".gitattributes\n.gitignore\nd/x\ny\n";
    assertEquals(files, git(git, "ls-tree", "-r", "--name-only", "master~1"));
    assertEquals(files, git(git, "ls-tree", "-r", "--name-only", "master"));
    assertTrue(git(git, "show", "master~1:.gitignore").contains("/*.log\n"));
  }

  /**
   * Puts --non-interactive and --username user before the arguments, so svn never prompts and each
   * commit's author is the given user; dir is null for commands that work on URLs alone.
   */
  private static void svn(File dir, String user, String... args) throws Exception {
    // Four fixed slots come first, so args of length 3 give an array of 7 with args copied from
    // index 4.
    String[] cmd = new String[args.length + 4];
    cmd[0] = "svn";
    cmd[1] = "--non-interactive";
    cmd[2] = "--username";
    cmd[3] = user;
    System.arraycopy(args, 0, cmd, 4, args.length);
    Shell.ok(dir, cmd);
  }

  /**
   * Writes text as UTF-8 bytes, creating missing parent folders first.
   */
  private static void write(File dir, String path, String text) throws Exception {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
