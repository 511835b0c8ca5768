/*
 * Prints the console output of the configuration step and, at the end, the follow-up instructions
 * for the user. The constructor resolves a Configuration for the repository path once, choosing
 * the lookup by the writable flag, and onSuccess later reads the repository config back through
 * that same object. The output reads correctly only in setup order: onSetupStart,
 * onDetectionStart, onMappingsLoaded, then onSuccess or onFailure, with onAbort announcing a
 * rollback. onDetectionStart prints without a line break, and onMappingsLoaded finishes that line
 * with " done.".
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.config.ConfigSnapshot;
import org.tmatesoft.translator.config.SettingKey;
import org.tmatesoft.translator.install.SubgitLayout;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.repository.RepositoryLocator;
import org.tmatesoft.translator.repository.RepositoryPaths;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class ConsoleConfigurationListener implements ConfigurationListener {

    private final ConsoleReporter output;
    private final ImportCommand repository;
    private final Configuration mirror;
    /**
     * Chooses both the configuration lookup in the constructor and which instruction set onSuccess
     * prints; onSetupStart prints the mirror header only when it is true.
     */
    private boolean writable;

    public ConsoleConfigurationListener(ConsoleReporter reporter, ImportCommand repository, boolean writable) {
        this.output = reporter;
        this.repository = repository;
        this.writable = writable;

        Configuration mirror;

        // fall back to a new configuration when the existing one cannot be loaded
        if (!this.writable) {
            // Read-only mode resolves through RepositoryLocator, retrying with the path taken as
            // an absolute file if the first lookup throws TranslatorException.
            try {
                mirror = RepositoryLocator.forPath(repository.getRepositoryPath());
            } catch (TranslatorException ex) {
                mirror = RepositoryLocator.forAbsoluteFile(repository.getRepositoryPath());
            }
        } else {
            // Writable mode resolves through SubgitLayout instead, retrying with the
            // canonical-file form of the same path.
            try {
                mirror = SubgitLayout.forPath(repository.getRepositoryPath());
            } catch (TranslatorException ex) {
                mirror = SubgitLayout.forCanonicalFile(repository.getRepositoryPath());
            }
        }

        this.mirror = mirror;
    }

    public ConsoleReporter getOutput() {
        return output;
    }

    public ImportCommand getRepository() {
        return repository;
    }

    public Configuration getMirror() {
        return mirror;
    }

    public void onSetupStart() {
        output.printVersion();
        output.printBlankLine();
        if (writable) {
            output.printLine("Configuring writable Git mirror of remote Subversion repository:");
            output.printIndentedLine("Subversion repository URL : %s", getRepository().getSvnUrl());
            output.printIndentedLine("Git repository location   : %s", getRepository().getRepositoryPath());
            output.printBlankLine();
        }
    }

    /**
     * The note is printed only when promptUser is true; otherwise the mismatch passes without
     * output.
     */
    public void onOwnerMismatch(boolean promptUser, String username, String svnUrl, String ownerUsername, String userPath) {
        if (promptUser) {
            output.printBlankLine();
            output.printLine("'%s' option value is set to true because current user (%s) doesn't match repository owner (%s).", SettingKey.GENERAL_SHARED, username, ownerUsername);
        }
    }

    public void onDetectionStart() {
        output.printBlankLine();
        output.printText("Detecting paths eligible for translation...");
    }

    /**
     * Each list element must be a RepositoryPaths, or the cast throws.
     */
    public void onMappingsLoaded(List mappings) {
        // Completes the line left open by onDetectionStart's printText, so the two read as one
        // "Detecting ... done." line.
        output.printLine(" done.");
        output.printLine("Subversion to Git mapping has been configured:");
        for (Iterator iterator = mappings.iterator(); iterator.hasNext(); ) {
            RepositoryPaths mapping = (RepositoryPaths) iterator.next();
            printMapping(mapping);
        }
        output.printBlankLine();
    }

    private void printMapping(RepositoryPaths mapping) {

        output.printPathStatus(mapping.getFile(), mapping.getSvnPath());

    }

    /**
     * Loads the repository config through the configuration chosen in the constructor and reloads
     * it before printing, so the directory and files shown come from the current config. A
     * TranslatorException from loading propagates before anything is printed. Non-writable mode
     * prints three steps (config file, authors mapping, install); writable mode prints four,
     * adding where Subversion credentials go.
     */
    public void onSuccess(File mirrorPath) throws TranslatorException {

        ConfigSnapshot config = getMirror().createContext(Environment.createPlatform()).loadRepositoryConfig();

        config.reloadConfig();

        output.printLine("CONFIGURATION SUCCESSFUL");
        output.printBlankLine();
        output.printLine("To complete %s installation do the following:", ProductInfo.getInstance().getName());
        output.printBlankLine();
        if (!writable) {
            output.printLine("1) adjust %s configuration file, if necessary:", ProductInfo.getInstance().getName());
            output.printIndentedLine(mirror.getConfigFile().toString());
            output.printLine("2) add custom authors mapping to the authors.txt file at:");
            output.printIndentedLine(config.getWorkingDir().toString());
            output.printLine("3) run %s 'install' command:", ProductInfo.getInstance().getName());
            output.printIndentedLine("%s install %s", ProductInfo.getInstance().getScriptName(), ConsoleReporter.quoteIfNeeded(mirrorPath.toString()));
        } else {
            // The passwd file shown is the one of the ref spec named "default" in the loaded
            // config.
            File passwdFile = config.createRefSpec("default").getPasswordsFile();
            output.printLine("1) Adjust Subversion to Git branches mapping if necessary:", ProductInfo.getInstance().getName());
            output.printIndentedLine(mirror.getConfigFile().toString());

            output.printLine("2) Define at least one Subversion credentials in default %s passwd file at:", ProductInfo.getInstance().getName());
            output.printIndentedLine(passwdFile.toString());
            output.printLine("   OR configure SSH or SSL credentials in the [auth] section of:");
            output.printIndentedLine(mirror.getConfigFile().toString());

            output.printLine("3) Optionally, add custom authors mapping to the authors.txt file at:");
            output.printIndentedLine(config.getWorkingDir().toString());
            output.printLine("4) Run %s 'install' command:", ProductInfo.getInstance().getName());
            output.printIndentedLine("%s install %s", ProductInfo.getInstance().getScriptName(), ConsoleReporter.quoteIfNeeded(mirrorPath.toString()));
        }
    }

    public void onFailure(File mirrorPath) {
        output.printBlankLine();
        output.printRedLine("CONFIGURATION FAILED");
        output.printBlankLine();
    }

    /**
     * Only announces that a restore follows; the restoring itself is done elsewhere.
     */
    public void onAbort() {
        output.printLine("Error have occurred (see details below), restoring original state.");
    }
}
