/*
 * Describes one change to a branch reference in four parts: a ReferenceModification, a
 * TreeModification, a FileChange for the branch itself, and an optional MergeInfo update. Three
 * static factories build commands, and the constructor is private. Two commands on the same branch
 * can be folded into one. isMergeableWith checks each part, and merge builds the combined command,
 * returning null where a part cannot combine. Equality and hashing cover all five fields.
 */
package org.tmatesoft.translator.command2;

import app.soldevel.MergeInfo;
import app.repo.ops.Branch;

import org.tmatesoft.translator.change.FileChange;
import org.tmatesoft.translator.commitgraph.RefEntry;

public class ReferenceCommand {

    private final ReferenceModification referenceModification;
    private final RefEntry branch;
    private final TreeModification treeModification;
    private final FileChange branchModification;
    /**
     * May be null; only one of two merged commands may carry one.
     */
    private final MergeInfo mergeInfoUpdate;

    /**
     * Builds a branch creation at lastRevision with no tree change and no merge info.
     */
    public static ReferenceCommand ofCommit(ReferenceModification referenceModification, RefEntry branch, Branch branchInfo, long lastRevision) {
        return new ReferenceCommand(referenceModification, branch, TreeModification.NONE, FileChange.creationOf(branchInfo, lastRevision), null);
    }

    /**
     * Builds a tree change whose branch part is FileChange.modification(). The merge info may be
     * null.
     */
    public static ReferenceCommand ofTreeChange(ReferenceModification referenceModification, RefEntry branch, TreeModification treeModification, MergeInfo mergeInfoUpdate) {
        return new ReferenceCommand(referenceModification, branch, treeModification, FileChange.modification(), mergeInfoUpdate);
    }

    /**
     * Builds a command whose branch part is FileChange.deletion(), with no tree change and no
     * merge info.
     */
    public static ReferenceCommand ofBranch(ReferenceModification referenceModification, RefEntry branch) {
        return new ReferenceCommand(referenceModification, branch, TreeModification.NONE, FileChange.deletion(), null);
    }

    private ReferenceCommand(ReferenceModification referenceModification, RefEntry branch, TreeModification branchChangeType, FileChange branchModification, MergeInfo mergeInfoUpdate) {
        this.referenceModification = referenceModification;
        this.branch = branch;
        treeModification = branchChangeType;
        this.branchModification = branchModification;
        this.mergeInfoUpdate = mergeInfoUpdate;
    }

    public RefEntry getBranch() {
        return branch;
    }

    public ReferenceModification getReferenceModification() {
        return referenceModification;
    }

    public TreeModification getTreeModification() {
        return treeModification;
    }

    public FileChange getBranchModification() {
        return branchModification;
    }

    public MergeInfo getMergeInfoUpdate() {
        return mergeInfoUpdate;
    }

