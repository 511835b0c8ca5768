/*
 * ExecutionListener whose every callback, progress updates included, does nothing, for runs where
 * no conversion progress is reported.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.license.LicenseRequest;

final class NullConversionListener implements ExecutionListener {

    public void onBegin() {
    }

    public void onProgress(LicenseRequest mark, int current, int total, int percentage) {
    }

    public void onEnd() {
    }

    public void onFinish() {
    }
}
