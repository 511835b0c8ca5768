package org.tmatesoft.translator.core.rules;

import org.tmatesoft.translator.core.TranslationContext;
import org.tmatesoft.translator.core.model.CommitRef;

/**
 * A rule a commit ref must pass; false rejects it.
 */
public interface RefRule {

    boolean check(CommitRef commitRef, TranslationContext context);

}
