/*
 * Answers environment queries from process-wide flags and from the repository itself. Read and
 * write permission follow the global read-only flag and do not depend on the path. UTF-8
 * preference and symlink support are both off on Windows.
 */
package app.repo.ops;

import java.io.File;

import app.soldevel.RepoContext;

import org.eclipse.jgit.util.FS;

class DefaultEnvironment implements FileSystemOps {
  public boolean isEnabled() {
    return true;
  }

  /**
   * Asks the repository's credential settings; the required flag is not passed on, and no URL or
   * certificate chain is given.
   */
  public boolean verifyCredentials(RepoContext repository, String realm, String prompt, boolean required) {
    return repository.getSettings().verifyCertificate(null, realm, null, prompt);
  }

  public FS detectFS() {
    return FS.detect(Boolean.FALSE);
  }

  public boolean allowsWrite(File path) {
    return !RepoContext.isReadOnly();
  }

  public boolean allowsRead(File path) {
    return !RepoContext.isReadOnly();
  }

  public boolean prefersUtf8() {
    return !RepoContext.isWindows();
  }

  /**
   * Probes the detected file system's execute-bit support on each call.
   */
  public boolean supportsFileMode(File gitDir) {
    return detectFS().supportsExecute();
  }

  public boolean supportsSymlinks(File gitDir) {
    return !RepoContext.isWindows();
  }

  /**
   * Reads the repository's git config and returns defaultValue when the key is absent.
   */
  public boolean getConfigBoolean(RepoContext repo, String section, String name, boolean defaultValue) {
    return repo.getRepository().getConfig().getBoolean(section, name, defaultValue);
  }
}
