/*
 * Adapts a DefaultProcessEnvironment into a command context. Environment, reporter and cancel-hook
 * calls are delegated to it, and named command options are built by the CommandFactory with this
 * object passed back as the context. Cancellation is polled rather than pushed: callers invoke
 * checkCancelled between steps, and it throws once the process's cancel hook thread has started
 * running.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.ProcessEnvironment;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.InternalException;

public class CancellableCommandContext implements CommandContext, ProcessEnvironment {

    private final DefaultProcessEnvironment process;
    private final CommandFactory resolver;

    public CancellableCommandContext(DefaultProcessEnvironment process, CommandFactory resolver) {
        this.process = process;
        this.resolver = resolver;
    }

    public Environment getContext() {
        return process.getContext();
    }

    public ConsoleReporter getRegistry() {
        return process.getRegistry();
    }

    public DefaultProcessEnvironment getProcessEnvironment() {
        return process;
    }

    public CommandOptions getCommandOptions(String name) {
        return resolver.createCommand(this, name);
    }

    /**
     * A null hook means none is registered yet, so nothing counts as cancelled.
     * StopSignalThread.isStarted becomes true as soon as its run method begins, and from then on
     * every call here throws.
     */
    public void checkCancelled() throws InternalException {
        StopSignalThread stopThread = getProcessEnvironment().getCancelHook();
        if (stopThread != null && stopThread.isStarted()) {
            throw new InternalException("Operation cancelled.");
        }
    }

    public void registerCancelHook() {
        process.registerCancelHook();
    }

    public void unblockCancelHook() {
        process.unblockCancelHook();
    }
}
