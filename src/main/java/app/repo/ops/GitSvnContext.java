/*
 * Opens a git repository in a directory and builds the operations that run against it. The open
 * methods pick the FetchOptions handler, and openRepository builds the JGit repository and wraps
 * it in a RepoContext. Every factory method passes that same RepoContext, and where needed the
 * same handler, into the new operation. forSubmodule reuses the encoding, handler and alternate
 * directories for a directory under the work tree. closeRepository closes the shared repository.
 */
package app.repo.ops;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.storage.file.FileRepository;

import app.soldevel.ConfigEntry;
import app.soldevel.Layout;
import app.soldevel.PathUtils;
import app.soldevel.RefName;
import app.soldevel.RepoContext;
import app.soldevel.RepoHolder;
import app.errors.RepoException;

public class GitSvnContext implements RepoHolder {
  private final RepoContext repository;
  private final FetchOptions handler;
  private final ProxySettings encoding;
  /**
   * Alternate object directories added to every repository this context opens, submodule contexts
   * included.
   */
  private List alternateDirs;

  public static GitSvnContext open(File svnDir, ProxySettings encoding,
      SyncBackend settings2) throws RepoException {
    // Opens with no alternate object directories.
    return open(svnDir, encoding, settings2, Collections.emptyList());
  }

  /**
   * Without a backend, the local CommitHandler over the default environment is used; with one,
   * RemoteOperations delegating to it.
   */
  public static GitSvnContext open(File svnDir, ProxySettings encoding, SyncBackend handle,
      List alternateDirs) throws RepoException {
    FetchOptions handler;
    if (handle == null) {
      handler = new CommitHandler(FileSystemOps.DEFAULT);
    } else {
      handler = new RemoteOperations(handle);
    }
    return new GitSvnContext(svnDir, encoding, handler, alternateDirs);
  }

  private GitSvnContext(File svnDir, ProxySettings encoding,
      FetchOptions handler, List alternateDirs) throws RepoException {
    this.encoding = encoding;
    this.handler = handler;
    this.alternateDirs = alternateDirs;
    repository = openRepository(svnDir, this.encoding, this.handler,
        this.alternateDirs);
  }

  /**
   * Same as newBranchOperation, with the remote URL set to the given branch.
   */
  public DcommitCommand branchOperation(BranchName branch) {
    DcommitCommand task = newBranchOperation();
    task.setRemoteUrl(branch);
    return task;
  }

  public FetchOptions getHandler() {
    return handler;
  }

  public RepoContext getRepository() {
    return repository;
  }

  /**
   * A directory for which PathUtils.relativePath returns null, that is one outside this work tree,
   * is rejected. Otherwise the new context opens its own repository there.
   */
  public GitSvnContext forSubmodule(File svnDir)
      throws RepoException {
    File gitRoot = repository.getWorkingCopy().getWorkTree();
    if (PathUtils.relativePath(gitRoot, svnDir) == null) {
      throw new RepoException("Submodule path "
          + svnDir.getAbsolutePath() + " is not a child of "
          + gitRoot.getAbsolutePath());
    }
    return new GitSvnContext(svnDir, this.encoding,
        this.handler, this.alternateDirs);
  }

  public CommitWalker revisionWalker(RevisionLocator walker)
      throws RepoException {
    return CommitWalker.create(walker, encoding);
  }

  public DcommitCommand newBranchOperation() {
    return new DcommitCommand(repository, handler);
  }

  public BranchRemoval branchRemoval(BranchName branch) {
    return new BranchRemoval(repository, branch);
  }

  public BranchRemoval branchRemoval(EntryKind type, Branch branch) {
    return new BranchRemoval(repository, type, branch);
  }

  public ConfigTask configTask(
      SvnUrl url, Layout layout,
      EntryKind flags, Notifier binding) {
    return new ConfigTask(repository, url, layout, flags, binding);
  }

  public ConfigTask configTask(ConfigEntry settings,
      Layout layout, EntryKind flags, Notifier binding) {
    return new ConfigTask(repository, settings, layout, flags,
        binding);
  }

  public LayoutFetcher layoutFetcher(EntryKind fetchFlags) {
    return new LayoutFetcher(repository, fetchFlags, handler);
  }

  public SubmoduleTaskPair submoduleTaskPair(SvnUrl mainUrl,
      Layout mainLayout, EntryKind flags, Notifier binding) {
    return new SubmoduleTaskPair(repository, mainUrl, mainLayout, flags,
        handler, binding);
  }

  public ReportSource reportSource() {
    return new ReportSource(repository);
  }

