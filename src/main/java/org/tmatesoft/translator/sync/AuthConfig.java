/*
 * Finds commits whose ids are spelled by blob paths once their slashes are removed, and passes
 * each commit to a handler. Without an old tree, scan reads every note of the new tree through
 * NoteMap. Otherwise scanDiff walks both trees side by side and queues new blob paths in
 * pendingPaths, sorted by HistoryWalker2.COMMIT_ORDER. On each later entry, checkEntry reports
 * queued paths that sort before it and drops those that match an entry of the old tree. Paths
 * still queued at the end are reported, and every report parses the commit through the shared
 * RevWalk.
 */
package org.tmatesoft.translator.sync;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.RawParseUtils;
import org.tmatesoft.translator.logging.ErrorLog;

/**
 * Passes to a handler the commits whose ids are spelled by the paths that differ between two trees.
 */
class AuthConfig {
  final HistoryWalker2 repo;
  private final RevTree oldTree;
  private final RevTree newTree;
  private final RevWalk revWalk;
  /**
   * Raw paths of new blobs not yet matched or reported; the sort order lets checkEntry stop at the
   * first path that sorts after the current entry.
   */
  private final Set pendingPaths;
  private final CommitHandler handler;

  // oldTree may be null, newTree should always be an object
  AuthConfig(HistoryWalker2 repository, RevTree oldTree, RevTree newTree, RevWalk revWalk, CommitHandler handler) {
    this.repo = repository;
    this.oldTree = oldTree;
    this.newTree = newTree;
    this.revWalk = revWalk;
    this.handler = handler;
    pendingPaths = new TreeSet(HistoryWalker2.COMMIT_ORDER);
  }

  /**
   * copy() turns both trees into plain ObjectIds, so only ids are compared; equal ids mean nothing
   * changed and nothing is reported.
   */
  public void scan() throws IOException {
    if (oldTree == null) {
      scanNotes();
    } else if (!newTree.copy().equals(oldTree.copy())) {
      scanDiff();
    }
  }

  private void scanNotes() throws IOException {
    for (Note next : NoteMap.read(revWalk.getObjectReader(), newTree)) {
      checkCommit(next.copy());
    }
  }

  private void scanDiff() throws  IOException {
    TreeWalk walk = new TreeWalk(repo.repository.getRepository());
    walk.setRecursive(false);
    walk.setFilter(TreeFilter.ALL);
    walk.reset(oldTree, newTree);
    while (walk.next()) {
      // Unchanged entries and paths holding non-hex bytes are neither queued nor entered, but
      // still pass through checkEntry so queued paths sorting before them get reported.
      if (walk.getObjectId(0).equals(walk.getObjectId(1)) || !isValidPath(walk.getRawPath())) {
        checkEntry(walk);
        continue;
      } // note that missing entries both have ZERO ID and missing modes.
      FileMode modeDest = walk.getFileMode(1);
      // For a directory, queued paths before it are settled first and then the walk descends; the
      // walk is non-recursive, so unchanged subtrees are skipped whole.
      if (modeDest == FileMode.TREE) {
        checkEntry(walk);
        walk.enterSubtree();
      } else {
        // Only blobs are queued, and the entry is checked at once, so checkEntry can drop the new
        // path right away when the old side holds a matching entry.
        if (modeDest.getObjectType() == Constants.OBJ_BLOB) {
          pendingPaths.add(walk.getRawPath()); // when walk.enterSubtree() is invoked, getRawPath() includes full path
        }
        checkEntry(walk);
      }
    }
    reportRemaining();
  }

