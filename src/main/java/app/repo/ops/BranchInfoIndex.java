package app.repo.ops;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.errors.RepoException;
import app.soldevel.RepoContext;

/**
 * Per-branch records keyed by BranchName. A lookup for an absent key gives null for values and
 * false for flags, so the empty index answers every query that way.
 */
public class BranchInfoIndex
{
  private final Map entries;

  public static BranchInfoIndex empty()
  {
    return (new BranchInfoIndex(new HashMap()));
  } // method empty

  /**
   * The results map goes to the callback before run, and that same map becomes the index.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static BranchInfoIndex load(
    RepoContext cx, EntryKind path, ProgressMonitor parent) 
      throws RepoException
  {
    Map results;
    RemoteFetchTask task;

    results = new HashMap();
    task = new RemoteFetchTask(cx);

    task.setIncludeLocal(true);
    task.setMergeMode(path);
    task.setReportSink(new Callback(results));
    task.perform(parent);

    return (new BranchInfoIndex(results));
  } // method load

  private BranchInfoIndex(Map holder)
  {
    this.entries = holder;
  } // method init

  /**
   * Returns a new set, so changing it never alters the index. HEAD is dropped unless the argument
   * is true.
   */
  public Set keys(boolean branch)
  {
    Set keys;

    keys = new HashSet(this.entries.keySet());

    if (!branch)
    {
      keys.remove(BranchName.HEAD);
    } // if

    return (keys);
  } // method keys

  public BranchName getSourceRef(BranchName commit)
  {
    Record record;

    record = (Record) this.entries.get(commit);

    return ((record != null) ? record.sourceRef : null);
  } // method getSourceRef

  public EntryKind getOptions(BranchName key)
  {
    Record record;

    record = (Record) this.entries.get(key);

    return ((record != null) ? record.kind : null);
  } // method getOptions

  public boolean isFlagged(BranchName key)
  {
    Record i;

    i = (Record) this.entries.get(key);

    return ((i != null) ? i.flagged : false);
  } // method isFlagged

  public boolean isMarked(BranchName key)
  {
    Record i;

    i = (Record) this.entries.get(key);

    return ((i != null) ? i.marked : false);
  } // method isMarked

  public boolean isLocked(BranchName key)
  {
    Record i;

    i = (Record) this.entries.get(key);

    return ((i != null) ? i.locked : false);
  } // method isLocked

  public Long getRevision(BranchName key)
  {
    Record i;

    i = (Record) this.entries.get(key);

    return ((i != null) ? i.revision : null);
  } // method getRevision

  /**
   * What the fetch reported for one ref.
   */
  private static class Record
  {
    BranchName sourceRef;
    EntryKind kind;
    boolean flagged;
    boolean marked;
    boolean locked;
    Long revision;
  } // class Record

  /**
   * Stores each reported ref under its name: the branch it maps to, its remote, whether it is
   * synced for the first time, whether it is mapped, whether its layout is relative, and its
   * revision.
   */
  private static class Callback implements SyncCallback
  {
    private final Map results;

    Callback(Map results)
    {
      this.results = results;
    } // method init

    public void onSync(EntryKind kind, BranchName svnBranch, ObjectRef commit, long pendingCommits,
        boolean firstSync, Branch gitBranch, long svnRevision, boolean synced, boolean relative)
    {
      Record record = new Record();

      record.sourceRef = (gitBranch != null) ? gitBranch.toRef() : null;
      record.kind = kind;
      record.flagged = firstSync;
      record.marked = synced;
      record.locked = relative;
      record.revision = Long.valueOf(svnRevision);
      this.results.put(svnBranch, record);
    } // method onSync
  } // class Callback
} // class BranchInfoIndex
