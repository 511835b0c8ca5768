/*
 * A ProgressListener whose four callbacks are all empty, so any progress sent to it is ignored.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.license.LicenseRequest;

final class NoopHandler implements ProgressListener {

    public void onBegin() {
    }

    public void onProgress(LicenseRequest repository, int step, int total) {
    }

    public void onEnd() {
    }

    public void onFinish() {
    }

}
