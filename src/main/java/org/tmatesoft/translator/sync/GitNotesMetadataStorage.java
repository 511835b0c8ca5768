/*
 * Records and reads, per Git commit, which Subversion branch path and revision it maps to, as Git
 * notes kept under one metadata ref. A write loads the ref's current notes commit and its tree,
 * sets the note for the commit to "r<revision> <path>", writes a new tree and a notes commit
 * parented on the old one, moves the ref, then posts an event. A read resolves the ref to its
 * tree, looks up the note and parses it back into a BranchLocator against the remote's repository
 * root. The root path is fetched once over SVN and cached in a field. Formatting, parsing and the
 * root lookup all require exactly one visible remote.
 */
package org.tmatesoft.translator.sync;

import app.soldevel.BranchEntry;
import app.soldevel.BranchLocator;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.GitMetadataStorage;
import app.soldevel.RepoContext;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;
import app.repo.ops.RefUpdateOp;
import app.repo.ops.RevisionInfo;
import app.repo.ops.SvnUrl;

import app.errors.ConfigException;
import app.errors.RepoException;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.SystemReader;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public class GitNotesMetadataStorage extends GitMetadataStorage {

  public static final BranchName METADATA_REF = BranchName.fromFullName("refs/svn/map");
    
  private static final String AUTHOR_NAME = "mirror";
  private static final String AUTHOR_EMAIL = "mirror@vendor.example";

  private final BranchName metadataRef = METADATA_REF;

  private final RevisionListener settings;
  private String repositoryRootPath;

  public GitNotesMetadataStorage(RepoContext ctx, RevisionListener settings) {
    super(ctx);
    this.settings = settings;
  }

  private BranchName getMetadataRef() {
    return metadataRef;
  }

  private RevisionListener getSettings() {
    // A null listener falls back to RevisionListener.DEFAULT, so postEvent never needs a null
    // check.
    return settings == null ? RevisionListener.DEFAULT : settings;
  }

  /**
   * Every format and parse path goes through here, so zero or several visible remotes make all
   * metadata reads and writes fail with RepoException.
   */
  private BranchEntry getSingleRemote() throws RepoException {
    Collection<BranchEntry> ees = getRepository().getSvnLayout().getVisibleRemotes();
    if (ees.size() != 1) {
      throw new RepoException("Metadata storage supports single remote, but the number of public remotes is " + ees.size());
    }

    return firstOf(ees);
  }

  private BranchEntry firstOf(Collection<BranchEntry> ees) {
    Iterator<BranchEntry> iter = ees.iterator();
    Check.check(iter.hasNext());
    return iter.next();
  }

  private void postEvent(ConversionDirection direction, RevisionInfo info, long revision, ObjectRef head) {
    getSettings().onSource(new MetadataEvent(getRepository().getRepository().getDirectory(), direction, info, revision, head));
  }

  @Override
  public BranchLocator loadCommit(ObjectRef ref) throws RepoException {
    // No metadata ref means nothing has been recorded yet, which is reported as null rather than
    // as an error.
    ObjectRef head = getRepository().findBlob(getMetadataRef());
    if (head == null) {
      return null;
    }
    ObjectRef tree = ObjectRef.fromNonZero(getRepository().parseCommit(head).getTree());
    if (tree == null) {
      return null;
    }
    return readMetadata(ref, tree);
  }

  @Override
  public ObjectRef createCommit(CommitBuilder b, String message, BranchLocator rev) throws RepoException {
    b.setMessage(message);
    ObjectRef commitObj = getRepository().writeCommit(b);

    writeMetadata(commitObj, rev, ConversionDirection.SVN_TO_GIT);
    return commitObj;
  }

  @Override
  public void saveCommit(ObjectRef ref, BranchLocator rev) throws RepoException {
    writeMetadata(ref, rev, ConversionDirection.GIT_TO_SVN);
  }

  /**
   * When the ref does not exist yet, commit and tree stay null, so the notes map starts empty and
   * the new notes commit has no parent.
   */
  public void writeMetadata(ObjectRef ref, BranchLocator rev, ConversionDirection direction) throws RepoException {
    ObjectRef head = getRepository().findBlob(getMetadataRef());

    RevCommit commit = null;
    ObjectRef tree = null;
    if (head != null) {
      commit = getRepository().parseCommit(head);
      tree = ObjectRef.fromNonZero(commit.getTree());
    }

    // The tree must be written before the notes commit that points at it, and the ref is moved
    // only after that commit exists.
    tree = writeNotesTree(getRepository(), ref, tree, rev);
    commitNotes(getRepository(), commit, tree);
    long minimalRevision = rev.getMinimalRevision();
    postEvent(direction, new RevisionInfo(getMetadataRef().getName(), minimalRevision, ref), minimalRevision, ref);
  }

  @Override
  public RevisionInfo createNode(String message, String projectUuid, long pseudoRevision, ObjectRef real) throws RepoException {
    return super.createNode(message, projectUuid, pseudoRevision, real);
  }

  private ObjectRef writeNotesTree(RepoContext ctx, ObjectRef ref, ObjectRef tree, BranchLocator rev) throws RepoException {
    ObjectReader reader = ctx.getRepository().newObjectReader();
    ObjectInserter inserter = ctx.getRepository().newObjectInserter();
    try {
      NoteMap map;
      if (tree != null) {
        map = NoteMap.readTree(reader, tree.getObjectId());
      } else {
        map = NoteMap.newEmptyMap();
      }

      String metadata = formatMetadata(rev);
      // NoteMap.set replaces any earlier note for the same commit, so rewriting metadata for one
      // commit keeps a single entry.
      map.set(ref.getObjectId(), metadata, inserter);

      ObjectId treeId = map.writeTree(inserter);
      return ObjectRef.wrap(treeId);
    } catch (IOException e) {
      throw RepoException.wrap(e);
    } finally {
      reader.release();
      inserter.release();
    }
  }

  private BranchLocator readMetadata(ObjectRef ref, ObjectRef tree) throws RepoException {
    ObjectReader reader = getRepository().getRepository().newObjectReader();
    ObjectInserter inserter = getRepository().getRepository().newObjectInserter();
    try {
      if (tree == null) {
        return null;
      }

      NoteMap map = NoteMap.readTree(reader, tree.getObjectId());
      if (map == null) {
        return null;
      }

      ObjectId noteId = map.get(ref.getObjectId());
      // A missing entry and an entry whose blob is absent from the object database both read as
      // "no metadata".
      if (noteId == null || !reader.has(noteId)) {
        return null;
      }

      byte[] bytes = reader.open(noteId).getBytes();
      return metadataRefName(new String(bytes, "UTF-8"));
    } catch (IOException e) {
      throw RepoException.wrap(e);
    } finally {
      reader.release();
      inserter.release();
    }
  }

  private static final String METADATA_START = "r";

  // Note text is "r<revision> <path>", the path being relative to the repository root.
  private String formatMetadata(BranchLocator rev) throws RepoException {
    BranchEntry ee = getSingleRemote();

    Branch branch = Check.requireNonNull(rev.branchOf(ee));

    SvnUrl url = ee.getEffectiveUrl().appendPath(branch.getPath(), false);
    String repoRoot = getRepositoryRoot();

    String fullPath = url.getPath();
    if (fullPath.startsWith("/")) {
      fullPath = fullPath.substring("/".length());
    }
    String relPath = fullPath.substring(repoRoot.length());
    if (relPath.startsWith("/")) {
      relPath = relPath.substring("/".length());
    }

    long minimalRevision = rev.getMinimalRevision();
    return METADATA_START + minimalRevision + " " + relPath;
  }

  /**
   * The first call opens an uncached session to the remote, strips the leading slash so the result
   * matches fullPath in formatMetadata, and caches it; the session is closed even when the lookup
   * fails.
   */
  private String getRepositoryRoot() throws RepoException {
    if (repositoryRootPath == null) {
      BranchEntry ee = getSingleRemote();
    
      SVNRepository repo = getRepository().openRemote(ee).getUncachedRepository();
      try {
        repositoryRootPath = repo.getRepositoryRoot(true).getPath();
        if (repositoryRootPath.startsWith("/")) {
          repositoryRootPath = repositoryRootPath.substring("/".length());
        }
      } catch (SVNException e) {
        throw RepoException.wrap(e);
      } finally {
        repo.closeSession();
      }
    }

    return repositoryRootPath;
  }

  /**
   * Tracing "r42 branches/x": blank is 3, the path is "branches/x", and the revision is parsed
   * from characters 1 to 3, giving 42. The first character is skipped as the prefix without being
   * checked. A missing blank, a blank at position 0, a non-numeric or a negative revision all end
   * in ConfigException.
   */
  private BranchLocator metadataRefName(String raw) throws RepoException {
    int blank = raw.indexOf(' ');
    if (blank == -1 || blank == 0) {
      throwBadMetadata(raw);
    }

    String rev = raw.substring(blank + 1);
    long realRev = -1;
    try {
      realRev = Long.parseLong(raw.substring(METADATA_START.length(), blank));
    } catch (NumberFormatException e) {
      throwBadMetadata(raw);
    }

    if (realRev < 0) {
      throwBadMetadata(raw);
    }

    BranchEntry ee = getSingleRemote();
    CommitInfo info = getRepository().openRemote(ee);
    SvnUrl root = ee.getRepositoryRoot();
    // The stored path is relative, so it is appended to the single remote's repository root to
    // rebuild the absolute branch URL.
    SvnUrl absolute = root.appendPath(rev, false);
    return new BranchLocator(absolute, realRev, info.fetchUuid(true));
  }

  /**
   * Always throws, which is what stops metadataRefName after each failed check.
   */
  private void throwBadMetadata(String raw) throws ConfigException {
    throw new ConfigException("Bad metadata string " + raw + "; the format should be \"r<revision> <path>\"");
  }

  private void commitNotes(RepoContext ctx, RevCommit existing, ObjectRef tree) throws RepoException {
    ObjectRef commitObj = ctx.writeCommit(buildNotesCommit(existing, tree));
    RefUpdateOp.updateRef2(ctx, metadataRef, commitObj, true);
  }

  /**
   * Chaining each notes commit to the previous head keeps the metadata history linear; encoding
   * and message are carried over only when a previous commit exists.
   */
  private CommitBuilder buildNotesCommit(RevCommit existing, ObjectRef tree) {
    CommitBuilder c = new CommitBuilder();
    PersonIdent ident = createIdent();
    c.setAuthor(ident);
    c.setCommitter(ident);
    c.setTreeId(tree.getObjectId());
    if (existing != null) {
      c.setParentId(existing.copy());
      c.setEncoding(existing.getEncoding());
      c.setMessage(existing.getFullMessage());
    }
    return c;
  }

  /**
   * Each notes commit gets the fixed mirror identity, stamped with the current time and zone from
   * JGit's SystemReader.
   */
  private PersonIdent createIdent() {
    long time = SystemReader.getInstance().getCurrentTime();
    int tz = SystemReader.getInstance().getTimezone(time);
    return new PersonIdent(AUTHOR_NAME, AUTHOR_EMAIL, time, tz);
  }
}
