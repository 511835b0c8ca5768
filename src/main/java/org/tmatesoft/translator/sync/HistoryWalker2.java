/*
 * Walks the history reachable from the object stored under the metadata ref, newest commit first,
 * to find the trees that bound a time window, then hands both trees to AuthConfig, whose scan
 * receives the caller's CommitHandler. walkCommits owns the RevWalk and disposes it; walkRange
 * picks the trees by commit time and reuses the same walk for the scan. from and to must be set
 * before walking, because walkRange compares every commit time against both. compareEntries orders
 * tree entry names by their raw bytes, comparing a tree as if its name ended in '/'.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.errors.RepoException;
import app.soldevel.RepoContext;
import app.repo.ops.FileSystemOps;
import app.repo.ops.ObjectRef;
import app.repo.ops.ProxySettings;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.util.TranslatorException;

public class HistoryWalker2 {

  public static void main(String[] args) throws RepoException, TranslatorException {
    // Manual entry point: opens a local working copy and walks between two fixed instants, passing
    // each commit to a CommitPrinter.
    RepoContext repository = RepoContext.openWorkingCopy(new File("/Users/developer/encrypted/subgit/.git"), ProxySettings.DEFAULT, FileSystemOps.DEFAULT);

    // Calendar.getInstance starts at the current time and only the listed fields are overwritten,
    // so both Dates keep the current milliseconds, which Date.equals also compares.
    Calendar calendar = Calendar.getInstance(Locale.US);

    calendar.set(Calendar.YEAR, 2012);
    calendar.set(Calendar.MONTH, Calendar.MAY);
    calendar.set(Calendar.DAY_OF_MONTH, 12);
    calendar.set(Calendar.HOUR_OF_DAY, 16);
    calendar.set(Calendar.MINUTE, 8);
    calendar.set(Calendar.SECOND, 28);

    Date to = calendar.getTime();

    calendar.set(Calendar.YEAR, 2012);
    calendar.set(Calendar.MONTH, Calendar.MAY);
    calendar.set(Calendar.DAY_OF_MONTH, 12);
    calendar.set(Calendar.HOUR_OF_DAY, 16);
    calendar.set(Calendar.MINUTE, 8);
    calendar.set(Calendar.SECOND, 34);

    Date from = calendar.getTime();

    System.out.println("from:   " + from);
    System.out.println("to  : " + to);

    HistoryWalker2 walker = new HistoryWalker2(repository);

    walker.setFrom(from);
    walker.setTo(to);

    CommitHandler commitHandler = new CommitPrinter();

    walker.walkCommits(commitHandler);
  }

  final RepoContext repository;

  static final Comparator COMMIT_ORDER = new FileModeComparator();

  private Date from;

  private Date to;

  public HistoryWalker2(RepoContext repository) {
    this.repository = repository;
  }

  public Date getFrom() {
    return from;
  }

  public void setFrom(Date from) {
    this.from = from;
  }

  public Date getTo() {
    return to;
  }

  public void setTo(Date to) {
    this.to = to;
  }

  public void walkCommits(CommitHandler commitHandler) throws TranslatorException {
    // A null handler turns the walk into a no-op instead of an error.
    if (commitHandler == null) {
      return;
    }

    RevWalk walk = new RevWalk(this.repository.getRepository());

    try {
      ObjectRef metadataBlob = this.repository.findBlob(GitNotesMetadataStorage.METADATA_REF);

      // Without a metadata ref there is nothing to walk, and the handler is never called.
      if (metadataBlob == null) {
        return;
      }

      walkRange(walk, metadataBlob, commitHandler);
    } catch (RepoException e) {
      throw TranslatorException.createFromCause(e);
    } catch (IOException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      // Disposes the walk on every path, including after a wrapped failure.
      walk.dispose();
    }
  }

  private void walkRange(RevWalk walk, ObjectRef metadataBlob, CommitHandler commitHandler) throws IOException {
    // Commit times and trees need no message bodies, so bodies are dropped while searching and
    // turned back on before the scan.
    walk.setRetainBody(false);
    walk.sort(RevSort.COMMIT_TIME_DESC);

    // The metadata object must be a commit; otherwise parseCommit throws
    // IncorrectObjectTypeException, an IOException, which walkCommits wraps.
    RevCommit metadata = walk.parseCommit(metadataBlob.getObjectId());
    walk.markStart(metadata);

    RevTree toTree = null;
    RevTree fromTree = null;

    RevCommit current = metadata;

    while (current != null) {
      // Commit time is in seconds; multiplying by the long 1000L avoids int overflow, e.g.
      // 1000000000 s becomes 1000000000000 ms.
      Date currentTimestamp = new Date(current.getCommitTime() * 1000L);
      // isInFrom holds for commits at or before from; isInTo holds for commits at or after to.
      boolean isBeforeFrom = currentTimestamp.before(from);
      boolean isEqualsFrom = currentTimestamp.equals(from);
      boolean isInFrom = isBeforeFrom || isEqualsFrom;

      boolean isAfterTo = currentTimestamp.after(to);
      boolean isEqualsTo = currentTimestamp.equals(to);
      boolean isInTo = isAfterTo || isEqualsTo;

      // Because commits arrive newest first, the first commit at or before from is the latest one
      // inside that bound, and the null check keeps it.
      if (isInFrom && fromTree == null) {
        fromTree = current.getTree();
      }

      // The first commit strictly before to supplies toTree and ends the search; if every commit
      // is at or after to, toTree stays null.
      if (!isInTo) {
        toTree = current.getTree();

        break;
      }

      current = walk.next();
    }

    // Reset clears the walk's start points and flags so the scan can traverse again, this time
    // keeping commit bodies.
    walk.reset();
    walk.setRetainBody(true);

    // With no commit at or before from there is no base tree and nothing is scanned; toTree may
    // still be null when the scan does run.
    if (fromTree != null) {
      diffTrees(walk, toTree, fromTree, commitHandler);
    }
  }

  private void diffTrees(RevWalk walk, RevTree toTree, RevTree fromTree, CommitHandler commitHandler) throws IOException {
    AuthConfig visitor = new AuthConfig(this, toTree, fromTree, walk, commitHandler);

    visitor.scan();
  }

  /**
   * Compares two tree entries in Git tree order: names are compared as unsigned bytes, and a
   * tree's name acts as if it ended in '/'.
   */
  static int compareEntries(byte[] aPath, int aMode, byte[] bPath, int bMode) {
    int result = compareRange(aPath, 0, aPath.length, aMode, bPath, 0, bPath.length, bMode);

    return result;
  }

  private static int compareRange(byte[] aPath, int aPos, int aEnd, int aMode, byte[] bPath, int bPos, int bEnd, int bMode) {
    while (aPos < aEnd && bPos < bEnd) {
      int cmp = (aPath[aPos++] & 0xff) - (bPath[bPos++] & 0xff);

      if (cmp != 0) {
        return cmp;
      }
    }

    // When a is longer, its next byte meets b's virtual suffix; e.g. file "a-b" against tree "a"
    // gives '-' (45) minus '/' (47) = -2, so the file sorts first.
    if (aPos < aEnd) {
      return (aPath[aPos] & 0xff) - treeSortSuffix(bMode);
    }

    if (bPos < bEnd) {
      return treeSortSuffix(aMode) - (bPath[bPos] & 0xff);
    }

    // For equal names a tree sorts after a non-tree, because '/' is greater than the 0 suffix.
    return treeSortSuffix(aMode) - treeSortSuffix(bMode);
  }

  static final byte[] EMPTY_BYTES = new byte[0];

  /**
   * FileMode.equals(int) compares the raw mode bits of the entry with the tree mode.
   */
  private static int treeSortSuffix(int mode) {
    int result;

    if (FileMode.TREE.equals(mode)) {
      result = '/';
    } else {
      result = 0;
    }

    return result;
  }
}
