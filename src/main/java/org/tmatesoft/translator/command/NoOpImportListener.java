package org.tmatesoft.translator.command;

import java.io.File;
import java.util.List;

/**
 * Backs ConfigurationListener.NO_OP_LISTENER. Every callback does nothing, and onFile never
 * throws.
 */
final class NoOpImportListener implements ConfigurationListener {

    public void onFinish() {

    }

    public void reportSummary(boolean hasWarnings, String shortLines, String smallDetails, String largeDetails, String details) {

    }

    public void onStart() {
    }

    public void onPaths(List paths) {

    }


    public void onFile(File source) {

    }

    public void onFileDone(File source) {

    }

    public void onError() {

    }
}
