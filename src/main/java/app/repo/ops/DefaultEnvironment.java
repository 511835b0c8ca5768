package app.repo.ops;

import java.io.File;

import app.soldevel.RepoContext;

import org.eclipse.jgit.util.FS;

/**
 * Default environment used when no SVN settings are supplied; every path is allowed unless the
 * repository context is globally read-only.
 */
class DefaultEnvironment implements FileSystemOps {
  public boolean isEnabled() {
    return true;
  }

  public boolean verifyCredentials(RepoContext repository, String realm, String prompt, boolean required) {
    // The required flag is not passed on; the authenticator is always asked with false and a null
    // second argument.
    return repository.getAuthenticator().authenticate(realm, null, prompt, false);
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
}
