/*
 * Runs the sync of the HEAD ref and replays the reported revision into a tree. execute reuses
 * RemoteFetchTask with forceRemote on and includeLocal off, so only HEAD is considered, and sends
 * each report to a FetchCallback bound to this fetcher. fetchAndMerge builds a ReplayEditor with
 * handlers chosen by the flags and runs a TreeBuilder over it. initialize turns every flag off and
 * sets the no-op strategy and entry order.
 */
package app.repo.ops;

import java.io.IOException;
import java.util.Comparator;

import org.tmatesoft.svn.core.SVNException;

import app.soldevel.RepoContext;
import app.errors.RepoException;
import app.repo.tree.BindingHandler;
import app.repo.tree.ReplayEditor;
import app.repo.tree.ReplayWrapper;
import app.repo.tree.TreeBuilder;
import app.repo.tree.TreeReplay;
import app.git.attributes.ConflictHandler;
import app.git.attributes.ContentHandler;
import app.git.attributes.EolPropertyHandler;
import app.git.attributes.ExecutableHandler;
import app.git.attributes.ExternalsHandler;
import app.git.attributes.IgnoreHandler;
import app.git.attributes.NodeBinding;
import app.git.attributes.RepositoryPropertyCache;
import app.git.attributes.RevisionEditor;
import app.git.attributes.SymlinkPropertyHandler;

public class RemoteFetcher extends AbstractOperation {
  private boolean fetchTags;
  private boolean pruneRemote;
  private boolean linearHistory;
  private WalkListener strategy;
  private Comparator comparator;

  public RemoteFetcher(RepoContext db) {
    super(db);
  }
  
  @Override
  protected void execute(ProgressMonitor monitor) throws RepoException {
    RemoteFetchTask remoteFetchTask = new RemoteFetchTask(repo);
    remoteFetchTask.setForceRemote(true);
    remoteFetchTask.setIncludeLocal(false);
    remoteFetchTask.setReportSink(new FetchCallback(this));
    remoteFetchTask.perform(monitor);
  }

  @Override
  protected void prepare() {
  }
  
  public void setFetchTags(boolean fetchTags) {
    this.fetchTags = fetchTags;
  }

  public void setPruneRemote(boolean pruneRemote) {
    this.pruneRemote = pruneRemote;
  }

  public void setLinearHistory(boolean linearHistory) {
    this.linearHistory = linearHistory;
  }

  public void setStrategy(WalkListener strategy) {
    this.strategy = strategy;
  }

  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }
  
  @Override
  protected void initialize() {
    setStrategy(WalkListener.NO_OP);
    setComparator(TreeBuilder.ENTRY_ORDER);
    setFetchTags(false);
    setPruneRemote(false);
    setLinearHistory(false);
  }
  
  /**
   * Listeners are registered in a fixed order. ContentHandler comes first. pruneRemote adds
   * IgnoreHandler, fetchTags adds ExternalsHandler for the branch's required remote, and
   * linearHistory adds EolPropertyHandler, interleaved with the symlink and executable handlers.
   * ConflictHandler is then given the editor's listeners. BindingHandler comes last, carrying the
   * properties loaded for newBranch at newRevNum.
   */
  final void fetchAndMerge(EntryKind branch, ObjectRef newCommitRef,
      Branch newBranch, long newRevNum) throws RepoException {
    // The replay walk starts from the tree found for the new commit.
    ObjectRef oldCommitRef = repo.findTreeOfCommit(newCommitRef);
    
    TreeBuilder merger = new TreeBuilder();
    
    RevisionEditor revisionEditor = new RepositoryPropertyCache(repo);
    TreeReplay walker = new TreeReplay(repo, oldCommitRef);
    ReplayEditor replayEditor = new ReplayEditor(repo, revisionEditor,
        NodeBinding.NONE, newBranch, newRevNum);
    
    replayEditor.addListener(new ContentHandler());
    if (pruneRemote) {
      replayEditor.addListener(new IgnoreHandler(repo));
    }
    if (fetchTags) {
      replayEditor.addListener(new ExternalsHandler(repo, repo.openRemote(repo.getSvnLayout().getRequiredRemote(branch)), newBranch));
    }
    replayEditor.addListener(new SymlinkPropertyHandler(repo));
    replayEditor.addListener(new ExecutableHandler());
    if (linearHistory) {
      replayEditor.addListener(new EolPropertyHandler(repo, replayEditor.getIgnoreRules()));
    }
    replayEditor.addListener(new ConflictHandler(repo, replayEditor.getIgnoreRules(), replayEditor
        .getListeners()));

    replayEditor.addListener(new BindingHandler(NodeBinding.NONE, revisionEditor.loadProperties(newBranch,
        newRevNum)));
    merger.addCursor(new ReplayWrapper(walker, replayEditor, "", true));
    // The comparator and strategy come from the setters, or from the defaults set in initialize.
    merger.setComparator(comparator);
    merger.setFlags(strategy);
    // Flatten mode wraps the walk in the root entries, so the root directory is replayed too.
    merger.setFlatten(true);

    // Both IOException and SVNException are rethrown wrapped in RepoException.
    try {
      merger.build();
    } catch (IOException ex) {
      throw RepoException.wrap(ex);
    } catch (SVNException ex) {
      throw RepoException.wrap(ex);
    }
  }
}
