/*
 * Implements the shutdown command. It resolves the repository at the configured path and asks it
 * to shut down, passing the force flag, a fixed 30-second timeout, an UndoLog that writes to the
 * command output, and the environment as a CommandContext.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public class ShutdownCommand extends ChainedCommand {

    /**
     * 30000 ms, that is 30 seconds, passed to shutdown as its timeout.
     */
    private static final long TIMEOUT_MILLIS = 30000L;

    public static final Command SHUTDOWN_COMMAND = new OptionBuilder()
            .setName("shutdown")
            .addOption(ServerSettings.FORCE)
            .build();

    public static ProcessFactory factory() {
        return ReflectiveProcessFactory.of(SHUTDOWN_COMMAND, ServerSettings.class, ShutdownCommand.class);
    }

    public ShutdownCommand(CancellableCommandContext context, ServerSettings startupCommand) {
        super(context, startupCommand);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        AbstractRepository repository = RepositoryLocator.locate(((ServerSettings) getSettings()).getRepositoryPath()).createContext(getLog());
        // The undo log gets the same force flag that is handed to shutdown below.
        UndoLog undoLog = new UndoLog(getOutput(), ((ServerSettings) getSettings()).isForce(), true);

        // The cast requires the environment to be a CommandContext, such as
        // CancellableCommandContext; any other type throws ClassCastException here.
        repository.shutdown(((ServerSettings) getSettings()).isForce(), TIMEOUT_MILLIS, undoLog, (CommandContext) getEnvironment());
    }
}
