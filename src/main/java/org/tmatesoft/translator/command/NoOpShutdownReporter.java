/*
 * Implements StageListener with every callback empty, so shutdown progress events are discarded.
 * It has no fields, so one instance can be shared freely.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.util.TranslatorException;

final class NoOpShutdownReporter implements StageListener {

    public void reportTimeout(int pid) {
    }

    public void announceShutdown() {

    }

    public void reportShutdownRequest(int pid) {

    }

    public void onFinish() {

    }


    public void reportShutdownError(int pid, TranslatorException e) {

    }


    /**
     * The wait value is ignored, like every pid passed to these methods.
     */
    public void reportBusy(int pid, long l) {

    }

    public void reportKillFailed(int pid) {

    }

    public void reportKilled(int pid) {

    }

    public void reportNotRunning(int pid) {

    }

    public void reportExitRequested(int pid) {

    }

}
