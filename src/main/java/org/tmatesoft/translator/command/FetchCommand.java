/*
 * Runs the fetch command. It locates the mirror configuration at the repository path, reads its
 * repository config, and has a DaemonClient run either fetch or fetchAsync, depending on the async
 * option.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchCommand extends ChainedCommand {

    public static final Command FETCH = new OptionBuilder().
        setName("fetch").
        addOption(AsyncCommand.ASYNC).
        build();

    public static ProcessFactory factory() {
        return ReflectiveProcessFactory.of(FETCH, AsyncCommand.class, FetchCommand.class);
    }

    public FetchCommand(CancellableCommandContext environment, AsyncCommand settings) {
        super(environment, settings);
    }

    @Override
    public AsyncCommand getSettings() {
        return (AsyncCommand) super.getSettings();
    }

    @Override
    protected void doExecute() throws TranslatorException {
        Configuration entries = RepositoryLocator.locate(getSettings().getRepositoryPath());
        RepositoryConfig config = entries.createContext(getLog()).getRepositoryConfig();

        // The client gets the environment cast to CommandContext and a label that names this
        // command as the caller.
        DaemonClient client = new DaemonClient(config, entries, getLog(), (CommandContext) getEnvironment(), "fetch command");
        // With --async, fetchAsync is used. Otherwise fetch is called, and any TranslatorException
        // from either propagates out of doExecute unchanged.
        if (getSettings().isAsync()) {
            client.fetchAsync();
        } else {
            client.fetch();
        }
    }
}
