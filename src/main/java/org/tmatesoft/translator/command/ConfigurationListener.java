/*
 * Declares the callbacks a configure run uses to report setup, owner mismatch, detection, loaded
 * mappings and the final outcome, with NO_OP_LISTENER as a shared instance that does nothing.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

public interface ConfigurationListener {

    ConfigurationListener NO_OP_LISTENER = new NoOpImportListener();

    void onSetupStart();

    void onOwnerMismatch(boolean promptUser, String username, String svnUrl, String ownerUsername, String userPath);

    void onDetectionStart();

    void onMappingsLoaded(List mappings);

    /**
     * This is the only callback declared to throw, so an implementation can fail a run at its last
     * step.
     */
    void onSuccess(File mirrorPath) throws TranslatorException;

    void onFailure(File mirrorPath);

    void onAbort();
}