    /**
     * Checks the parts in the same order merge does and stops at the first that cannot combine.
     * Where both sides carry merge info this returns false, while merge would throw, so calling
     * this first avoids the exception.
     */
    public boolean isMergeableWith(ReferenceCommand command) {
        if(!hasSameBranch(command)) {
            return false;
        }
        if(!canMergeReference(command)) {
            return false;
        }
        if(!canMergeTree(command)) {
            return false;
        }
        if(!canMergeBranch(command)) {
            return false;
        }
        if(!canMergeInfo(command)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null at the first part that does not combine. Example: this goes A to B with tree
     * NONE and command goes B to C with tree T, so the result goes A to C with tree T.
     */
    public ReferenceCommand merge(ReferenceCommand command) {
        if(!branch.equals(command.getBranch())) {
            return null;
        }
        ReferenceModification mergedReferenceModification = mergeReferenceModification(command);
        if(mergedReferenceModification == null) {
            return null;
        }
        TreeModification mergedTreeModification = mergeTreeModification(command);
        if(mergedTreeModification == null) {
            return null;
        }
        FileChange mergedBranchModification = mergeBranchModification(command);
        if(mergedBranchModification == null) {
            return null;
        }
        // Reached only after the other parts combined. If both sides carry merge info, this throws
        // instead of returning null.
        MergeInfo mergedMergeInfoUpdate = mergeInfo(mergeInfoUpdate, command.getMergeInfoUpdate());
        return new ReferenceCommand(mergedReferenceModification, branch, mergedTreeModification, mergedBranchModification, mergedMergeInfoUpdate);
    }

    private boolean hasSameBranch(ReferenceCommand command) {
        return branch.equals(command.getBranch());
    }

    private boolean canMergeReference(ReferenceCommand command) {
        return mergeReferenceModification(command) != null;
    }

    private boolean canMergeTree(ReferenceCommand command) {
        return mergeTreeModification(command) != null;
    }

    private boolean canMergeBranch(ReferenceCommand command) {
        return mergeBranchModification(command) != null;
    }

    private boolean canMergeInfo(ReferenceCommand command) {
        // At most one side may carry merge info.
        return mergeInfoUpdate == null || command.getMergeInfoUpdate() == null;
    }

    private ReferenceModification mergeReferenceModification(ReferenceCommand command) {
        return mergeReference(referenceModification, command.getReferenceModification());
    }

    private TreeModification mergeTreeModification(ReferenceCommand command) {
        return mergeTree(treeModification, command.getTreeModification());
    }

    private FileChange mergeBranchModification(ReferenceCommand command) {
        return mergeBranch(branchModification, command.getBranchModification());
    }

    /**
     * Null when the two ranges do not chain end to start; see ReferenceModification.mergeWith.
     */
    private static ReferenceModification mergeReference(ReferenceModification revision1, ReferenceModification revision2) {
        return revision1.mergeWith(revision2);
    }

    // Two tree modifications can only be merged if at least one of them is NONE.
    private static TreeModification mergeTree(TreeModification revision1, TreeModification revision2) {
        if(revision1 == TreeModification.NONE) {
            return revision2;
        }
        if(revision2 == TreeModification.NONE) {
            return revision1;
        } else {
            return null;
        }
    }

    /**
     * merge treats a null from FileChange.combine as a part that cannot combine.
     */
    private static FileChange mergeBranch(FileChange firstBranch, FileChange secondBranch) {
        return firstBranch.combine(secondBranch);
    }

    /**
     * Keeps whichever side is non-null, and two nulls give null.
     */
    private static MergeInfo mergeInfo(MergeInfo firstInfo, MergeInfo secondInfo) {
        if(firstInfo == null) {
            return secondInfo;
        }
        if(secondInfo == null) {
            return firstInfo;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        ReferenceCommand that = (ReferenceCommand)o;
        if(!branch.equals(that.branch)) {
            return false;
        }
        if(!branchModification.equals(that.branchModification)) {
            return false;
        }
        // Null-safe comparison in which two null merge infos count as equal.
        if(mergeInfoUpdate != null ? !mergeInfoUpdate.equals(that.mergeInfoUpdate) : that.mergeInfoUpdate != null) {
            return false;
        }
        if(!referenceModification.equals(that.referenceModification)) {
            return false;
        }
        if(!treeModification.equals(that.treeModification)) {
            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        int result = referenceModification.hashCode();
        result = 31 * result + branch.hashCode();
        result = 31 * result + treeModification.hashCode();
        result = 31 * result + branchModification.hashCode();
        // A null merge info hashes as 0, matching the null-safe check in equals.
        result = 31 * result + (mergeInfoUpdate == null ? 0 : mergeInfoUpdate.hashCode());
        return result;
    }

    public String toString() {
        return describe(true);
    }

    /**
     * debug adds the merge info to the text; toString passes true.
     */
    public String describe(boolean debug) {
        StringBuilder description = new StringBuilder();
        description.append("ReferenceCommand{");
        description.append("branch=").append(branch);
        description.append(", referenceModification=").append(referenceModification);
        description.append(", treeModification=").append(treeModification);
        description.append(", branchModification=").append(branchModification);
        if(debug) {
            description.append(", mergeInfoUpdate=").append(mergeInfoUpdate);
        }
        description.append('}');
        return description.toString();
    }
}