  public RemoteFetchTask remoteFetchTask() {
    return new RemoteFetchTask(repository);
  }

  public BranchPusher revisionReport() {
    return new BranchPusher(repository, handler);
  }

  /**
   * A null notifier falls back to the repository's getEolMode value and, if that is also null, to
   * Notifier.DEFAULT.
   */
  public SubmoduleInitTask submoduleInit(Notifier remote,
      RemoteResolver resolver) throws RepoException {
    if (remote == null) {
      remote = repository.getEolMode();
    }
    return new SubmoduleInitTask(repository,
        remote == null ? Notifier.DEFAULT : remote, resolver);
  }

  public SvnSubmoduleReader submoduleReader() {
    return new SvnSubmoduleReader(repository);
  }

  public void closeRepository() {
    repository.close();
  }

  public EmptyDirectoryTask emptyDirectoryTask() {
    return new EmptyDirectoryTask(repository);
  }

  public RemoteFetcher remoteFetcher() {
    return new RemoteFetcher(repository);
  }

  public RebaseOperation logWalker() {
    return new RebaseOperation(repository, handler);
  }

  public ResetTask resetTask() {
    return new ResetTask(repository, handler);
  }

  public SubmoduleSync submoduleSync(RemoteResolver resolver,
      boolean update, boolean module) {
    return new SubmoduleSync(repository,
        handler, resolver, update, module);
  }

  public SvnSubmoduleWriter submoduleWriter() {
    return new SvnSubmoduleWriter(repository);
  }

  public SubmoduleInitializer infoTask() {
    return new SubmoduleInitializer(repository);
  }

  public CommitOperation2 commitOperation(boolean tmpHead)
      throws RepoException {
    return new CommitOperation2(repository, tmpHead, handler);
  }

  public CommitOperation2 commitOperation(ObjectRef oldCommit,
      ObjectRef headId) throws RepoException {
    return new CommitOperation2(repository, oldCommit, headId,
        handler);
  }

  public DetachedFetch detachedFetch(Branch svnBranch, long rev,
      EntryKind branch, boolean prune, boolean fetch) {
    return new DetachedFetch(repository, branch, svnBranch, rev, prune,
        fetch, handler);
  }

  public DetachedFetch detachedFetch(boolean perform,
      boolean updateHead) {
    return new DetachedFetch(repository, perform, updateHead, handler);
  }

  /**
   * Default detached fetch, with perform off and head update on.
   */
  public DetachedFetch detachedFetch() {
    return detachedFetch(false, true);
  }

  /**
   * Uses the same constructor with perform on and head update off.
   */
  public DetachedFetch forcedFetch() {
    return detachedFetch(true, false);
  }

  public DetachedFetch prunedFetch() {
    return new DetachedFetch(repository, true, handler);
  }

  public CompositeCheckout submoduleUpdate(
      SvnUrl url, Layout layout, EntryKind flags, Notifier binding, Branch branch,
      long newRev) {
    return new CompositeCheckout(repository, url, layout, flags, handler,
        binding, branch, newRev);
  }

  public UpdateRepoUuid entryFinder(EntryKind flags) {
    return new UpdateRepoUuid(repository, flags);
  }

  /**
   * Opens the directory either as a bare git directory or as a work tree, and builder.setup()
   * derives any paths not set explicitly. The file system comes from the handler, so the handler's
   * FS detection applies to the repository. I/O failures are wrapped in RepoException.
   */
  private RepoContext openRepository(File svnDir, ProxySettings encoding,
      FetchOptions handler, List alternateDirs)
      throws RepoException {
    boolean separateGitDir = isBareRepo(svnDir);

    try {
      BaseRepositoryBuilder builder = new BaseRepositoryBuilder();
      if (separateGitDir) {
        builder.setBare();
        builder.setGitDir(svnDir);
      } else {
        builder.setWorkTree(svnDir);
      }

      builder.setFS(handler.detectFS());
      builder.addAlternateObjectDirectories(alternateDirs);
      builder.setup();
      return RepoContext.wrapRepository(new FileRepository(builder),
          encoding, handler);

    } catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  /**
   * The work-tree view is checked first, so a directory matching both views opens as a work tree.
   * Only a match on the bare view alone makes it bare, and a match on neither also opens as a work
   * tree.
   */
  private boolean isBareRepo(File svnDir) {
    RefName gitDir = RefName.forWorkTree(svnDir);
    if (gitDir.isSvnOnlyLayout()) {
      return false;
    }
    RefName separateGitDir = RefName.forBareRepo(svnDir);
    if (separateGitDir.isSvnOnlyLayout()) {
      return true;
    }
    return false;
  }
}
