package org.tmatesoft.translator.core.filters;

import org.tmatesoft.translator.core.SyncOptions;
import org.tmatesoft.translator.core.TranslationContext;
import org.tmatesoft.translator.core.model.Commit;
import org.tmatesoft.translator.core.model.CommitRef;

/**
 * Returns the commit ref a commit maps to, or null when the commit is not matched.
 */
public interface CommitFilterFactory {

    CommitRef match(Commit commit, TranslationContext context, SyncOptions syncOptions);

}
