package org.tmatesoft.translator.command;

import org.tmatesoft.translator.license.LicenseRequest;

/**
 * Progress callbacks carrying a step out of total and a revision. EMPTY ignores all events.
 */
public interface ExecutionListener {

    public static final ExecutionListener EMPTY = new NullConversionListener();

    public void onBegin();

    public void onProgress(LicenseRequest repository, int step, int total, int revision);

    public void onEnd();

    public void onFinish();
}
