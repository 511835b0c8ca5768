/*
 * Gives callers a ConfigurationListener that produces no output. It has no fields, so the single
 * shared instance can be reused across runs.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.List;

/**
 * Backs ConfigurationListener.NO_OP_LISTENER. Every callback does nothing, and onSuccess never
 * throws.
 */
final class NoOpImportListener implements ConfigurationListener {

    public void onDetectionStart() {

    }

    public void onOwnerMismatch(boolean promptUser, String username, String svnUrl, String ownerUsername, String userPath) {

    }

    public void onSetupStart() {
    }

    public void onMappingsLoaded(List mappings) {

    }


    /**
     * Declared without the throws clause of the interface, which Java allows for an override.
     */
    public void onSuccess(File mirrorPath) {

    }

    public void onFailure(File mirrorPath) {

    }

    public void onAbort() {

    }
}
