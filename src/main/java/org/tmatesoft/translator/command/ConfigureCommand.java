package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.TranslatorBase;
import org.tmatesoft.translator.install.RepositoryConfigurator;
import org.tmatesoft.translator.install.SubgitLayout;
import org.tmatesoft.translator.sync.location.ContextFactory;
import org.tmatesoft.translator.sync.location.RepositoryLocation;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigureCommand extends ChainedCommand {

    public static final Command CONFIGURE = new OptionBuilder().
        setName("configure").
        addOption(ImportCommand.MINIMAL_REVISION).
        addOption(ImportCommand.SVN_URL).
        build();

    public static ProcessFactory factory() {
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
        // A null parsed URL alongside a raw --svn-url value means the value did not parse. It is
        // rejected here so that it does not silently fall through to configuring an existing
        // directory.
        if (getSettings().getSvnUrl() == null &&
            getSettings().getValue(ImportCommand.SVN_URL) != null) {
            throw ConfigurationException.createFormatted(
                "'%s' is not a valid Subversion repository URL.", getSettings().getValue(ImportCommand.SVN_URL));
        }

        // A URL selects a new mirror in the target directory; without one, the existing directory
        // is reconfigured.
        if (getSettings().getSvnUrl() != null) {
            configureNewRepository();
        } else {
            configureExisting();
        }
    }

    private void configureNewRepository() throws TranslatorException {
        ConsoleConfigurationListener reporter = new ConsoleConfigurationListener(getOutput(), getSettings(), true);
        reporter.printMirrorHeader();

        try {
            File repositoryDir = RepositoryConfigurator.prepareRepository(getSettings().getTargetDir());
            // The prepared directory is tracked in the cache so that the rollback in the catch
            // block can undo it.
            getCache().track(repositoryDir);

            AbstractRepository repository = SubgitLayout.forPath(repositoryDir)
                    .createContext(getLog());

            TranslatorBase translator = repository.getState();
            translator.configure(getSettings());
            translator.setOptions(getCache());
            translator.setExtras(getEnvironment());
            translator.execute();

            reporter.printSuccess(repositoryDir);
        } catch (Throwable e) {
            reporter.printFailure(getSettings().getTargetDir());
            try {
                if (getCache().hasChanges()) {
                    getCache().rollback();
                }
            } catch (Throwable e1) {
                ErrorLog.getInstance().logThrowable(e1, "An exception occurred while undoing of '%s' command.", getSettings().getName());
            }
            throw TranslatorException.createFromCause(e);
        }
    }

    private void configureExisting() throws TranslatorException {
        File repositoryDir = getSettings().getTargetDir();

        ConsoleConfigurationListener reporter = new ConsoleConfigurationListener(getOutput(), getSettings(), false);
        reporter.printMirrorHeader();

        try {
            AbstractRepository repository = ContextFactory.createContext(RepositoryLocation.of(repositoryDir),
                    getLog());

            TranslatorBase translator = repository.getState();
            translator.configure(getSettings());
            translator.setOptions(getCache());
            // Unlike configureNewRepository, the reporter is also handed to the translator as its
            // mode.
            translator.setMode(reporter);
            translator.setExtras(getEnvironment());
            translator.execute();

            reporter.printSuccess(repositoryDir);
        } catch (Throwable e) {
            reporter.printFailure(repositoryDir);
            try {
                if (getCache().hasChanges()) {
                    // Only this path announces the rollback before performing it.
                    reporter.printRollback();
                    getCache().rollback();
                }
            } catch (Throwable e1) {
                ErrorLog.getInstance().logThrowable(e1, "An exception occurred while undoing of '%s' command.", getSettings().getName());
            }
            throw TranslatorException.createFromCause(e);
        }
    }

}
