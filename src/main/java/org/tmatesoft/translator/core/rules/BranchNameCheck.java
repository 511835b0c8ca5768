package org.tmatesoft.translator.core.rules;

import java.util.Set;

import app.repo.ops.ObjectRef;
import org.tmatesoft.translator.core.Ref;
import org.tmatesoft.translator.core.RefIndex;
import org.tmatesoft.translator.core.TranslationContext;
import org.tmatesoft.translator.core.model.CommitRef;

/**
 * Rejects a ref whose name differs only in letter case from another branch or tag name.
 */
public class BranchNameCheck implements RefRule {

    public boolean check(CommitRef commitRef, TranslationContext context) {
        Ref ref = commitRef.getRef();

        return isUnique(ref, context.getBranchIndex()) && isUnique(ref, context.getTagIndex());
    }

    private boolean isUnique(Ref ref, RefIndex refIndex) {
        String refName = ref.getName().getValue();

        for (ObjectRef id : refIndex.getIds()) {
            Set<Ref> refs = refIndex.getRefs(id);
            for (Ref other : refs) {
                String otherName = other.getName().getValue();
                // An identical name is the ref itself or a duplicate and passes; only case-only
                // differences fail, e.g. "Main" against "main".
                if (!otherName.equals(refName) && otherName.equalsIgnoreCase(refName)) {
                    return false;
                }
            }
        }

        return true;
    }

}
