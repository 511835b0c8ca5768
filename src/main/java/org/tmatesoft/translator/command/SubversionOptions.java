/*
 * Runs the import command on the mirror at the target path. doExecute builds the console reporters
 * and authentication settings. On a first run, with no backup file, it requires --svn-url and
 * configures the repository. On a resumed run it rejects any layout option that differs from its
 * unset value. Either way it then runs the repository's active task with the reporters attached.
 * handleFailure reports any error, runs queued undo tasks unless the error is internal, and
 * rethrows it as a TranslatorException.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang.ObjectUtils;

import org.tmatesoft.translator.tasks.TaskQueue;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.ProjectTask;
import org.tmatesoft.translator.sync.TranslatorBase;
import org.tmatesoft.translator.auth.AuthenticationSettings;
import org.tmatesoft.translator.install.SubgitLayout;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.InternalException;
import org.tmatesoft.translator.util.TranslatorException;

public class SubversionOptions extends ChainedCommand {

    protected static final Command IMPORT = new OptionBuilder().
        setName("import").
        addOption(ImportCommand.SVN_URL).
        addOption(AbstractCommandOptions.CLONE).
        addOption(ImportCommand.DEFAULT_DOMAIN).
        addOption(ImportCommand.MINIMAL_REVISION).
        addOption(ImportCommand.AUTHORS_FILE).
        addOption(ImportCommand.TRUNK).
        addOption(ImportCommand.BRANCHES).
        addOption(ImportCommand.TAGS).
        addOption(ImportCommand.SHELVES).
        addOption(SvnCredentialsOptions.USERNAME_OPTION).
        addOption(SvnCredentialsOptions.PASSWORD_OPTION).
        addOption(SvnCredentialsOptions.NON_INTERACTIVE_OPTION).
        addOption(SvnCredentialsOptions.TRUST_SERVER_CERT_OPTION).
        addOption(SvnCredentialsOptions.PRIVATE_KEY_OPTION).
        addOption(SvnCredentialsOptions.PRIVATE_KEY_PASSPHRASE_OPTION).
        setEnabled(true).
        build();

    /**
     * Pairs the IMPORT descriptor with SvnCredentialsOptions to parse the options and with this
     * class to run them.
     */
    public static ReflectiveProcessFactory factory() {
        return ReflectiveProcessFactory.of(IMPORT, SvnCredentialsOptions.class,
            SubversionOptions.class);
    }

    public SubversionOptions(CancellableCommandContext environment, SvnCredentialsOptions settings) {
        super(environment, settings);
    }

    @Override
    public SvnCredentialsOptions getSettings() {
        return (SvnCredentialsOptions) super.getSettings();
    }

    @Override
    protected void doExecute() throws TranslatorException {
        File targetDir = getSettings().getRepositoryPath();

        ProcessListener progress = new CommandReporter(getOutput(), getSettings());
        ConsoleConfigurationListener reporter = new ConsoleConfigurationListener(getOutput(), getSettings(), true);

        // Translation events go through ReporterAdapter, which does not forward onPause, onResume or
        // onCleanup. Those reach progress only through this command's direct calls.
        TranslationListener listener = new ReporterAdapter(progress);
        // Stage messages go to an UndoLog with the force-shutdown note on and wrap-up off, so a
        // blank line follows each final status.
        StageListener reporter1 = new UndoLog(getOutput(), true, false);

        // startStep is called here because ReporterAdapter does not forward it.
        progress.startStep();
        SvnAuthStorage initializer = new SvnAuthStorage(this);
        // Empty maps passed to AuthenticationSettings; this method does not read them afterwards.
        HashMap managers = new HashMap<>();
        HashMap defaults = new HashMap<>();

        AuthenticationSettings settings = new AuthenticationSettings(getSettings().getUsername(),
                getSettings().getPassword(), getSettings().getPrivateKeyFile(), getSettings().getPrivateKeyPassphrase(),
                getSettings().isNonInteractive(), getSettings().isTrustServerCert(), initializer, managers, defaults);

        try {
            AbstractRepository repository = SubgitLayout.forPath(targetDir).
                    createContext(getLog());

            repository.setAuthenticationSettings(settings);

            // No backup file is treated as a first run, so --svn-url is required and the
            // repository is configured before the import task runs.
            if (!repository.hasBackupFile()) {
                if (getSettings().getSvnUrl() == null) {
                    throw CommandException.createFormatted("Option --%s should be specified",
                            ImportCommand.SVN_URL.getLongName());
                }

                TranslatorBase mode = repository.getState();
                mode.configure(getSettings());
                mode.setOptions(getCache());
                mode.setMode(reporter);
                mode.setExtras((CommandContext) getEnvironment());
                mode.execute();
            } else {
                // On a resumed import each option must still hold its unset value; for example, a
                // minimal revision of 5 differs from the default -1 and is rejected.
                checkOptionConflict(getSettings().getSvnUrl(), null, ImportCommand.SVN_URL);
                checkOptionConflict(getSettings().getMinimalRevision(), -1L, ImportCommand.MINIMAL_REVISION);
                checkOptionConflict(getSettings().getDefaultDomain(), null, ImportCommand.DEFAULT_DOMAIN);
                checkOptionConflict(getSettings().getAuthorsFile(), null, ImportCommand.AUTHORS_FILE);
                checkOptionConflict(getSettings().getTrunk(), null, ImportCommand.TRUNK);
                checkOptionConflict(getSettings().getBranches(), null, ImportCommand.BRANCHES);
                checkOptionConflict(getSettings().getTags(), null, ImportCommand.TAGS);
                checkOptionConflict(getSettings().getShelves(), null, ImportCommand.SHELVES);
            }

            ProjectTask history = repository.getActiveConfig();

            history.setRepositoryFormat(listener);
            history.setLayout(reporter1);
            
            // The task is given an empty commit queue.
            history.setCommitMode(TaskQueue.EMPTY);
            history.setSettings((CommandContext) getEnvironment());
            history.applyPreset(getSettings());

            // run performs the import; any Throwable from it or from the setup above goes to
            // handleFailure.
            history.run();

            // On success only onCleanup is sent, and CommandReporter prints nothing for it.
            progress.onCleanup();
        } catch (Throwable e) {
            // handleFailure always throws, so doExecute never returns normally after an error.
            handleFailure(e, progress);
        }
    }

    /**
     * Passes when actual equals expected, and ObjectUtils.equals treats two nulls as equal.
     * Otherwise the error names whichever of the option's short and long names exist.
     */
    private static void checkOptionConflict(Object actual, Object expected, Option option) throws CommandException {
        if (ObjectUtils.equals(expected, actual)) {
            return;
        }

        if (option.getShortName() != null && option.getLongName() != null) {
            throw CommandException.createFormatted("Options --%s and -%s can't be specified for already started import",
                    option.getLongName(), option.getShortName());
        } else if (option.getShortName() != null && option.getLongName() == null) {
            throw CommandException.createFormatted("Option -%s can't be specified for already started import",
                    option.getShortName());
        } else if (option.getShortName() == null && option.getLongName() != null) {
            throw CommandException.createFormatted("Option --%s can't be specified for already started import",
                    option.getLongName());
        }

        // Reached only for an option with neither name, since each named case above throws.
        throw new IllegalStateException(String.format("Option %s has no name", option));
    }

    private void handleFailure(Throwable e, ProcessListener reporter) throws TranslatorException {
        // An InternalException is reported as paused and rethrown at once, so no undo tasks run
        // and the mirror stays as it is.
        if (e instanceof InternalException) {
            reporter.onPause();
            throw TranslatorException.createFromCause(e);
        } else {
            // Any other error is reported through onResume, which CommandReporter prints as the
            // failed report before rollback.
            reporter.onResume();
        }

        if (getCache().hasTasks()) {
            try {
                getCache().runAll();
                // onAbort is reported only after runAll finishes; if an undo task throws, onAbort
                // is skipped and the error is only logged.
                reporter.onAbort();
            } catch (Throwable e1) {
                ErrorLog.getInstance().logThrowable(e1, "An exception occurred while undoing of '%s' command.", getSettings().getName());
            }
        }
        // Reached for every error that is not internal, whether or not there were undo tasks, so
        // the caller gets the original cause.
        throw TranslatorException.createFromCause(e);
    }

}
