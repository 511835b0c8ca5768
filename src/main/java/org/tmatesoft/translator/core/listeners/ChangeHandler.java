package org.tmatesoft.translator.core.listeners;

import org.tmatesoft.translator.core.TranslationContext;
import org.tmatesoft.translator.core.change.ChangeAction;
import org.tmatesoft.translator.core.model.Change;
import org.tmatesoft.translator.core.model.CommitRef;
import org.tmatesoft.translator.core.model.Revision;

/**
 * Same two callbacks as ChangeListener: create the action for a commit ref and revision, then
 * handle each change in context.
 */
public interface ChangeHandler {

    ChangeAction createAction(CommitRef commitRef, Revision rev);

    void onChange(Change change, TranslationContext context);

}
