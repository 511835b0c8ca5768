/*
 * Resolves ref names against a Layout. master maps to the layout's trunk, other branch names and
 * tag names are filled into the layout's branch or tag wildcard patterns, and anything else
 * resolves to null. getObjectType reports DEFAULT for any resolvable name and null otherwise,
 * while remove, set, lock and unlock do nothing.
 */
package app.soldevel;

import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.EntryKind;

public class StoreRefResolver implements RefResolver {

  public StoreRefResolver(Layout refStore) {
    this.refStore = refStore;
  }

  @Override
  public BranchName resolveName(BranchName name) {
    // Branches are tried before tags. A null branches pattern gives null for a branch name instead
    // of falling through to the tag check.
    if (refStore.getTrunk() != null && BranchName.MASTER.equals(name)) {
      return refStore.getTrunk().toRef();
    }
    else if (name.isBranch() && name != BranchName.MASTER) {
      final String branch = name.getBranchName();
      final Branch b = refStore.getBranches() == null ? null : refStore.getBranches().fillWildcards(branch);
      if (b == null) {
        return null;
      }
      return b.toRef();
    }
    else if (refStore.getTags() != null && name.isTag()) {
      final String tag = name.getTagName();
      final Branch t = refStore.getTags().fillWildcards(tag);
      if (t == null) {
        return null;
      }
      return t.toRef();
    }
    else {
      return null;
    }
  }

  @Override
  public EntryKind getObjectType(BranchName name) {
    if (!isResolvable(name)) {
      return null;
    }
    return EntryKind.DEFAULT;
  }

  @Override
  public void remove(BranchName ref) {

  }

  @Override
  public void setObject(BranchName oldRef, EntryKind kind, BranchName ref) {

  }

  @Override
  public void setObjectByRef(BranchName ref, EntryKind kind, Branch branch) {

  }

  @Override
  public void lock(BranchName ref) {

  }

  @Override
  public void unlock(BranchName ref) {

  }

  private boolean isResolvable(BranchName ref) {
    return resolveName(ref) != null;
  }

  private final Layout refStore;
}