  /**
   * Goes through queued paths in order against the current entry: one sorting before it is
   * reported and removed, one equal to it is removed unreported, and the first sorting after it
   * ends the loop. Entries missing from the old tree leave the queue untouched.
   */
  private void checkEntry(TreeWalk walk) {
    if (pendingPaths.isEmpty()) {
      return;
    }
    FileMode modeSrc = walk.getFileMode(0);
    if (modeSrc == FileMode.MISSING) {
      return;
    }
    byte[] destPath = walk.getRawPath();
    for (Iterator it = pendingPaths.iterator(); it.hasNext(); ) {
      byte[] authorsPath = (byte[]) it.next();
      // The part of the queued path below the directory it shares with the entry is flattened, so
      // a note at another fan-out depth can match: queued 'ab/cd/ef' against entry 'ab/cdef' gives
      // 'ab/' and then 'ab/cdef'.
      byte[] dirPath = commonDirPrefix(authorsPath, destPath);
      dirPath = joinWithoutSlashes(dirPath, authorsPath);

      int result = HistoryWalker2.compareEntries(dirPath, FileMode.REGULAR_FILE.getBits(),
         destPath, modeSrc.getBits());
      if (result < 0) {
        // pending path sorts before the current entry, report it
        ObjectId authorsFileId = toObjectId(authorsPath);
        checkCommit(authorsFileId);
        it.remove();
      } else if (result == 0) {
        // currently being updated, remove from list of pending paths
        it.remove();
      } else { // the remaining pending paths sort after the current entry
        break;
      }
    }
  }

  /**
   * Returns path1 up to and including the last '/' inside the bytes both paths share, or an empty
   * array when that shared part has no slash past index 0; 'ab/cd/ef' and 'ab/cx' give 'ab/'.
   */
  private byte[] commonDirPrefix(byte[] path1, byte[] path2) {
    int nEnd = 0;
    for (int k = 0; k < Math.min(path1.length, path2.length) && path1[k] == path2[k]; ++k) {
      if (path1[k] == '/') nEnd = k;
    }
    if (nEnd == 0) {
      return HistoryWalker2.EMPTY_BYTES;
    }
    byte[] dirs = new byte[nEnd+1];
    System.arraycopy(path1, 0, dirs, 0, dirs.length);
    return dirs;
  }

  // dirPath is 'b/dir/', path is 'b/dir/1/2/3/2b'
  private byte[] joinWithoutSlashes(byte[] dirPath, byte[] path) {
    // Keeps dirPath and drops every '/' after it, so the example gives 'b/dir/1232b' (14 bytes
    // less 3 slashes); dirPath must be a prefix of path, which holds since commonDirPrefix copies
    // it from the same path.
    int counter = 0;
    for (int k = dirPath.length; k < path.length; ++k) {
      if (path[k] == '/') counter++;
    }
    if (counter == 0) return path;
    byte[] full = new byte[path.length - counter];
    System.arraycopy(dirPath, 0, full, 0, dirPath.length);
    int target = dirPath.length;
    for (int k = dirPath.length; k < path.length; ++k) {
      if (path[k] != '/') {
        full[target++] = path[k];
      }
    }
    return full;
  }

  private void reportRemaining() {
    for (Iterator it = pendingPaths.iterator(); it.hasNext(); ) {
      byte[] next = (byte[]) it.next();
      ObjectId authorsFileId = toObjectId(next);
      checkCommit(authorsFileId);
    }
  }

  // check that every byte other than '/' is a hex digit
  private boolean isValidPath(byte[] path) {
    // A non-hex byte makes parseHexInt4 throw, which marks the path invalid; an empty path counts
    // as valid.
    for (byte next: path) {
      if (next != '/') {
        try {
          RawParseUtils.parseHexInt4((byte) (next & 0xFF));
        } catch (ArrayIndexOutOfBoundsException ex) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Strips every '/' and parses the rest as a hex object id; a path that does not parse yields
   * null, which checkCommit ignores.
   */
  private ObjectId toObjectId(byte[] path) {
    int nslash = 0;
    for (byte next: path) {
      if (next == '/') {
        nslash++;
      }
    }
    byte[] refName;
    if (nslash == 0) {
      refName = path;
    } else {
      refName = new byte[path.length - nslash];
      int ctr = 0;
      for (byte next: path) {
        if (next != '/') {
          refName[ctr++] = next;
        }
      }
    }
    try {
      return ObjectId.fromString(refName, 0);
    } catch (InvalidObjectIdException ex) {
      return null;
    }

  }

  /**
   * A failure to parse or handle one commit is logged and skipped so the scan goes on; the walk is
   * reset after each commit so its state does not carry into the next parse.
   */
  private void checkCommit(ObjectId authorsFileId) {
    if (authorsFileId == null) {
      return;
    }
    try {
      RevCommit rc = revWalk.parseCommit(authorsFileId);
      handler.handle(rc);
    } catch (Throwable ex) {
      ErrorLog.getInstance().logThrowable(ex, "License check: skip commit %s", authorsFileId.name());
    }
    revWalk.reset();
  }
}
