/*
 * Defines the start command, which is built reflectively from DaemonStartArgs. It locates the
 * repository from the argument file and requests the sync worker for the repository's files.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public class StartCommand extends AbstractHookCommand {

    static final Command START_COMMAND = new OptionBuilder()
            .setName("start")
            .build();

    public static ProcessFactory getProcess() {
        return ReflectiveProcessFactory.of(START_COMMAND, DaemonStartArgs.class, StartCommand.class);
    }

    public StartCommand(DaemonContext context, DaemonStartArgs command) {
        super(context, command);
    }

    @Override
    protected Configuration createRepository() {
        // The cast matches the DaemonStartArgs type registered for this command in getProcess.
        return RepositoryLocator.locate(((DaemonStartArgs) getSettings()).getFile());
    }

    @Override
    public void execute() throws TranslatorException {
        ErrorLog.getInstance().logInfo("Running start command.");
        // Unlike post-receive, the returned worker is not closed here, so no post-receive is
        // counted.
        syncQueueFor(resolveRepository().getRepositoryFiles());
    }

}
