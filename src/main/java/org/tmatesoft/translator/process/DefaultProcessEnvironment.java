/*
 * Gives each instance its own platform environment and console reporter, while all instances share
 * a single JVM shutdown hook used for cancellation.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.command.StopSignalThread;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.Environment;

public class DefaultProcessEnvironment implements ProcessEnvironment {

    /**
     * Static, so every instance shares one hook; registering and unblocking it both lock on the
     * class.
     */
    private static StopSignalThread cancelHook;

    private final Environment context;
    private final ConsoleReporter registry;

    public DefaultProcessEnvironment() {
        this.context = Environment.createPlatform();
        this.registry = new ConsoleReporter();
    }

    public Environment getContext() {
        return context;
    }

    public ConsoleReporter getRegistry() {
        return registry;
    }

    public StopSignalThread getCancelHook() {
        return cancelHook;
    }

    public void registerCancelHook() {
        synchronized (DefaultProcessEnvironment.class) {
            // Removing the previous hook first keeps repeated registration from stacking several
            // shutdown hooks in the runtime.
            if (cancelHook != null) {
                Runtime.getRuntime().removeShutdownHook(cancelHook);
            }
            cancelHook = new StopSignalThread();
            Runtime.getRuntime().addShutdownHook(cancelHook);
            ErrorLog.getInstance().logInfo("Registered cancel hook.");
        }
    }

    public void unblockCancelHook() {
        synchronized (DefaultProcessEnvironment.class) {
            if (cancelHook != null) {
                // With no hook registered, this method only writes the log line.
                cancelHook.requestStop();
            }
            ErrorLog.getInstance().logInfo("Unblocked cancel hook.");
        }
    }
}
