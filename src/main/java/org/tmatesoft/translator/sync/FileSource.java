/*
 * Locates a Git repository directory on disk and derives from it the paths of its hook scripts and
 * of its svn and logs subdirectories. findGitDir first tries the selected directory itself as a
 * Git directory, then its .git child, and returns null when neither has an object database.
 * forDirectory falls back to the selection itself when no repository is found. The path getters
 * only build File objects and never touch the disk.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;

public class FileSource {

  private static final String HOOKS_DIR = "hooks";

  private static final String UPDATE_HOOK = "update";

  public static final String POST_RECEIVE_HOOK = "post-receive";

  public static final String PRE_RECEIVE_HOOK = "pre-receive";

  private static final String SVN_DIR = "svn";

  private static final String LOGS_DIR = "logs";

  public static FileSource of(File gitDir) {
    return new FileSource(gitDir);
  }

  /**
   * The result never holds a null directory: a folder that is not a repository is used as is, so
   * the paths derived from it may not exist.
   */
  public static FileSource forDirectory(File selection) {
    File gitDir = findGitDir(selection);

    if (gitDir == null) {
      gitDir = selection;
    }

    FileSource result = of(gitDir);

    return result;
  }

  /**
   * Finds Git directory within selected directory.
   */
  public static File findGitDir(File selection) {
    // The first attempt treats the selection itself as the Git directory, as in a bare repository,
    // and succeeds only when its object database exists on disk.
    RepositoryBuilder builder = new RepositoryBuilder().setGitDir(selection);
    Repository repository = null;

    try {
      builder.setup();

      repository = builder.build();

      if (repository != null && repository.getObjectDatabase() != null && repository.getObjectDatabase().exists()) {
        return repository.getDirectory();
      }

      // Sends a repository without an object database into the same fallback as one JGit cannot
      // find.
      throw new RepositoryNotFoundException(selection);
    } catch (RepositoryNotFoundException e) {
      // The second attempt uses the .git child, as in a working tree; any failure here yields null
      // instead of an exception.
      File gitDir = new File(selection, ".git");

      RepositoryBuilder nestedBuilder = new RepositoryBuilder().setGitDir(gitDir);

      nestedBuilder.setGitDir(gitDir);

      try {
        nestedBuilder.setup();

        repository = nestedBuilder.build();

        if (repository == null) {
          return null;
        }

        if (repository.getObjectDatabase() == null) {
          return null;
        }

        if (repository.getObjectDatabase().exists()) {
          return gitDir;
        }

        return null;
      } catch (IllegalArgumentException ex) {
        return null;
      } catch (IOException ex) {
        return null;
      }
    } catch (IllegalArgumentException e) {
      return null;
    } catch (IOException e) {
      return null;
    } finally {
      // Closes the last repository built before the method returns, on every path out.
      if (repository != null) {
        repository.close();
      }
    }
  }


  private final File  gitDir;

  public FileSource(File gitDir) {
    this.gitDir = gitDir;
  }

  public File getDir() {
    return this.gitDir;
  }

  public File getHooksDir() {
    return new File(getDir(), HOOKS_DIR);
  }

  public File getUpdateHook() {
    return hookFile(UPDATE_HOOK);
  }

  public File getPostReceiveHook() {
    return hookFile(POST_RECEIVE_HOOK);
  }

  private File hookFile(String hookName) {
    return new File(getHooksDir(), hookName);
  }

  public File getPreReceiveHook() {
    return hookFile(PRE_RECEIVE_HOOK);
  }

  public File getSvnDir() {
    return new File(getDir(), SVN_DIR);
  }

  /**
   * The logs directory is nested under the svn directory, e.g. <gitDir>/svn/logs.
   */
  public File getLogsDir() {
    File result = new File(getSvnDir(), LOGS_DIR);

    return result;
  }
}
