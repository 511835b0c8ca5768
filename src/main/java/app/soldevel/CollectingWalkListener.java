/*
 * Collects commits during a walk: each begin callback adds the commit of the pair's entry 0 to the
 * supplied collection unless that entry is missing, and end does nothing.
 */
package app.soldevel;

import app.repo.ops.CommitPair;
import app.repo.ops.SubmoduleRecord;
import app.repo.ops.WalkListener;

import java.util.Collection;

class CollectingWalkListener implements WalkListener {

  CollectingWalkListener(Collection collection) {
    this.collection = collection;
  }

  @Override
  public void begin(CommitPair pair) {
    SubmoduleRecord right = pair.getEntry(0);
    if (right.isMissing())
      return;
    collection.add(right.getCommit());
  }

  @Override
  public void end(CommitPair pair) {

  }

  final Collection collection;
}
