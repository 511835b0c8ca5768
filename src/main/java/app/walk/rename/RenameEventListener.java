/*
 * Feeds a two-tree walk into RenameTracker. For each pair, it records directories that exist only
 * in the right tree into changedPaths. It passes any pair with a file on either side to the rename
 * detector, replacing a side that is not a candidate with SubmoduleRecord.DEFAULT.
 */
package app.walk.rename;

import app.repo.ops.CommitPair;
import app.repo.ops.SubmoduleRecord;
import app.repo.ops.WalkListener;

class RenameEventListener
    implements WalkListener
{
    final RenameTracker owner;

    RenameEventListener(RenameTracker tracker)
    {
        owner = tracker;
    }

    public void begin(CommitPair pair)
    {
        SubmoduleRecord left = pair.getEntry(0);
        SubmoduleRecord right = pair.getEntry(1);
        if (left.isMissing() && !right.isMissing() && right.getState().isTree())
            owner.changedPaths.add(pair.getName());
        if (owner.isRenameCandidate(left) || owner.isRenameCandidate(right))
            owner.detector.add(new RenamedDiffEntry(
                pair.getName(),
                owner.isRenameCandidate(left) ? left : SubmoduleRecord.DEFAULT,
                owner.isRenameCandidate(right) ? right : SubmoduleRecord.DEFAULT));
    }

    public void end(CommitPair pair)
    {
    }
}
