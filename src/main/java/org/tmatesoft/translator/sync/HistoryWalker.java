/*
 * Passes commits reachable from a snapshot of refs to a handler, limited to a commit-time range
 * whose bounds are inclusive and optional. The snapshot and bounds are set before walk, which
 * builds a RevWalk sorted newest first with a CommitFilter made from this walker and the handler.
 * It marks the snapshot tips that are not older than fromDate and pulls commits until one falls
 * before fromDate. main is a driver that walks one branch between two fixed times and prints
 * commit ids.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.commitgraph.EntryIndexBuilder;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefSnapshot;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.TranslatorException;
import app.errors.RepoException;
import app.soldevel.RepoContext;
import app.repo.ops.BranchName;
import app.repo.ops.FileSystemOps;
import app.repo.ops.ObjectRef;
import app.repo.ops.ProxySettings;

/**
 * Walks the commits reachable from a snapshot whose commit time lies in a date range.
 */
public class HistoryWalker {

  private final RepoContext repository;
  private RefSnapshot snapshot;
  private Date toDate;
  private Date fromDate;


  /**
   * Calendar fields not set here, such as milliseconds, keep the values of the moment getInstance
   * ran.
   */
  public static void main(String[] args) throws RepoException, TranslatorException {
    RepoContext repo = RepoContext.openWorkingCopy(new File("/Users/jdoe/encrypted/subgit/.git"), ProxySettings.DEFAULT, FileSystemOps.DEFAULT);

    Calendar cal = Calendar.getInstance(Locale.US);
    cal.set(Calendar.YEAR, 2011);
    cal.set(Calendar.MONTH, 1);
    cal.set(Calendar.DAY_OF_MONTH, 2);
    cal.set(Calendar.HOUR_OF_DAY, 16);
    cal.set(Calendar.MINUTE, 8);
    cal.set(Calendar.SECOND, 28);
    final Date fromDate = cal.getTime();
    cal.set(Calendar.YEAR, 2013);
    cal.set(Calendar.MONTH, 4);
    cal.set(Calendar.DAY_OF_MONTH, 12);
    cal.set(Calendar.HOUR_OF_DAY, 16);
    cal.set(Calendar.MINUTE, 8);
    cal.set(Calendar.SECOND, 34);
    final Date toDate = cal.getTime();
    EntryIndexBuilder esb = new EntryIndexBuilder();
    esb.addEntry(RefEntry.of(BranchName.MASTER, RefType.BRANCH), repo.findBlob(BranchName.MASTER));
    RefSnapshot targetSnapshot = esb.build();
    System.out.println("from: " + fromDate);
    System.out.println("to:   " + toDate);
    System.out.println("snapshot:   " + targetSnapshot);
    HistoryWalker walker = new HistoryWalker(repo);
    walker.setToDate(toDate);
    walker.setFromDate(fromDate);
    walker.setSnapshot(targetSnapshot);
    walker.walk(new TranslatorAuthManager());
  }

  public HistoryWalker(RepoContext repository) {
    this.repository = repository;
  }

  public void setSnapshot(RefSnapshot snapshot) {
    this.snapshot = snapshot;
  }

  public void setToDate(Date toDate) {
    this.toDate = toDate;
  }

  public void setFromDate(Date fromDate) {
    this.fromDate = fromDate;
  }

  /**
   * A null bound leaves that side of the range open, so with neither set every commit matches.
   */
  boolean matches(RevCommit next) {
    return isNotAfterTo(next) && isNotBeforeFrom(next);
  }

  private boolean isNotAfterTo(RevCommit next) {
    if (toDate == null) {
      return true;
    }
    // Commit time is in seconds; multiplying by a long literal makes the product long, since
    // 1,300,000,000 times 1000 would overflow an int.
    Date commitDate = new Date(next.getCommitTime() * 1000l);
    return commitDate.before(toDate) || commitDate.equals(toDate);
  }

  private boolean isNotBeforeFrom(RevCommit next) {
    if (fromDate == null) {
      return true;
    }
    Date commitDate = new Date(next.getCommitTime() * 1000l);
    return commitDate.after(fromDate) || commitDate.equals(fromDate);
  }

  /**
   * Does nothing when no snapshot or handler is set; bodies are not retained, any failure is
   * wrapped in a TranslatorException, and the walk is disposed either way.
   */
  public void walk(final CommitHandler handler) throws TranslatorException {
    if (snapshot == null || handler == null) {
      return;
    }
    RevWalk walk = new RevWalk(repository.getRepository());
    try {
      walk.setRetainBody(false);
      walk.setRevFilter(new CommitFilter(this, handler));
      walk.sort(RevSort.COMMIT_TIME_DESC, true);
      markStarts(walk);
      drainOutOfRange(walk);
    } catch (Throwable ex) {
      throw TranslatorException.createFromCause(ex);
    } finally {
      walk.dispose();
    }
  }

  /**
   * A tip that cannot be parsed is logged and skipped, and a tip older than fromDate is never
   * marked.
   */
  private void markStarts(RevWalk walk) throws IOException {
    for (Iterator it = snapshot.getRefNames().iterator(); it.hasNext(); ) {
      ObjectRef nextRef = (ObjectRef) it.next();
      RevCommit rc = null;
      try {
        rc = walk.parseCommit(nextRef.getObjectId());
      } catch (Throwable ex) {
        // bad reference, ignore
        ErrorLog.getInstance().logThrowable(ex, "Failed to load commit %s", nextRef);
      }
      if (rc != null && isNotBeforeFrom(rc)) {
        walk.markStart(rc);
      }
    }
  }

  /**
   * The commits returned are discarded, so whatever is done with each happens in the filter as
   * next() runs; since they come newest first, the loop stops at the first one before fromDate or
   * when the walk runs out.
   */
  private void drainOutOfRange(RevWalk walk) throws IOException {
    RevCommit rc;
    do {
      rc = walk.next();
    } while (rc != null && isNotBeforeFrom(rc));
  }
}
