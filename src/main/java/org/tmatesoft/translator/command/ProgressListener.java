/*
 * Callback contract for the progress of a long run, with NONE as a shared default instance.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.license.LicenseRequest;

public interface ProgressListener {

    ProgressListener NONE = new NoopHandler();

    void onBegin();

    void onProgress(LicenseRequest mark, int current, int total);

    void onEnd();

    void onFinish();
}
