package org.tmatesoft.translator.command;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

public interface ConfigurationListener {

    /**
     * Shared instance whose callbacks do nothing, for callers that need no configuration
     * reporting.
     */
    ConfigurationListener NO_OP_LISTENER = new NoOpImportListener();

    void onStart();

    void reportSummary(boolean hasWarnings, String shortLines, String smallDetails, String largeDetails, String details);

    void onFinish();

    void onPaths(List paths);

    void onFile(File source) throws TranslatorException;

    void onFileDone(File source);

    void onError();
}
