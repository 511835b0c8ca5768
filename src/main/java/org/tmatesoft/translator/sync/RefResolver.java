/*
 * Builds a fixed map from branch names to the commits they point at, taking rejected updates into
 * account. The names are the repository's refs plus those in the rejected list; a rejected entry's
 * new id overrides the stored value, a zero new id drops the name, and a tag id is peeled once.
 * Names that resolve to null are left out, so getRefs lists only names with a value.
 */
package org.tmatesoft.translator.sync;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.hook.RejectedRef;
import org.tmatesoft.translator.util.TranslatorException;
import app.errors.RepoException;
import app.soldevel.RepoContext;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;

/**
 * Normalize refs being pushed and update
 */
public class RefResolver {
  private final Map resolved;


  /**
   * Repository errors while listing or resolving are rethrown as TranslatorException.
   */
  public static RefResolver resolve(RepoContext repo, List extraBranches /* of RejectedRef */) throws TranslatorException {
    try {
      Map resolved = new HashMap();
      for (Iterator refs = collectRefs(repo, extraBranches).iterator(); refs.hasNext(); ) {
        BranchName next = (BranchName) refs.next();
        ObjectRef blobId = resolveRef(next, repo, extraBranches);
        if (blobId != null) {
          resolved.put(next, blobId);
        }
      }
      return new RefResolver(resolved);
    } catch (RepoException ex) {
      throw TranslatorException.createFromCause(ex);
    }
  }

  private static Collection collectRefs(RepoContext repo, List extraBranches) throws RepoException {
    // The set merges names present in both sources, by BranchName equality, so each is resolved
    // once.
    Collection refs = new HashSet();
    refs.addAll(repo.listRefs());
    if (extraBranches != null) {
      for (Iterator it = extraBranches.iterator(); it.hasNext(); ) {
        RejectedRef next = (RejectedRef) it.next();
        refs.add(next.getRef());
      }
    }
    return refs;
  }

  private static ObjectRef resolveRef(BranchName next, RepoContext repo, List extraBranches) throws TranslatorException {
    ObjectRef zero = ObjectRef.zero();
    if (extraBranches != null) {
      RejectedRef pendingUpdate = findOverride(extraBranches, next);
      if (pendingUpdate != null) {
        ObjectRef objectRef = pendingUpdate.getNewId();
        if (zero.equals(objectRef)) {
          // ignore branch that is going to be deleted
          return null;
        }
        // make sure it's not a tag.
        return peelTag(repo, objectRef);
      }
    }
    try {
      return repo.findBlob(next);
    } catch (RepoException ex) {
      throw TranslatorException.createFromCause(ex);
    }
  }

  /**
   * If the list holds several entries for one name, the first one wins.
   */
  private static RejectedRef findOverride(List extraBranches, BranchName next) {
    RejectedRef pendingUpdate = null;
    for (Iterator it = extraBranches.iterator(); it.hasNext(); ) {
      RejectedRef n = (RejectedRef) it.next();
      if (n.getRef().equals(next)) {
        pendingUpdate = n;
        break;
      }
    }
    return pendingUpdate;
  }

  private RefResolver(Map resolved) {
    this.resolved = resolved;
  }

  /**
   * Returns the map's key view, which holds exactly the resolved names.
   */
  public Set getRefs() {
    return resolved.keySet();
  }

  public ObjectRef getCommit(BranchName next) {
    return (ObjectRef) resolved.get(next); // may be null
  }

  /**
   * When the id is not a tag, parseTag throws IncorrectObjectTypeException and the id is returned
   * unchanged; for a tag only one level is peeled, so a tag of a tag yields the inner tag.
   */
  private static ObjectRef peelTag(RepoContext repo, ObjectRef updateTarget) throws TranslatorException {
    RevWalk rw = new RevWalk(repo.getRepository());
    try {
      try {
        RevTag tag = rw.parseTag(updateTarget.getObjectId());
        RevObject target = tag.getObject();
        return ObjectRef.wrap(target.getId());
      } catch (IncorrectObjectTypeException ex) {
        // ignore. Apparently it's object we were looking for, not a tag.
      } catch (IOException ex) {
        throw TranslatorException.createFromCause(ex);
      }
    } finally {
      rw.dispose();
    }
    return updateTarget;

  }
}
