package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.RepositoryFiles;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Daemon-side handler for the fetch request; the async flag decides whether the client waits for
 * the sync.
 */
public class FetchCommand extends DaemonCommand {

    public static final CommandOption ASYNC_OPTION
            = CommandOption.create("async", null, false);

    /* Static part */
    static final Command FETCH_REQUEST
            = new CommandBuilder()
            .setName("fetch")
            .addOption(ASYNC_OPTION)
            .build();

    public static ProcessFactory createDescriptor() {
        return ReflectiveProcessFactory.of(FETCH_REQUEST, FetchOptions.class, FetchCommand.class);
    }

    public FetchCommand(RequestContext context, FetchOptions command) {
        super(context, command);
    }

    @Override
    protected Configuration resolveLocation() {
        // The repository is resolved from the directory sent by the client, not from the daemon's
        // own working directory.
        return RepositoryLocator.locate(((FetchOptions) getOptions()).getDirectory());
    }

    @Override
    public void runFetch() throws TranslatorException {
        ErrorLog.get().debug("Running fetch command.");
        RepositoryFiles files = getLocation().getFiles();
        // In async mode the sync is only queued and the client gets a reply at once; otherwise the
        // reply waits until the sync is done.
        if (((FetchOptions) getOptions()).isAsync()) {
            getSyncWorker(files).scheduleSync((RequestContext) getContext());
        } else {
            getSyncWorker(files).sync((RequestContext) getContext());
        }
    }

}
