/*
 * Listener that switches hooks on local FSFS repositories and leaves other repository types alone.
 * An enable request passes the owner's isCompactMode, and a disable request passes its
 * isLenientMode, instead of the boolean itself.
 */
package org.tmatesoft.translator.command2;

import app.repo.ops.RepositoryListener;

import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.io.SVNRepository;

class RepositoryHooksConfigurer implements RepositoryListener {

    final CommitProcessor settings;

    RepositoryHooksConfigurer(CommitProcessor settings) {
        super();
        this.settings = settings;
    }

    // Only local FSFS repositories support toggling hooks.
    public void configure(SVNRepository repository, boolean hooksEnabled) {
        if (!(repository instanceof FSRepository)) {
            return;
        }
        ((FSRepository)repository).setHooksEnabled(hooksEnabled ? settings.isCompactMode() : settings.isLenientMode());
    }
}
