package app.repo.ops;

import java.util.List;

import app.attributes.IgnoreFormat;
import app.attributes.RuleFile;
import app.errors.CancelException;

/**
 * Stores the first commit that changes a rule file into holder[0] and ends the walk.
 */
class CapturingVisitor implements RevisionVisitor {
    private final ObjectRef[] holder;

    /**
     * holder must have at least one slot.
     */
    CapturingVisitor(ObjectRef[] holder) {
        this.holder = holder;
    }

    public void visit(ObjectRef commit, IgnoreFormat ignoreFormat, RuleFile oldRuleFile, RuleFile newRuleFile,
            List scheduledToRemove, List scheduledToAdd) throws CancelException {
        // Stored before the throw, so the caller reads holder[0] after catching the
        // CancelException.
        holder[0] = commit;
        throw new CancelException("Rule file changed in " + commit);
    }
}
