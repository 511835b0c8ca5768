package org.tmatesoft.translator.command;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reports the stages of shutting down the background translation process. EMPTY ignores all
 * events.
 */
public interface StageListener {

    /**
     * Shared default instance built from NoOpShutdownReporter.
     */
    public static final StageListener EMPTY = new NoOpShutdownReporter();

    public void announceShutdown();

    /**
     * Each report from here through reportExitRequested takes the id of the process it concerns.
     */
    public void reportNotRunning(int pid);

    public void reportShutdownRequest(int pid);

    /**
     * The timeout is given in milliseconds.
     */
    public void reportBusy(int pid, long timeoutMillis);

    /**
     * Also receives the failure as a TranslatorException.
     */
    public void reportShutdownError(int pid, TranslatorException e);

    public void reportTimeout(int pid);

    public void reportKilled(int pid);

    public void reportKillFailed(int pid);

    public void reportExitRequested(int pid);

    public void onFinish();
}
