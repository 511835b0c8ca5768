/*
 * Defines the test command, which is built reflectively from TestStep. It does nothing when
 * executed and registers no pid-file entry. It refuses to provide a repository, so resolving one
 * through this command throws TranslatorException.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonTestCommand extends AbstractHookCommand {

    private static final String TEST_NAME = "test";

    private static final Command TEST_PROCESS = new OptionBuilder()
            .setName(TEST_NAME)
            .build();

    public static ProcessFactory getProcess() {
        return ReflectiveProcessFactory.of(TEST_PROCESS, TestStep.class, DaemonTestCommand.class);
    }

    public DaemonTestCommand(DaemonContext context, TestStep command) {
        super(context, command);
    }

    @Override
    public void execute() {
        // nop
    }

    @Override
    public UpgradeChecker getPidFileEntry() {
        // no pidfile entry
        return null;
    }

    @Override
    protected Configuration createRepository() throws TranslatorException {
        // Throws rather than returning a value, with a message naming the daemon test as the
        // reason the repository is unavailable.
        throw TranslatorException.createFormatted("Repository is not available for daemon test");
    }



}
