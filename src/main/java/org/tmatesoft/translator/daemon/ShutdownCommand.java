/*
 * Daemon command named "shutdown" that takes no options. describe registers it with a reflective
 * factory along with its step class. execute asks the daemon in the DaemonContext environment to
 * shut down with the shutdown-command reason.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.util.FormattedException;

public class ShutdownCommand extends AbstractCommand {

    public static final String SHUTDOWN_COMMAND_NAME = "shutdown";

    public static final Command SHUTDOWN_COMMAND = new OptionBuilder()
                    .setName(SHUTDOWN_COMMAND_NAME)
                    .build();

    public static ProcessFactory describe() {
        return ReflectiveProcessFactory.of(SHUTDOWN_COMMAND, ShutdownStep.class, ShutdownCommand.class);
    }

    public ShutdownCommand(DaemonContext environment, ShutdownStep step) {
        super(environment, step);
    }

    @Override
    public void execute() throws FormattedException {
        // The cast relies on the constructor, which accepts only a DaemonContext. A false result
        // from requestShutdown becomes a FormattedException for the caller.
        if (!((DaemonContext) getEnvironment()).getDaemon()
                .requestShutdown(true, ShutdownReason.SHUTDOWN_COMMAND)) {
            throw new FormattedException("Failed to shutdown daemon process.");
        }
    }

}
