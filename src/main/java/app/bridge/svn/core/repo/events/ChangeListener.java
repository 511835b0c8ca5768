package app.bridge.svn.core.repo.events;

import app.git.attributes.AbstractNoOpHandler;
import app.repo.tree.EditContext;

import java.util.Collections;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Told of the changes a fetch writes into trees: the tree writer adds it as a handler to the
 * editor it replays into. NONE takes no property and ignores every change.
 */
public abstract class ChangeListener extends AbstractNoOpHandler {

    /**
     * A shared instance. handles answers false for every name, and getProperties returns the
     * immutable empty map, so callers must not add to it.
     */
    public static final ChangeListener NONE = new ChangeListener() {
        public boolean handles(String name) {
            return false;
        }

        public void onCheckout(EditContext editContext, String path) {
        }

        public Map getProperties(EditContext editContext, String path) {
            return Collections.EMPTY_MAP;
        }

        public void onProperty(EditContext editContext, String path, String name, SVNPropertyValue value) {
        }
    };
}
