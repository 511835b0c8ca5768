/*
 * Initializes svn submodules that are not yet set up, giving each external definition its own git
 * working copy. execute runs an SvnSubmoduleReader, optionally restricted by name or path, whose
 * CommitHandler2 mode is bound to this task, the monitor and the root working copy. The name and
 * path filters exclude each other: each setter clears the other, and prepare checks this.
 */
package app.repo.ops;

import java.io.File;

import app.soldevel.Check;
import app.soldevel.ExternalDefinition;
import app.soldevel.IoUtils;
import app.soldevel.RefName;
import app.soldevel.RepoContext;
import app.errors.RepoException;

public class SubmoduleInitTask extends AbstractOperation {
  private final Notifier notifier;
  private final RemoteResolver resolver;

  private String submoduleName;
  private String submodulePath;
  private boolean fetchRemote;

  public SubmoduleInitTask(RepoContext db, Notifier binding,
      RemoteResolver resolver) {
    super(db);
    this.resolver = resolver;
    submoduleName = null;
    submodulePath = null;
    this.notifier = binding;
  }

  @Override
  protected void execute(ProgressMonitor monitor)
      throws RepoException {
    SvnSubmoduleReader submoduleTask = new SvnSubmoduleReader(repo);
    if (submoduleName != null) {
      submoduleTask.setSubmoduleName(submoduleName);
    }
    if (submodulePath != null) {
      submoduleTask.setSubmodulePath(submodulePath);
    }
    RefName rootDir = repo.getWorkingCopy();
    submoduleTask.setCheckStatus(true);
    submoduleTask.setMode(new CommitHandler2(this, monitor,
        rootDir));
    submoduleTask.perform(monitor);
  }

  @Override
  protected void prepare() {
    Check.check(submoduleName == null || submodulePath == null);
  }

  public void setSubmoduleName(String submoduleName) {
    this.submoduleName = submoduleName;
    submodulePath = null;
  }

  public void setSubmodulePath(String submodulePath) {
    this.submodulePath = submodulePath;
    submoduleName = null;
  }

  public void setFetchRemote(boolean fetchRemote) {
    this.fetchRemote = fetchRemote;
  }

  /**
   * Only NOT_INITIALIZED submodules are set up. UNKNOWN status, an unresolved parent url and an
   * unresolvable path are logged and skipped, while a url that cannot be rebased throws.
   */
  final void initSubmodule(SubmoduleStatus status, ExternalDefinition item,
      ProgressMonitor monitor, RefName svnDir, SvnUrl parentUrl)
      throws RepoException {
    Check.requireNonNull(status);

    if (status.getSource() == StatusType.UNKNOWN) {
      Check.getLogger()
          .warn("Cannot initialize svn submodule \""
              + item.getName() + "\" with unknown status");
      return;
    }

    if (status.getSource() != StatusType.NOT_INITIALIZED) {
      return;
    }

    if (parentUrl == null) {
      Check.getLogger().warn("Cannot initialize svn submodule \""
          + item.getName()
          + "\": cannot resolve its url " + item.getUrl());
      return;
    }

    File newGitDir = svnDir.getWorkTreeFile(repo.getSvnUrlMapper().normalize(item.getPath()));

    if (newGitDir == null) {
      Check.getLogger().warn("Attepting to access to path "
          + item.getPath() + 
          ", not initializing such a submodule");
      return;
    }
    
    if (!newGitDir.exists()) {
      // The submodule directory is created before a repository is opened in it.
      IoUtils.ensureDirectory(newGitDir);
    }

    // The definition's revision spec is applied under parentUrl, and the resolver may then replace
    // the value for this path.
    PathValue newUrl = new PathValue(parentUrl, item
        .getRevisionSpec(), parentUrl);
    newUrl = resolver.resolve(item.getPath(), newUrl);

    SvnUrl globalUrl = SvnUrl.rebase(newUrl.getBaseUrl(), newUrl.getUrl(), parentUrl);
    if (globalUrl == null) {
      throw new RepoException("Cannot initialize svn submodule to url "
              + newUrl.getUrl()
              + ": it contradicts the registered url " + globalUrl);
    }
    // Stays null when the resolved url already equals the rebased one, so an original url is
    // recorded only when the two differ.
    SvnUrl rebaseIfChanged = newUrl.getUrl().equals(
        globalUrl) ? null : globalUrl;

    RepoContext newRepo = RepoContext.openWorkingCopy(newGitDir,
        null, repo.getOptions());
    try {
      ConfigTask context = new ConfigTask(newRepo,
          newUrl.getUrl(),
          newUrl.getLayout(),
          item.getObjectFinder(),
          notifier);
      context.setOriginalUrl(rebaseIfChanged);
      context.setStripAttributes(true);
      // The fetchRemote setting decides whether the full log is requested.
      context.setFullLog(fetchRemote);
      context.perform(monitor);
    } finally {
      // The new working copy is closed even when configuration fails.
      newRepo.close();
    }
  }
}
