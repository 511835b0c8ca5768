/*
 * Runs the uninstall command on the mirror at the repository path, with an option to purge it. A
 * HooksRemovalReport is created and its finish method called before the repository is located.
 * Then executeCommand gets the purge flag, the report, an UndoLog for stage messages and the
 * environment. reportSyncEnd is called after that returns.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public class UninstallCommand extends ChainedCommand {

    public static final Command UNINSTALL = new OptionBuilder().
        setName("uninstall").
        addOption(PurgeCommand.PURGE).
        build();

    public static ReflectiveProcessFactory factory() {
        return ReflectiveProcessFactory.of(UNINSTALL, PurgeCommand.class, UninstallCommand.class);
    }

    public UninstallCommand(CancellableCommandContext environment, PurgeCommand settings) {
        super(environment, settings);
    }

    @Override
    public PurgeCommand getSettings() {
        return (PurgeCommand) super.getSettings();
    }

    @Override
    protected void doExecute() throws TranslatorException {
        HooksRemovalReport report = new HooksRemovalReport(getOutput(), getSettings());
        report.finish();
        AbstractRepository repository = RepositoryLocator.locate(getSettings().getRepositoryPath())
            .createContext(getLog());
        UndoLog listener = new UndoLog(getOutput(), true, false);
        repository.executeCommand(getSettings().isPurge(), report, listener, (CommandContext) getEnvironment());
        // Not reached if executeCommand throws, since there is no catch here.
        report.reportSyncEnd();
    }

    @Override
    public boolean isUndoable() {
        // After --purge the mirror's data is gone, so there is nothing left to report on.
        return !getSettings().isPurge();
    }

}
