/*
 * Implements the register command, which finds a registration key file and hands it, with the
 * committers limit, to the repository's RegistrationInstaller. The parsed TranslateCommand
 * settings supply the repository path, key file and limit. collectKeyFiles lists candidate key
 * locations, and doExecute takes the first one that exists. A RegistrationReport gets onBegin
 * before installing and onEnd on success; any failure during installation goes through
 * handleFailure, which finishes the report, calls flushCache and rethrows.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.RegistrationInstaller;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class RegisterCommand extends ChainedCommand {

    /**
     * Environment variable naming a key file: the product name upper-cased plus "_KEY", so a
     * product named Foo reads FOO_KEY.
     */
    private static final String KEY_ENV_VAR = ProductInfo.getInstance().getName().toUpperCase() + "_KEY";

    public static final Option KEY_OPTION = Option.create("key", null, true, true);
    public static final Option COMMITTERS_LIMIT_OPTION = Option.create("committers-limit", null, true, false);

    static final Command REGISTER_COMMAND = new OptionBuilder()
            .setName("register")
            .addOption(KEY_OPTION)
            .addOption(COMMITTERS_LIMIT_OPTION)
            .build();

    public static ReflectiveProcessFactory factory() {
        return ReflectiveProcessFactory.of(REGISTER_COMMAND, TranslateCommand.class, RegisterCommand.class);
    }

    public RegisterCommand(CancellableCommandContext context, TranslateCommand translateCommand) {
        super(context, translateCommand);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        AbstractRepository repository = RepositoryLocator.locate(((TranslateCommand) getSettings()).getRepositoryPath()).createContext(getLog());
        RegistrationReport report = new RegistrationReport(getOutput());

        // This check runs before the report begins, so a non-repository path fails without
        // handleFailure or flushCache running.
        if (!repository.hasContent()) {
            throw CommandException.create("'%s' is not a repository.", repository.getRootDirectory());
        }

        report.onBegin();

        try {
            RegistrationInstaller installer = repository.newRevisionStore();
            installer.setProcess(((TranslateCommand) getSettings()).getCommandLine());

            List files = collectKeyFiles();
            File file = null;
            // Null entries and paths that are not regular files are passed over; the first
            // existing candidate wins.
            for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
                File each = (File) iterator.next();
                if (each != null && each.isFile()) {
                    file = each;
                    break;
                }
            }
            // No candidate exists: the message lists every path tried, and because this is inside
            // the try it still goes through handleFailure.
            if (file == null) {
                throw CommandException.create(getOutput().formatKeyNotFound(files));
            }
            installer.setKeyFile(file);
            installer.setLimit(((TranslateCommand) getSettings()).getCommittersLimit());
            installer.setInstallMode(report);
            installer.execute();
            report.onEnd();
        } catch (Throwable th) {
            handleFailure(th, report);
        }
    }

    // candidate key files, in order of preference
    private List collectKeyFiles() throws TranslatorException {
        List files = new ArrayList();

        // An explicitly given key file must exist, or the command fails at once instead of falling
        // back to later candidates.
        File key = ((TranslateCommand) getSettings()).getOutputFile();
        if (key != null) {
            if (!key.isFile()) {
                throw ConfigurationException.createFormatted("Registration key file '%s' does not exist", key);
            }
            files.add(key);
        }

        // The environment path is made absolute and must exist as well, so when either source is
        // given, the first of them is the file doExecute picks.
        String envValue = System.getenv(KEY_ENV_VAR);
        if (envValue != null) {
            key = new File(envValue).getAbsoluteFile();
            if (!key.isFile()) {
                throw ConfigurationException.createFormatted("Invalid system variable %s: registration key file '%s' does not exist.", KEY_ENV_VAR, key);
            }
            files.add(key);
        }

        Configuration config = RepositoryLocator.locate(((TranslateCommand) getSettings()).getRepositoryPath());
        // The link file and the custom and default key files are added without an existence check,
        // and doExecute skips those that are missing. For example, with no option, no variable and
        // no link file, an existing default key is used.
        files.add(config.getLinkFile());

        File configKey = getLog().getCustomKeyFile();
        if (configKey != null) {
            files.add(configKey);
        }

        File defaultKey = getLog().getDefaultKeyFile();
        files.add(defaultKey);

        return files;
    }

    /**
     * Errors from flushCache are only logged, so the caller receives the original Throwable,
     * wrapped as a TranslatorException.
     */
    private void handleFailure(Throwable th, RegistrationReport report) throws TranslatorException {
        report.onFinish();
        try {
            flushCache();
        } catch (Throwable ex) {
            ErrorLog.getInstance().logThrowable(ex, "An exception occurred while undoing of '%s' command.", ((TranslateCommand) getSettings()).getName());
        }
        throw TranslatorException.createFromCause(th);
    }
}
