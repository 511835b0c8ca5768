/*
 * Handles the post-receive hook command. It locates the repository from the hook's input file and
 * closes the sync worker returned for its files. It then compares the installed product version
 * with the latest one found in the repository's target dir. If a newer version exists, it sends an
 * upgrade hint to the client through the daemon context. It registers no pid-file entry.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class PostReceiveCommand extends SyncCommand {

    private static final Command POST_RECEIVE_COMMAND = new OptionBuilder()
            .setName("post-receive")
            .build();

    public static ProcessFactory getProcess() {
        return ReflectiveProcessFactory.of(POST_RECEIVE_COMMAND, HookCommand.class, PostReceiveCommand.class);
    }

    public PostReceiveCommand(DaemonContext context, HookCommand command) {
        super(context, command);
    }

    @Override
    public void execute() throws TranslatorException {
        // notify the sync worker that post-receive has happened
        syncQueueFor(resolveRepository().getRepositoryFiles()).close();
        // check for new version
        checkForUpgrade();
    }

    @Override
    public UpgradeChecker getPidFileEntry() {
        // no pid entry for post-receive
        return null;
    }

    /**
     * Does nothing when the repository context has no target dir. Otherwise it looks up the latest
     * version with the false flag (UpgradeChecker passes true) and logs both values, even when
     * they are null.
     */
    private void checkForUpgrade() throws TranslatorException {
        ErrorLog.getInstance().logInfo("Checking for new version.");

        ProductInfo current = ProductInfo.getInstance();
        File upgradeHost = getRepositoryContext().getTargetDir();
        if (upgradeHost != null) {
            ProductInfo version = current != null ? current.findLatest(upgradeHost, false) : null;

            ErrorLog.getInstance().logFormatted("Current version: %s.", current);
            ErrorLog.getInstance().logFormatted("Available version: %s.", version);

            // Suggests an upgrade only when both versions are known and
            // current.isOlderThan(version) returns true.
            if (current != null && version != null && current.isOlderThan(version)) {
                ErrorLog.getInstance().logInfo("Will suggest to upgrade.");
                ((DaemonContext) getEnvironment()).sendMessage(buildUpgradeMessage(current, version));
            } else {
                ErrorLog.getInstance().logInfo("Will not suggest to upgrade.");
            }
        }
    }

    /**
     * Builds a notice framed by blank lines with the product name, the installed and new versions,
     * and a download hint that uses the latest version's host.
     */
    private String buildUpgradeMessage(ProductInfo current, ProductInfo version) {
        return String.format("\nThere is new version of %s is available.\nInstalled: %s\nNew      : %s\n\n" +
                "To download new version, please visit http://%s/ web-site.",
                current.getName(), current.getVersion(), version.getVersion(), version.getHost());
    }

}
