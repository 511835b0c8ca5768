/*
 * Base class for hook commands that locate their repository from the hook's input file.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.RepositoryLocator;

public abstract class SyncCommand extends AbstractHookCommand {

    protected SyncCommand(DaemonContext context, HookCommand command) {
        super(context, command);
    }

    @Override
    protected Configuration createRepository() {
        return RepositoryLocator.locate(((HookCommand) getSettings()).getInputFile());
    }

}
