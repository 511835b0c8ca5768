/*
 * Runs the configure command, which either sets up a new mirror for a given Subversion URL or
 * reconfigures the one at the repository path. doExecute chooses between them from the parsed URL.
 * Both paths get a translator from the repository context, give it the settings, the undo cache
 * and the environment, and execute it. On any Throwable the listener reports failure, the queued
 * undo tasks in the cache run, and the original error is rethrown as a TranslatorException.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.TranslatorBase;
import org.tmatesoft.translator.install.RepositoryConfigurator;
import org.tmatesoft.translator.install.SubgitLayout;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigureCommand extends ChainedCommand {

    public static final Command CONFIGURE = new OptionBuilder().
        setName("configure").
        addOption(ImportCommand.MINIMAL_REVISION).
        addOption(ImportCommand.SVN_URL).
        build();

    public static ProcessFactory factory() {
        // Pairs this descriptor with ImportCommand to parse the options and with ConfigureCommand
        // to run them.
        return ReflectiveProcessFactory.of(CONFIGURE, ImportCommand.class, ConfigureCommand.class);
    }

    public ConfigureCommand(CancellableCommandContext environment, ImportCommand importCommand) {
        super(environment, importCommand);
    }

    @Override
    public ImportCommand getSettings() {
        return (ImportCommand) super.getSettings();
    }

    @Override
    protected void doExecute() throws TranslatorException {
        // A URL was typed but getSvnUrl parsed it to null, so the raw text goes into the error;
        // otherwise the run would fall through to configureExisting.
        if (getSettings().getSvnUrl() == null &&
            getSettings().getValue(ImportCommand.SVN_URL) != null) {
            throw ConfigurationException.createFormatted(
                "'%s' is not a valid Subversion repository URL.", getSettings().getValue(ImportCommand.SVN_URL));
        }

        if (getSettings().getSvnUrl() != null) {
            configureNewRepository();
        } else {
            configureExisting();
        }
    }

    private void configureNewRepository() throws TranslatorException {
        // Unlike in configureExisting, this listener is never passed to the translator through
        // setMode, so here it only reports start, success and failure.
        ConsoleConfigurationListener reporter = new ConsoleConfigurationListener(getOutput(), getSettings(), true);
        reporter.onSetupStart();

        try {
            // A missing directory is created through the cache, so that the rollback in the catch
            // block can remove it again; an existing one is left to the user.
            File repositoryDir = RepositoryConfigurator.prepareRepository(
                    getCache().createDirectory(getSettings().getRepositoryPath()));

            AbstractRepository repository = SubgitLayout.forPath(repositoryDir)
                    .createContext(getLog());

            TranslatorBase translator = repository.getState();
            translator.configure(getSettings());
            translator.setOptions(getCache());
            // A cast to CommandContext that fails throws ClassCastException inside the try, which
            // leads to the same rollback as any other error.
            translator.setExtras((CommandContext) getEnvironment());
            translator.execute();

            reporter.onSuccess(repositoryDir);
        } catch (Throwable e) {
            reporter.onFailure(getSettings().getRepositoryPath());
            try {
                // Undo tasks run only if something queued them, such as the directory created
                // through the cache above.
                if (getCache().hasTasks()) {
                    getCache().runAll();
                }
            } catch (Throwable e1) {
                // Undo errors are only logged, so the caller always gets the original failure.
                ErrorLog.getInstance().logThrowable(e1, "An exception occurred while undoing of '%s' command.", getSettings().getName());
            }
            throw TranslatorException.createFromCause(e);
        }
    }

    private void configureExisting() throws TranslatorException {
        File repositoryDir = getSettings().getRepositoryPath();

        ConsoleConfigurationListener reporter = new ConsoleConfigurationListener(getOutput(), getSettings(), false);
        reporter.onSetupStart();

        try {
            // The existing layout is found through RepositoryLocator, while the new-repository
            // path builds its layout from SubgitLayout.
            AbstractRepository repository = RepositoryLocator.locate(repositoryDir).createContext(
                    getLog());

            TranslatorBase translator = repository.getState();
            translator.configure(getSettings());
            translator.setOptions(getCache());
            translator.setMode(reporter);
            translator.setExtras((CommandContext) getEnvironment());
            translator.execute();

            reporter.onSuccess(repositoryDir);
        } catch (Throwable e) {
            reporter.onFailure(repositoryDir);
            try {
                if (getCache().hasTasks()) {
                    // Unlike the new-repository path, this announces onAbort before the undo tasks
                    // run, and only when there are tasks.
                    reporter.onAbort();
                    getCache().runAll();
                }
            } catch (Throwable e1) {
                ErrorLog.getInstance().logThrowable(e1, "An exception occurred while undoing of '%s' command.", getSettings().getName());
            }
            throw TranslatorException.createFromCause(e);
        }
    }

}
