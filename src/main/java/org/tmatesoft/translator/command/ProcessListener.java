package org.tmatesoft.translator.command;

/**
 * Receives progress events from setup and sync runs; the events are those of TranslationListener.
 * NO_OP serves callers that need no reporting.
 */
public interface ProcessListener extends TranslationListener {

    /**
     * Shared do-nothing listener, usable wherever a listener is required but no output is wanted.
     */
    ProcessListener NO_OP = new NullSetupObserver();

}
