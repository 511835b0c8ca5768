package org.tmatesoft.translator.core.rules;

import org.tmatesoft.translator.core.TranslationContext;
import org.tmatesoft.translator.core.model.CommitRef;

/**
 * Passes unless the context marks the commit's ref as excluded.
 */
public class NotExcludedRule implements RefRule {

    public boolean check(CommitRef commitRef, TranslationContext context) {
        if (context.isExcluded(commitRef.getRef())) {
            return false;
        }

        return true;
    }

}
