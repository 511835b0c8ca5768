package app.repo.ops;

import app.soldevel.RepoContext;
import app.errors.RepoException;

/**
 * Brings the svn submodules in line with the externals: with relink set, submodules whose URL
 * moved are re-initialized first; then the ones not yet initialized are set up, and fetched when
 * fetch is set.
 */
public class SubmoduleSync extends AbstractOperation {
  private final RemoteResolver resolver;
  private final boolean fetch;
  private final boolean relink;

  public SubmoduleSync(RepoContext repo, FetchOptions handler, RemoteResolver resolver,
      boolean fetch, boolean relink) {
    super(repo);
    this.resolver = resolver;
    this.fetch = fetch;
    this.relink = relink;
  }

  @Override
  protected void prepare() {
  }

  @Override
  protected void execute(ProgressMonitor monitor) throws RepoException {
    // Relinking runs first, so the init task below works on the re-initialized submodules.
    if (relink) {
      new SubmoduleInitializer(repo).perform(monitor);
    }
    Notifier notifier = repo.getEolMode();
    SubmoduleInitTask init = new SubmoduleInitTask(repo,
        notifier == null ? Notifier.DEFAULT : notifier, resolver);
    // fetch only decides whether newly set-up submodules are fetched. Relinked ones are not
    // affected by it.
    init.setFetchRemote(fetch);
    init.perform(monitor);
  }
}
