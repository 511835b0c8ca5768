package app.soldevel;

import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.EntryKind;

/**
 * A read-only view of a layout: every mutator does nothing.
 */
public class StoreRefResolver implements RefResolver {

  public StoreRefResolver(Layout refStore) {
    this.refStore = refStore;
  }

  @Override
  public BranchName resolve(BranchName name) {
    if (refStore.getTrunk() != null && BranchName.TRUNK.equals(name)) {
      return refStore.getTrunk().toRef();
    }
    else if (name.isBranch() && name != BranchName.ROOT) {
      final String branch = name.getBranchName();
      final Branch b = refStore.getBranch(branch);
      if (b == null) {
        return null;
      }
      return b.toRef();
    }
    else if (refStore.getTags() != null && name.isTag()) {
      final String tag = name.getTagName();
      final Branch t = refStore.getTags().findTag(tag);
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
  public EntryKind kindOf(BranchName name) {
    // Unresolvable names return null; every resolvable one is reported as the default kind.
    if (!isResolvable(name)) {
      return null;
    }
    return EntryKind.DEFAULT;
  }

  @Override
  public void remove(BranchName ref) {

  }

  @Override
  public void move(BranchName oldRef, EntryKind kind, BranchName ref) {

  }

  @Override
  public void store(BranchName ref, EntryKind kind, Branch branch) {

  }

  @Override
  public void begin(BranchName ref) {

  }

  @Override
  public void end(BranchName ref) {

  }

  private boolean isResolvable(BranchName ref) {
    return resolve(ref) != null;
  }

  private final Layout refStore;
}
