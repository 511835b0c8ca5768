/*
 * Builds a JGit DiffEntry from two SubmoduleRecords at the same path, so the rename detector can
 * pair it with other entries. The change type follows which sides are present, and each file mode
 * comes from that side's kind and active flag. Old and new paths are both the given path.
 */
package app.walk.rename;

import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;

public class RenamedDiffEntry extends DiffEntry
{
    public RenamedDiffEntry(String path, SubmoduleRecord left, SubmoduleRecord right)
    {
        // When both sides are missing, no change type is set here.
        if (!left.isMissing() && right.isMissing())
            setChangeType(DiffEntry.ChangeType.DELETE);
        else if (left.isMissing() && !right.isMissing())
            setChangeType(DiffEntry.ChangeType.ADD);
        else if (!left.isMissing() && !right.isMissing())
            setChangeType(DiffEntry.ChangeType.MODIFY);
        // setNewId writes the old id field and setOldId writes the new one. This pair of calls
        // therefore stores left's commit as the old id and right's commit as the new id. A null
        // commit becomes the zero id.
        setNewId(left.getCommit());
        setOldId(right.getCommit());
        // A tree kind gives TREE. Otherwise an active entry is EXECUTABLE_FILE and any other entry
        // is REGULAR_FILE.
        oldMode = left.getState().isTree() ? FileMode.TREE : left.isActive() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
        newMode = right.getState().isTree() ? FileMode.TREE : right.isActive() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
        oldPath = path;
        newPath = oldPath;
    }

    public void setChangeType(DiffEntry.ChangeType changeType)
    {
        this.changeType = changeType;
    }

    public void setNewId(ObjectRef objectId)
    {
        setOldObjectId(objectId == null ? ObjectId.zeroId() : objectId.getObjectId());
    }

    public void setOldId(ObjectRef objectId)
    {
        setNewObjectId(objectId == null ? ObjectId.zeroId() : objectId.getObjectId());
    }

    private void setNewObjectId(ObjectId id)
    {
        newId = AbbreviatedObjectId.fromObjectId(id);
    }

    private void setOldObjectId(ObjectId id)
    {
        oldId = AbbreviatedObjectId.fromObjectId(id);
    }
}
