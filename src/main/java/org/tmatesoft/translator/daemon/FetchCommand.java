/*
 * Handles the "fetch" request inside the daemon. It locates the repository from the request's
 * daemon file and passes the sync to that repository's queue. Depending on the request flag, the
 * queue either only schedules the sync or runs it and waits for it to finish.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.RepositoryFiles;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchCommand extends AbstractHookCommand {

    /**
     * The "async" option; DaemonClient.fetchAsync adds it to the fetch request it sends.
     */
    public static final Option ASYNC_OPTION
            = Option.create("async", null, false);

    /* Static part */
    static final Command FETCH_REQUEST
            = new OptionBuilder()
            .setName("fetch")
            .addOption(ASYNC_OPTION)
            .build();

    /**
     * Links the "fetch" command description with FetchDaemonCommand and FetchCommand through
     * ReflectiveProcessFactory.
     */
    public static ProcessFactory createDescriptor() {
        return ReflectiveProcessFactory.of(FETCH_REQUEST, FetchDaemonCommand.class, FetchCommand.class);
    }

    public FetchCommand(DaemonContext context, FetchDaemonCommand command) {
        super(context, command);
    }

    @Override
    protected Configuration createRepository() {
        // The repository is found from the daemon file carried in the request settings, not from a
        // current directory.
        return RepositoryLocator.locate(((FetchDaemonCommand) getSettings()).getDaemonFile());
    }

    @Override
    public void execute() throws TranslatorException {
        ErrorLog.getInstance().logInfo("Running fetch command.");
        RepositoryFiles files = resolveRepository().getRepositoryFiles();
        // SyncThread's scheduleSync only queues a sync task and returns at once, while its sync
        // queues one and blocks until it completes.
        if (((FetchDaemonCommand) getSettings()).isFetchAllowed()) {
            syncQueueFor(files).scheduleSync((DaemonContext) getEnvironment());
        } else {
            syncQueueFor(files).sync((DaemonContext) getEnvironment());
        }
    }

}
