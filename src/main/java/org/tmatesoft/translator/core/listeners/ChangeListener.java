package org.tmatesoft.translator.core.listeners;

import org.tmatesoft.translator.core.TranslationContext;
import org.tmatesoft.translator.core.change.ChangeAction;
import org.tmatesoft.translator.core.model.Change;
import org.tmatesoft.translator.core.model.CommitRef;
import org.tmatesoft.translator.core.model.Revision;

/**
 * Callback pair for a change: build the action for a commit's ref and revision, then receive each
 * change with the translation context.
 */
public interface ChangeListener {

    ChangeAction createAction(CommitRef commitRef, Revision rev);

    void onChange(Change change, TranslationContext context);

}
