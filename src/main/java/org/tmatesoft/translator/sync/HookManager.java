/*
 * Generates, installs and removes the hook scripts of an SVN or Git repository from templates kept
 * as classpath resources. Each install reads a template, preferring a platform-specific one, and
 * replaces every angle-bracket placeholder with values such as the class path, Java options,
 * umask, a marker hash and a checksum. The result goes through a temporary file, is marked
 * executable and may get a companion "fast-" file written by a HookInstaller. Before writing, an
 * existing user hook is copied to a "user-" backup; uninstalling restores that backup when
 * present. Generated hooks are recognized by the SHA-1 marker that isFastHook looks for, and the
 * message variants write a text file that a print-message template reports with a chosen exit
 * code.
 */
package org.tmatesoft.translator.sync;

import app.soldevel.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.command.PathList;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.logging.ErrorLog;
import app.soldevel.IoUtils;
import app.errors.RepoException;

public class HookManager {

    /**
     * Template root; resolveHookResource first looks in a subfolder named after the platform and
     * falls back to this folder.
     */
    public static final String HOOKS_RESOURCE_DIR = "/org/tmatesoft/translator/repository/hooks";
    /**
     * Used only by writeBenchmarkScripts, which takes the wrapper templates for the benchmark
     * scripts from here.
     */
    private static final String TEST_RESOURCE_DIR = "/org/tmatesoft/translator/repository/test";

    public static final String SVN_PRE_COMMIT_HOOK_NAME = "svn-pre-commit.hook";
    public static final String SVN_POST_COMMIT_HOOK_NAME = "svn-post-commit.hook";
    /**
     * Every regular install, whether SVN pre/post-commit, per-entry SVN hooks or Git
     * pre/post-receive, passes this name as the message file that fills the message file
     * placeholder.
     */
    public static final String POST_COMMIT_MESSAGE_FILE = "POST_COMMIT_MESSAGE";
    private static final String POST_COMMIT_HOOK_TYPE = "post-commit";

    public static final String GIT_PRE_RECEIVE_HOOK_NAME = "git-pre-receive.hook";
    public static final String GIT_POST_RECEIVE_HOOK_NAME = "git-post-receive.hook";

    /**
     * Templates that only print a message file and exit; the print*Message methods write them in
     * place of the normal hook.
     */
    private static final String SVN_PRINT_MESSAGE_HOOK_NAME = "svn-print-message.hook";
    private static final String GIT_PRINT_MESSAGE_HOOK_NAME = "git-print-message.hook";
    public static final String PRE_COMMIT_MESSAGE_FILE = "PRE_COMMIT_MESSAGE";
    public static final String PRE_RECEIVE_MESSAGE_FILE = "PRE_RECEIVE_MESSAGE";
    public static final String START_COMMIT_MESSAGE_FILE = "START_COMMIT_MESSAGE";
    public static final String UPDATE_MESSAGE_FILE = "UPDATE_MESSAGE";

    // Marker embedded in generated hooks so that they can be recognized later.
    private static final String TOKEN_HASH = sha1Hex("PROPERTY OF EXAMPLE VENDOR");

    /**
     * Inserted through the checksum label placeholder, and only when the installer supports the
     * hook type, so hooks without a companion file carry no label.
     */
    private static final String CHECKSUM_PREFIX = "FAST HOOK CHECKSUM: ";

    /**
     * Each placeholder is matched by the pattern in generateHook and expanded in
     * expandPlaceholder; a token of the same shape that is not listed here is copied back
     * unchanged.
     */
    private static final String CLASS_PATH_PLACEHOLDER = "<class.path>";
    private static final String MAIN_CLASS_PLACEHOLDER = "<main.class>";
    private static final String JAVA_HOME_PLACEHOLDER = "<java.home>";
    private static final String JAVA_OPTIONS_PLACEHOLDER = "<java.options>";
    private static final String JAVA_EXE_PLACEHOLDER = "<java.exe>";
    private static final String COMMAND_PLACEHOLDER = "<command>";
    private static final String ENV_PATH_PLACEHOLDER = "<env.path>";
    private static final String TOKEN_PLACEHOLDER = "<token>";
    private static final String VERSION_PLACEHOLDER = "<version>";
    private static final String PROGRAM_PLACEHOLDER = "<program>";
    private static final String UMASK_PLACEHOLDER = "<umask>";
    private static final String USER_HOOKS_PREFIX_PLACEHOLDER = "<user.hooks.prefix>";
    private static final String MESSAGE_FILE_NAME_PLACEHOLDER = "<message.file.name>";
    private static final String EXIT_CODE_PLACEHOLDER = "<exit.code>";
    private static final String C_HOOKS_PREFIX_PLACEHOLDER = "<c.hooks.prefix>";
    private static final String C_HOOKS_EXTENSION_PLACEHOLDER = "<c.hooks.extension>";
    private static final String C_HOOKS_MD5SUM_LABEL_PLACEHOLDER = "<c.hooks.md5sum.label>";
    private static final String C_HOOKS_MD5SUM_PLACEHOLDER = "<c.hooks.md5sum>";
    private static final String DEBUG_COMMENT_PLACEHOLDER = "<debug.comment>";

    /**
     * Prefix of companion hook files: for hook "pre-commit" getCHookFile builds "fast-pre-commit"
     * plus the platform suffix, and the hooks prefix placeholder expands to this same value.
     */
    private static final String FAST_PREFIX = "fast";

    /**
     * Directory handed to the SVN and Git layouts to find the hooks directory and the individual
     * hook files.
     */
    private final File repositoryDir;
    private final OperatingSystem platform;
    /**
     * Used to load settings in getSettings and, together with the hooks directory, to make class
     * path entries relative in buildClassPath.
     */
    private final File baseDir;
    /**
     * Chooses between Git and SVN conventions: ".sample" or ".tmpl" template suffixes, and whether
     * removeHook deletes the active file or renames it back.
     */
    private final HookType hookKind;
    private final RepositoryConfig config;

    /**
     * Filled on the first call to getSettings and reused after that; never cleared.
     */
    private Configuration cachedSettings;

    /**
     * On Windows, Git hooks are generated as for Cygwin, so paths turn "C:" into "/C", separators
     * are '/' and ':', and the Java command is "java.exe".
     */
    public static HookManager createForGit(File baseDir, File repositoryDir, OperatingSystem platform, RepositoryConfig config) {
        if (platform == OperatingSystem.WINDOWS) {
            platform = OperatingSystem.CYGWIN;
        }
        return new HookManager(baseDir, repositoryDir, platform, HookType.GIT_HOOK, config);
    }

    /**
     * SVN hooks live in the repository itself, so the same directory serves as both base and
     * repository directory.
     */
    public static HookManager createForSvn(File repositoryDir, OperatingSystem platform, RepositoryConfig config) {
        return new HookManager(repositoryDir, repositoryDir, platform, HookType.SVN_HOOK, config);
    }

    private HookManager(File baseDir, File repositoryDir, OperatingSystem platform, HookType hookKind, RepositoryConfig config) {
        this.baseDir = baseDir;
        this.repositoryDir = repositoryDir;
        this.platform = platform;
        this.hookKind = hookKind;
        this.config = config;
    }

    /**
     * A new layout is resolved on every call, so a repository moved between calls is seen;
     * resolution may throw TranslatorException.
     */
    private org.tmatesoft.translator.repository.RepositoryLocator getLayout() throws TranslatorException {
        return org.tmatesoft.translator.repository.RepositoryLocator.forPath(repositoryDir);
    }

    private FileSource getGitLayout() {
        return FileSource.of(repositoryDir);
    }

    private Configuration getSettings() {
        if (cachedSettings == null) {
            cachedSettings = RepositoryLocator.locate(baseDir);
        }
        return cachedSettings;
    }

    private OperatingSystem getPlatform() {
        return platform;
    }

    /**
     * One installer is created and shared by both hooks, so each may get a companion file. Both
     * hooks get their own name as the command argument and the same umask, class path and message
     * file name.
     */
    public void installSvnHooks(PathList tempDirs, List classPath, boolean loadAvgFromEnv, boolean debugMode) throws TranslatorException {
        HookInstaller installer = HookInstaller.install(platform, baseDir, getSettings(), getConfig());
        org.tmatesoft.translator.repository.RepositoryLocator layout = getLayout();
        installHook(installer,
                resolveHookResource(HOOKS_RESOURCE_DIR, SVN_PRE_COMMIT_HOOK_NAME), layout.getPreCommitHook(getPlatform()), "pre-commit",
                tempDirs, classPath,
                getUmask(loadAvgFromEnv), POST_COMMIT_MESSAGE_FILE, 0, debugMode);
        installHook(installer,
                resolveHookResource(HOOKS_RESOURCE_DIR, SVN_POST_COMMIT_HOOK_NAME), layout.getPostCommitHook(getPlatform()), "post-commit",
                tempDirs, classPath,
                getUmask(loadAvgFromEnv), POST_COMMIT_MESSAGE_FILE, 0, debugMode);
    }

    private RepositoryConfig getConfig() {
        return config;
    }

    /**
     * The message file is written first and the pre-commit hook is then regenerated to print it,
     * exiting with 0 on success and 1 otherwise. The hook receives only the bare file name, which
     * it resolves in the hooks directory.
     */
    public void setPreCommitMessage(String message, boolean success, boolean werror) throws TranslatorException {
        writeMessageFile(getPreCommitMessageFile(), message, success, werror, false);
        printPreCommitMessage(PRE_COMMIT_MESSAGE_FILE, success ? 0 : 1);
    }

    private File getPreCommitMessageFile() throws TranslatorException {
        return new File(getLayout().getHooksDir(), PRE_COMMIT_MESSAGE_FILE);
    }

    /**
     * No installer is passed, so no companion file is written and the checksum placeholders expand
     * to nothing. generateHook still deletes any existing companion file; the class path and umask
     * are empty.
     */
    public void printPreCommitMessage(String messageFile, int exitCode) throws TranslatorException {
        org.tmatesoft.translator.repository.RepositoryLocator layout = getLayout();
        installHook(null, resolveHookResource(HOOKS_RESOURCE_DIR, SVN_PRINT_MESSAGE_HOOK_NAME), layout.getPreCommitHook(getPlatform()), "pre-commit",
                PathList.ofPathString(""), java.util.Collections.<String>emptyList(),
                "", messageFile, exitCode, false);
    }

    /**
     * Same order as setPreCommitMessage, but aimed at the start-commit hook and its own message
     * file.
     */
    public void setStartCommitMessage(String message, boolean success, boolean werror) throws TranslatorException {
        writeMessageFile(getStartCommitMessageFile(), message, success, werror, false);
        printStartCommitMessage(START_COMMIT_MESSAGE_FILE, success ? 0 : 1);
    }

    private File getStartCommitMessageFile() throws TranslatorException {
        return new File(getLayout().getHooksDir(), START_COMMIT_MESSAGE_FILE);
    }

    /**
     * The command argument is empty, so the command placeholder expands to nothing in the
     * start-commit hook.
     */
    public void printStartCommitMessage(String messageFile, int exitCode) throws TranslatorException {
        org.tmatesoft.translator.repository.RepositoryLocator layout = getLayout();
        installHook(null, resolveHookResource(HOOKS_RESOURCE_DIR, SVN_PRINT_MESSAGE_HOOK_NAME), layout.getStartCommitHook(getPlatform()), "",
                PathList.ofPathString(""), java.util.Collections.<String>emptyList(),
                "", messageFile, exitCode, false);
    }

    /**
     * Each argument has the form "type rest", for example "post-commit msg.txt", which installs
     * the post-commit template with "msg.txt" as the command argument. Arguments without an inner
     * space are skipped. An unknown type throws after earlier entries are already installed, and
     * then no benchmark scripts are written. No installer is used, so no companion files are
     * written.
     */
    public void installSvnHooksForEntries(PathList tempDirs, List classPath, List args, boolean loadAvgFromEnv, boolean debugMode) throws TranslatorException {
        org.tmatesoft.translator.repository.RepositoryLocator layout = getLayout();
        List programs = new ArrayList();
        for (Object paramObject : args) {
            String arg = ((String) paramObject).trim();
            if (arg.indexOf(" ") <= 0) {
                continue;
            }
            String hookType = arg.substring(0, arg.indexOf(" "));
            String messageFile = arg.substring(arg.indexOf(" ") + 1);
            File hook = layout.getHookFile(hookType, getPlatform());
            // The hook is recorded before its type is checked; writeBenchmarkScripts later calls
            // every recorded hook by file name.
            programs.add(hook);
            String resName;
            if ("pre-commit".equalsIgnoreCase(hookType)) {
                resName = resolveHookResource(HOOKS_RESOURCE_DIR, SVN_PRE_COMMIT_HOOK_NAME);
            } else if ("post-commit".equalsIgnoreCase(hookType)) {
                resName = resolveHookResource(HOOKS_RESOURCE_DIR, SVN_POST_COMMIT_HOOK_NAME);
            } else {
                throw TranslatorException.createFormatted("Unknown hook type '%s'", hookType);
            }
            installHook(null, resName, hook, messageFile, tempDirs, classPath, getUmask(loadAvgFromEnv), POST_COMMIT_MESSAGE_FILE, 0, debugMode);
        }
        writeBenchmarkScripts(programs);
    }

    /**
     * Writes a "benchmark" script that runs each given hook through a "benchmark-command" wrapper
     * copied from the test resources; an empty list writes nothing. On Windows each line reads
     * "call benchmark-command %1 pre-commit.bat"; elsewhere "time -v ./benchmark-command $1
     * ./post-commit" followed by "echo". Line breaks use the separator of the running JVM.
     */
    private void writeBenchmarkScripts(List programs) throws TranslatorException {
        if (programs.isEmpty()) {
            return;
        }
        StringBuffer wrapperContent = new StringBuffer();
        StringBuffer scriptContent = new StringBuffer();
        String ln = System.getProperty("line.separator");
        File wrapper = getLayout().getHookFile("benchmark-command", getPlatform());
        if (getPlatform() == OperatingSystem.WINDOWS) {
            readResourceInto(TEST_RESOURCE_DIR+"/measure-command.cmd", wrapperContent);
            scriptContent.append("@echo off");
            scriptContent.append(ln);
            for (Object paramObject : programs) {
                File program = (File) paramObject;
                scriptContent.append("call benchmark-command %1 ");
                scriptContent.append(program.getName());
                scriptContent.append(ln);
            }
        } else {
            readResourceInto(TEST_RESOURCE_DIR+"/measure-command.sh", wrapperContent);
            scriptContent.append("#!/bin/sh");
            scriptContent.append(ln);
            for (Object paramObject : programs) {
                File program = (File) paramObject;
                scriptContent.append("time -v ./");
                scriptContent.append(wrapper.getName());
                scriptContent.append(" $1 ./");
                scriptContent.append(program.getName());
                scriptContent.append(ln);
                scriptContent.append("echo");
                scriptContent.append(ln);
            }
        }
        File scriptFile = getLayout().getHookFile("benchmark", getPlatform());
        try {
            // Both files are written before either is made executable; a write failure leaves the
            // executable bits untouched.
            SVNFileUtil.writeToFile(scriptFile, scriptContent.toString(), null);
            SVNFileUtil.writeToFile(wrapper, wrapperContent.toString(), null);
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        }
        SVNFileUtil.setExecutable(scriptFile, true);
        SVNFileUtil.setExecutable(wrapper, true);
    }

    /**
     * The order matters: removeHook first handles the active sample file, then the companion files
     * go, and restoreUserHook last puts a backed-up user hook back or deletes the generated hook.
     */
    public void uninstallSvnHooks() throws TranslatorException {
        HookInstaller installer = new HookInstaller(getPlatform());
        org.tmatesoft.translator.repository.RepositoryLocator layout = getLayout();
        File prehook = layout.getPreCommitHook(getPlatform());
        File posthook = layout.getPostCommitHook(getPlatform());
        removeHook(prehook);
        removeHook(posthook);
        deleteCHook(installer, prehook);
        deleteCHook(installer, posthook);
        restoreUserHook(prehook);
        restoreUserHook(posthook);
    }

    /**
     * Same sequence as uninstallSvnHooks, applied to the Git pre-receive and post-receive hooks.
     */
    public void uninstallGitHooks() throws TranslatorException {
        HookInstaller installer = new HookInstaller(getPlatform());
        File prehook = getGitLayout().getPreReceiveHook();
        File posthook = getGitLayout().getPostReceiveHook();
        removeHook(prehook);
        removeHook(posthook);
        deleteCHook(installer, prehook);
        deleteCHook(installer, posthook);
        restoreUserHook(prehook);
        restoreUserHook(posthook);
    }

    /**
     * Besides the hook and its user backup, this removes the companion file and the pre-receive
     * message file; a failed companion delete is only logged, while a failed message file delete
     * is thrown.
     */
    public void removePreReceiveHook() throws TranslatorException {
        File hook = getGitLayout().getPreReceiveHook();
        removeHook(hook);
        deleteIfExists(getCHookFile(hook), hook);
        restoreUserHook(hook);
        try {
            IoUtils.deleteFile(getPreReceiveMessageFile());
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Unlike removePreReceiveHook, this leaves any companion file in place and deletes only the
     * hook, its restore path and the update message file.
     */
    public void removeUpdateHook() throws TranslatorException {
        File hook = getGitLayout().getUpdateHook();
        removeHook(hook);
        restoreUserHook(hook);
        try {
            IoUtils.deleteFile(getUpdateMessageFile());
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * A null installer skips the work; a failed delete is logged with the file path and never
     * thrown.
     */
    private void deleteCHook(HookInstaller installer, File hook) {
        if (installer == null) {
            return;
        }
        File cHook = getCHookFile(hook);
        try {
            SVNFileUtil.deleteFile(cHook);
        } catch (SVNException e) {
            ErrorLog.getInstance().logFormatted("Unable to delete C hook '%s'", cHook.getAbsolutePath());
        }
    }

    /**
     * Works on the "active" file, for example hooks/user-pre-receive.sample for Git or
     * hooks/user-pre-commit.tmpl for SVN. Git deletes it, while SVN renames it back to the plain
     * template name such as pre-commit.tmpl. A missing file changes nothing.
     */
    private void removeHook(File hook) throws TranslatorException {
        File activeHook = getActiveHookFile(hook);
        if (!activeHook.isFile()) {
            return;
        }
        if (hookKind == HookType.GIT_HOOK) {
            try {
                SVNFileUtil.deleteFile(activeHook);
            } catch (SVNException e) {
                throw TranslatorException.createFromCause(e);
            }
        } else {
            File sampleHook = getSampleHookFile(hook);
            try {
                SVNFileUtil.rename(activeHook, sampleHook);
            } catch (SVNException e) {
                throw TranslatorException.createFromCause(e);
            }
        }
    }

    /**
     * Puts the user prefix before the name in the same directory, for example hooks/post-commit
     * becomes hooks/user-post-commit. This name serves as the backup of a user hook and, with a
     * template suffix added, as the active sample file.
     */
    public static File getHashedFile(File baseFile) {
        String format = String.format("%s-%s", getUserHooksPrefix(), baseFile.getName());
        return new File(baseFile.getParentFile(), format);
    }

    /**
     * Does nothing unless the hook carries the marker. The first candidate whose backup exists
     * without the marker wins: the generated hook is deleted and the backup is renamed to that
     * candidate's name. A failed delete is thrown, while a failed rename is only logged. With no
     * such backup the generated hook is simply deleted.
     */
    private void restoreUserHook(File hook) throws TranslatorException {
        if (!isFastHook(hook)) {
            return;
        }
        File[] files = getHookCandidates(hook);
        for (Object paramObject : files) {
            File backup = getHashedFile((File) paramObject);
            if (backup.isFile() && !isFastHook(backup)) {
                try {
                    SVNFileUtil.deleteFile(hook);
                } catch (SVNException e) {
                    ErrorLog.getInstance().logException(e);
                    throw TranslatorException.createFromCause(e);
                }
                try {
                    SVNFileUtil.rename(backup, (File) paramObject);
                } catch (SVNException e) {
                    ErrorLog.getInstance().logException(e);
                }
                return;
            }
        }
        try {
            SVNFileUtil.deleteFile(hook);
        } catch (SVNException e) {
            ErrorLog.getInstance().logException(e);
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Same as installHook but resolves relative class path entries against the Git hooks directory
     * instead of the SVN one.
     */
    private void installGitHook(HookInstaller installer, String resName,
            File hook, String argument, PathList tempDirs,
            List classPath, String umask, String messageFile,
            int exitCode, boolean debugMode) throws TranslatorException {
        generateHook(installer, hook, resName,
                argument, getGitLayout().getHooksDir(), tempDirs, classPath,
                umask, messageFile, exitCode, debugMode);
    }

    /**
     * The installer is shared by both hooks, and each hook gets its own name ("pre-receive" or
     * "post-receive") as the command argument.
     */
    public void installGitHooks(PathList pathsList, List classPath, boolean loadAvgFromEnv, boolean debugMode) throws TranslatorException {
        HookInstaller installer = HookInstaller.install(platform, baseDir, getSettings(), getConfig());
        String preReceiveTemplate = resolveHookResource(HOOKS_RESOURCE_DIR, GIT_PRE_RECEIVE_HOOK_NAME);
        String postReceiveTemplate = resolveHookResource(HOOKS_RESOURCE_DIR, GIT_POST_RECEIVE_HOOK_NAME);

        installGitHook(installer, preReceiveTemplate, getGitLayout().getPreReceiveHook(), "pre-receive", pathsList, classPath,
                getUmask(loadAvgFromEnv), POST_COMMIT_MESSAGE_FILE, 0, debugMode);
        installGitHook(installer, postReceiveTemplate, getGitLayout().getPostReceiveHook(), "post-receive", pathsList, classPath,
                getUmask(loadAvgFromEnv), POST_COMMIT_MESSAGE_FILE, 0, debugMode);
    }

    /**
     * Writes the message file, then regenerates the pre-receive hook to print it with exit code 0
     * on success and 1 otherwise, with debug output off.
     */
    public void setPreReceiveMessage(String message, boolean success, boolean werror) throws TranslatorException {
        writeMessageFile(getPreReceiveMessageFile(), message, success, werror, true);
        printPreReceiveMessage(PRE_RECEIVE_MESSAGE_FILE, success ? 0 : 1, false);
    }

    private File getPreReceiveMessageFile() {
        return new File(getGitLayout().getHooksDir(), PRE_RECEIVE_MESSAGE_FILE);
    }

    /**
     * String.getBytes() without a charset encodes with the platform default charset, so a message
     * with non-ASCII text may be stored differently on different machines.
     */
    private void writeMessageFile(File messageFile, String message, boolean success, boolean werror, boolean isGit) throws TranslatorException {
        try {
            IoUtils.writeBytes(messageFile, message.getBytes());
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * debugMode is passed through and decides whether the debug comment placeholder expands to a
     * comment prefix or to nothing.
     */
    public void printPreReceiveMessage(String messageFile, int exitCode, boolean debugMode) throws TranslatorException {
        installGitHook(null, resolveHookResource(HOOKS_RESOURCE_DIR, GIT_PRINT_MESSAGE_HOOK_NAME), getGitLayout().getPreReceiveHook(),
                "pre-receive", PathList.ofPathString(""), java.util.Collections.<String>emptyList(),
                "", messageFile, exitCode, debugMode);
    }

    public void setUpdateMessage(String message, boolean success, boolean werror) throws TranslatorException {
        writeMessageFile(getUpdateMessageFile(), message, success, werror, true);
        printUpdateMessage(UPDATE_MESSAGE_FILE, success ? 0 : 1, false);
    }

    private File getUpdateMessageFile() {
        return new File(getGitLayout().getHooksDir(), UPDATE_MESSAGE_FILE);
    }

    /**
     * Regenerates the Git update hook with an empty command argument; as in the other print
     * methods, no installer is passed, so no companion file is written.
     */
    public void printUpdateMessage(String messageFile, int exitCode, boolean debugMode) throws TranslatorException {
        installGitHook(null, resolveHookResource(HOOKS_RESOURCE_DIR, GIT_PRINT_MESSAGE_HOOK_NAME), getGitLayout().getUpdateHook(),
                "", PathList.ofPathString(""), java.util.Collections.<String>emptyList(),
                "", messageFile, exitCode, debugMode);
    }

    /**
     * True only when both hook files exist and carry the marker; an unreadable or missing file
     * counts as not installed.
     */
    public boolean areGitHooksInstalled() {
        return isFastHook(getGitLayout().getPreReceiveHook())
                && isFastHook(getGitLayout().getPostReceiveHook());
    }

    /**
     * SVN counterpart of areGitHooksInstalled; resolving the layout may throw before any file is
     * read.
     */
    public boolean areSvnHooksInstalled() throws TranslatorException {
        return isFastHook(getLayout().getPreCommitHook(getPlatform()))
                && isFastHook(getLayout().getPostCommitHook(getPlatform()));
    }

    /**
     * Relative class path entries are resolved against the SVN hooks directory, where the
     * generated hook later computes its own SCRIPT_DIR.
     */
    private void installHook(HookInstaller installer,
                             String resName, File hook, String argument, PathList classDir, List classPath,
                             String umask, String messageFile, int exitCode, boolean debugMode) throws TranslatorException {
        generateHook(installer, hook, resName, argument,
                getLayout().getHooksDir(), classDir, classPath, umask, messageFile, exitCode, debugMode);
    }

    // Prefers a platform-specific template and falls back to the generic one.
    private String resolveHookResource(String dir, String name) {
        String platformId = getPlatform().getPlatformName();
        String specific = String.format("%s/%s/%s", dir, platformId, name);
        return getClass().getResource(specific) == null ? String.format("%s/%s", dir, name) : specific;
    }

    /**
     * Expands the template in memory, then changes the disk in a fixed order: delete the companion
     * file, activate the sample, back up and remove user hooks, write and chmod the hook, and
     * write the new companion file last. writeC is computed before these steps, and a failure in
     * any step stops the later ones.
     */
    private void generateHook(HookInstaller installer, File hook, String resName,
                              String argument, File settingsDirectory, PathList classDir, List classPath,
                              String umask, String messageFileName, int exitCode, boolean debugMode) throws TranslatorException {
        StringBuffer output = new StringBuffer();
        StringBuffer input = new StringBuffer();

        readResourceInto(resName, input);

        // Matches letters, digits and dots inside angle brackets, so "<java.home>" is a
        // placeholder while "<user-hook>" or "<a_b>" is left as literal text.
        Pattern PATTERN = Pattern.compile("<[\\.a-zA-Z0-9]+>");

        Matcher matcher = PATTERN.matcher(input);
        String cp = buildClassPath(classDir, settingsDirectory);

        final String hookType = getHookType(hook);

        // Each match is expanded into a fresh buffer so that appendReplacement copies the text
        // between placeholders and then the expansion.
        while (matcher.find()) {
            final String group = matcher.group();

            StringBuffer buffer = new StringBuffer();
            expandPlaceholder(group, buffer, argument, cp, classPath, umask,
                    messageFileName, exitCode, installer, hookType, debugMode);
            // Expanded values can hold '$' or '\', for example "$SCRIPT_DIR" or a Windows path;
            // unescaped, appendReplacement would read them as group references or escapes.
            matcher.appendReplacement(output, escapeReplacement(buffer.toString()));
        }

        // Copies whatever follows the last placeholder; without it the end of the template would
        // be lost.
        matcher.appendTail(output);

        File chook = getCHookFile(hook);
        boolean writeC = installer != null && installer.isHookSupported(hookType);
        deleteIfExists(chook, hook);
        ensureHookInstalled(hook);
        // On non-Windows platforms the only candidate is the hook itself, so a user hook is backed
        // up and deleted here before the generated content replaces it.
        installUserHooks(hook);

        writeHookContent(hook, output);
        makeExecutable(hook);

        // Written only after the script exists, and only when an installer is present and supports
        // this hook type.
        if (writeC) {
            installer.writeHook(chook, hookType);
        }
    }

    /**
     * Returns the text before the first dot, for example "pre-commit.bat" gives "pre-commit" and
     * "pre-receive" stays as is; the installer uses this name to decide support and to pick its
     * resource.
     */
    private String getHookType(File hook) {
        String fileName = hook.getName();
        int idx = fileName.indexOf('.');
        if (idx < 0) {
            return fileName;
        }
        return fileName.substring(0, idx);
    }

    /**
     * For example hooks/pre-commit.bat gives hooks/fast-pre-commit plus the platform suffix from
     * HookInstaller.hookSuffix; only the last extension is removed.
     */
    public File getCHookFile(File hook) {
        File parent = hook.getParentFile();
        String stripped = stripExtension(hook);
        String suffix = HookInstaller.hookSuffix(getPlatform());
        return new File(parent, FAST_PREFIX + "-" + stripped + suffix);
    }

    /**
     * The index must be greater than zero, so a name that only starts with a dot keeps its full
     * name.
     */
    private String stripExtension(File hook) {
        String name = hook.getName();
        int idx = name.lastIndexOf('.');
        if (idx > 0) {
            return name.substring(0, idx);
        }
        return name;
    }

    /**
     * Entries come from PathList.toRelativePaths with baseDir and the hooks directory. Relative
     * entries get the script directory variable in front so they resolve from the hook's own
     * folder at run time, and each entry is quoted and joined with ';' or ':'. On Linux
     * "../lib/a.jar" becomes a quoted "$SCRIPT_DIR/../lib/a.jar".
     */
    private String buildClassPath(PathList classDirs, File parent) {
        final Collection classDirsChunks = classDirs.toRelativePaths(baseDir, parent);
        StringBuilder cp = new StringBuilder();
        for (Object paramObject : classDirsChunks) {
            String classDirChunk = (String) paramObject;
            classDirChunk = classDirChunk.replace('/', getFileSeparatorChar());
            // The check runs on the normalized form, so on Cygwin "C:/tools/a.jar" turns into
            // "/C/tools/a.jar" and counts as absolute.
            if (!isAbsolutePath(normalizePath(classDirChunk))) {
                classDirChunk = getScriptDirVariable() + getFileSeparatorChar() + classDirChunk;
            }
            String entry = CommandLine.quote(normalizePath(classDirChunk), true);
            if (cp.length() > 0) {
                cp.append(getPathSeparator());
            }
            cp.append(entry);
        }
        return cp.toString();
    }

    /**
     * Windows uses File.isAbsolute of the running JVM; every other platform counts only a leading
     * '/' as absolute.
     */
    private boolean isAbsolutePath(String classDir) {
        if (getPlatform() == OperatingSystem.WINDOWS) {
            return new File(classDir).isAbsolute();
        } else {
            return classDir.startsWith("/");
        }
    }

    private static String getTemplateSuffix(boolean isGitHook) {
        return isGitHook ? "sample" : "tmpl";
    }

    /**
     * For example Git hooks/pre-receive gives hooks/pre-receive.sample, and SVN on Windows
     * hooks/pre-commit.bat gives hooks/pre-commit.tmpl.
     */
    public static File resolveTemplateFile(File hookFile, boolean isGitHook, OperatingSystem platform) {
        File base = stripExecutableSuffix(hookFile, isGitHook, platform);
        String suffixed = base.getAbsolutePath() + "." + getTemplateSuffix(isGitHook);
        return new File(suffixed);
    }

    /**
     * Only SVN hooks on Windows lose a suffix. ".bat", ".cmd" and ".exe" all have four characters,
     * so the length of ".bat" removes whichever of them is present.
     */
    private static File stripExecutableSuffix(File hookFile, boolean isGitHook, OperatingSystem platform) {
        if (isGitHook || platform != OperatingSystem.WINDOWS) {
            return hookFile;
        }
        String absolutePath = hookFile.getAbsolutePath();
        if (absolutePath.endsWith(".bat")
                || absolutePath.endsWith(".cmd")
                || absolutePath.endsWith(".exe")) {
            return new File(absolutePath.substring(0, absolutePath.length() - ".bat".length()));
        }
        return hookFile;
    }

    /**
     * Combines the user prefix and the template suffix: hooks/pre-commit becomes
     * hooks/user-pre-commit.tmpl for SVN on Linux.
     */
    private static File resolveFastHookFile(File hook, boolean isGitHook, OperatingSystem platform) {
        return resolveTemplateFile(getHashedFile(hook), isGitHook, platform);
    }

    private File getActiveHookFile(File hook) {
        return resolveFastHookFile(hook, hookKind == HookType.GIT_HOOK, platform);
    }

    private File getSampleHookFile(File hook) {
        return resolveTemplateFile(hook, hookKind == HookType.GIT_HOOK, platform);
    }

    /**
     * A hook file with no sample beside it counts as already in place, and an existing active file
     * also stops the work. Otherwise the sample is renamed to the active name, or, when there is
     * no sample, the active file is written from the resource named like the sample, for example
     * HOOKS_RESOURCE_DIR/pre-commit.tmpl. A missing resource throws.
     */
    private void ensureHookInstalled(File hook) throws TranslatorException {
        File sample = getSampleHookFile(hook);
        boolean sampleExists = sample.isFile();
        boolean installed = (hook.isFile() && !sampleExists);
        if (installed) {
            return;
        }
        File active = getActiveHookFile(hook);
        if (active.exists()) {
            return;
        }
        if (sampleExists) {
            try {
                SVNFileUtil.rename(sample, active);
            } catch (SVNException e) {
                throw TranslatorException.createFromCause(e);
            }
        } else {
            writeHookFromResource(active, sample.getName());
        }
    }

    private void writeHookFromResource(File dst, String resType) throws TranslatorException {
        String resName = HOOKS_RESOURCE_DIR + "/" + resType;
        StringBuffer data = new StringBuffer();
        readResourceInto(resName, data);
        writeHookContent(dst, data);
    }

    /**
     * Only the first file is deleted; a failed delete is logged and never thrown.
     */
    private void deleteIfExists(File fastHook, File nonfastHook) {
        if (!fastHook.exists()) {
            return;
        }
        try {
            SVNFileUtil.deleteFile(fastHook);
        } catch (SVNException e) {
            ErrorLog.getInstance().logException(e);
        }
    }

    /**
     * Each existing candidate is copied to its "user-" name, but only while the hook file itself
     * does not carry the marker. If that backup name is already taken, a ConfigurationException
     * naming its path is thrown before anything is copied.
     */
    private void installUserHooks(File hook) throws TranslatorException {
        File[] files = getHookCandidates(hook);
        for (Object paramObject : files) {
            File candidate = (File) paramObject;
            if (candidate.isFile() && !isFastHook(hook)) {
                try {
                    File backup = getHashedFile(candidate);
                    if (backup.exists()) {
                        throw ConfigurationException.createFormatted(
                                "Unable to install user hook: file '%s' already exists.\nDelete or backup this file and retry.",
                                backup.getPath().replace('/', File.separatorChar)
                        );
                    }
                    SVNFileUtil.copy(candidate, backup, false, false);
                } catch (SVNException e) {
                    ErrorLog.getInstance().logException(e);
                    throw TranslatorException.createFromCause(e);
                }
            }
            // Candidates are deleted once any needed backup has been made. Failures here are only
            // logged.
            try {
                SVNFileUtil.deleteFile(candidate);
            } catch (SVNException e) {
                ErrorLog.getInstance().logException(e);
            }
        }
    }

    /**
     * Reads the whole file in 2048-byte chunks and decodes it as UTF-8; a missing or unreadable
     * file gives false. The result is true when the 40-character marker hash appears anywhere in
     * the text.
     */
    public boolean isFastHook(File hook) {
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            is = SVNFileUtil.openFileForReading(hook);
            byte[] buf = new byte[2048];
            while (true) {
                int read = is.read(buf);
                if (read < 0) {
                    break;
                }
                baos.write(buf, 0, read);
            }
        } catch (SVNException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            SVNFileUtil.closeFile(is);
        }
        try {
            return new String(baos.toByteArray(), "UTF-8").contains(TOKEN_HASH);
        } catch (UnsupportedEncodingException e) {
        }
        return false;
    }

    /**
     * Checksums the installer's resource bytes with StreamReader.computeChecksum; a RepoException
     * becomes an unchecked IllegalStateException, so generateHook fails at this placeholder.
     */
    private String computeChecksum(byte[] hookData) {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(hookData);
            return StreamReader.computeChecksum(is, false);
        } catch (RepoException e) {
            throw new IllegalStateException();
        } finally {
            SVNFileUtil.closeFile(is);
        }
    }

    /**
     * On Windows, hooks/pre-commit.bat gives pre-commit.exe, pre-commit.cmd and pre-commit.bat in
     * that order; restoreUserHook uses the first of these whose backup qualifies.
     */
    private File[] getHookCandidates(File hook) {
        if (getPlatform() == OperatingSystem.WINDOWS) {
            final File parentDir = hook.getParentFile();
            String fileName = hook.getName();
            if (fileName.lastIndexOf('.') > 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            }
            return new File[]{new File(parentDir, fileName + ".exe"),
                    new File(parentDir, fileName + ".cmd"),
                    new File(parentDir, fileName + ".bat")
            };
        }
        return new File[]{hook};
    }

    // Escapes characters that Matcher.appendReplacement treats specially.
    private String escapeReplacement(String group) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.length(); i++) {
            char ch = group.charAt(i);
            // For example "C:\x$y" becomes "C:\\x\$y", which appendReplacement copies back as the
            // original text.
            if (ch == '$' || ch == '\\') {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Decodes the resource as UTF-8 through a 1024-character buffer and appends it to output; a
     * missing resource throws with its name, and a failure while closing is only logged.
     */
    private void readResourceInto(String resName, Appendable output) throws TranslatorException {
        Reader reader = null;
        CharBuffer chars = CharBuffer.allocate(1024);
        try {
            final InputStream resource = getClass().getResourceAsStream(resName);
            if (resource == null) {
                throw TranslatorException.createFormatted("Unable to generate hook: cannot load resource '%s'.", resName);
            }
            reader = new InputStreamReader(resource, "UTF-8");
            while (true) {
                int read = reader.read(chars);
                if (read < 0) {
                    break;
                }
                // flip limits the buffer to the characters just read before appending, and clear
                // makes it ready for the next read.
                chars.flip();
                output.append(chars);
                chars.clear();
            }
        } catch (UnsupportedEncodingException e) {
            throw TranslatorException.createFromCause(e);
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ErrorLog.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * One branch per placeholder. PATH is exported only for Linux and OS X. Java options without a
     * leading '-' become system properties, so ["-Xmx1g", "a=b"] gives "-Xmx1g -Da=b". The debug
     * comment placeholder expands to the platform comment prefix when debugMode is false. Unknown
     * tokens go back unchanged.
     */
    private void expandPlaceholder(String group, StringBuffer output, String argument,
                                   String classPath, List javaOpts,
                                   String umask, String messageFile, int exitCode,
                                   HookInstaller installer, String hookType,
                                   boolean debugMode) throws TranslatorException {
        if (COMMAND_PLACEHOLDER.equals(group)) {
            if (argument != null) {
                output.append(argument);
            }
        } else if (MAIN_CLASS_PLACEHOLDER.equals(group)) {
            output.append(getMainClassName());
        } else if (ENV_PATH_PLACEHOLDER.equals(group)) {
            if (getPlatform() != OperatingSystem.LINUX && getPlatform() != OperatingSystem.OSX) {
                output.append("");
            } else {
                String envPath = System.getenv("PATH");
                if (envPath != null) {
                    // PATH of the process generating the hook is written into the script, so the
                    // hook runs with that search path.
                    output.append("export PATH=").append('"').append(System.getenv("PATH")).append('"');
                }
            }
        } else if (JAVA_EXE_PLACEHOLDER.equals(group)) {
            output.append(getJavaExecutable());
        } else if (JAVA_HOME_PLACEHOLDER.equals(group)) {
            String javaHome = System.getProperty("java.home");
            // Separators are first turned into '/', and normalizePath then applies the platform
            // form; on Cygwin "C:\jre" becomes "/C/jre".
            output.append(normalizePath(javaHome.replace(File.separatorChar, '/')));
        } else if (JAVA_OPTIONS_PLACEHOLDER.equals(group)) {
            StringBuffer javaOptsValue = new StringBuffer();
            for (Object paramObject : javaOpts) {
                String javaOpt = (String) paramObject;
                if (!javaOpt.startsWith("-")) {
                    javaOptsValue.append("-D");
                }
                javaOptsValue.append(javaOpt);
                javaOptsValue.append(" ");
            }
            if (javaOptsValue.length() > 0) {
                output.append(javaOptsValue.toString().trim());
            }
        } else if (CLASS_PATH_PLACEHOLDER.equals(group)) {
            output.append(classPath);
        } else if (TOKEN_PLACEHOLDER.equals(group)) {
            output.append(TOKEN_HASH);
        } else if (VERSION_PLACEHOLDER.equals(group)) {
            output.append(ProductInfo.getInstance().getVersion());
            output.append(" build ");
            output.append(ProductInfo.getInstance().getBuildNumber());
        } else if (PROGRAM_PLACEHOLDER.equals(group)) {
            output.append(ProductInfo.getInstance().getScriptName());
        } else if (UMASK_PLACEHOLDER.equals(group)) {
            output.append(umask);
        } else if (USER_HOOKS_PREFIX_PLACEHOLDER.equals(group)) {
            output.append(getUserHooksPrefix());
        } else if (MESSAGE_FILE_NAME_PLACEHOLDER.equals(group)) {
            output.append(messageFile);
        } else if (EXIT_CODE_PLACEHOLDER.equals(group)) {
            output.append(exitCode);
        } else if (C_HOOKS_PREFIX_PLACEHOLDER.equals(group)) {
            output.append(FAST_PREFIX);
        } else if (C_HOOKS_EXTENSION_PLACEHOLDER.equals(group)) {
            String suffix = HookInstaller.hookSuffix(getPlatform());
            output.append(suffix);
        } else if (C_HOOKS_MD5SUM_LABEL_PLACEHOLDER.equals(group)) {
            if (installer != null && installer.isHookSupported(hookType)) {
                output.append(CHECKSUM_PREFIX);
            }
        } else if (C_HOOKS_MD5SUM_PLACEHOLDER.equals(group)) {
            if (installer != null && installer.isHookSupported(hookType)) {
                // The checksum is taken from the same resource the installer writes for this hook
                // type, so the generated script holds the checksum of its companion file.
                String checksum = computeChecksum(installer.loadHookResource(hookType));
                output.append(checksum);
            }
        } else if (DEBUG_COMMENT_PLACEHOLDER.equals(group)) {
            if (!debugMode) {
                output.append(getCommentPrefix());
            }
        } else {
            output.append(group);
        }
    }

    /**
     * Shared by getHashedFile backups and the user hooks prefix placeholder, so templates can find
     * the backed-up user hooks by the same "user-" prefix.
     */
    private static String getUserHooksPrefix() {
        return "user";
    }

    private void makeExecutable(File file) {
        SVNFileUtil.setExecutable(file, true);
    }

    /**
     * Content first goes to a temporary file in the system temp directory, named after the product
     * name, and is then moved into place. The target is touched only after the full text is
     * written. FileWriter uses the platform default charset.
     */
    private void writeHookContent(File output, StringBuffer data) throws TranslatorException {
        Writer writer = null;
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile(String.format("%s.", ProductInfo.getInstance().getName()), ".hook");
            writer = new FileWriter(tmpFile);
            writer.write(data.toString());
        } catch (IOException e) {
            ErrorLog.getInstance().logException(e);
            throw TranslatorException.createFromCause(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    ErrorLog.getInstance().logException(e);
                }
            }
        }
        if (tmpFile != null) {
            // The hooks directory may not exist yet, so it is created before the rename.
            IoUtils.makeDirectory(output.getParentFile());
            try {
                SVNFileUtil.rename(tmpFile, output);
            } catch (SVNException e) {
                throw TranslatorException.createFromCause(e);
            }
        }
    }

    /**
     * Backslashes become '/'. On Cygwin drive letters are rewritten ("C:/Java" becomes "/C/Java").
     * Outside Windows a trailing slash gets "." appended ("/opt/" becomes "/opt/."). Windows then
     * turns the separators back into '\'.
     */
    private String normalizePath(String path) {
        path = path.replace('\\', '/');
        if (getPlatform() == OperatingSystem.CYGWIN) {
            path = path.replaceAll("([A-Za-z]):", "/$1");
        }
        if (getPlatform() != OperatingSystem.WINDOWS) {
            if (path.endsWith("/")) {
                path = path + ".";
            }
        }
        return path.replace('/', getFileSeparatorChar());
    }

    /**
     * Returns 40 lowercase hex characters built through JGit's ObjectId, or null for null input or
     * when SHA1 is unavailable; the input is encoded with the platform default charset.
     */
    private static String sha1Hex(String input) {
        if (input == null) {
            return null;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        if (md == null) {
            return null;
        }
        md.update(input.getBytes());
        return ObjectId.toString(ObjectId.fromRaw(md.digest()));
    }

    /**
     * The class name the generated hook hands to the Java command through the main class
     * placeholder.
     */
    private String getMainClassName() {
        return SubGitHook.class.getName();
    }

    /**
     * Relative class path entries are prefixed with this variable; Cygwin and other Unix-like
     * platforms use the shell form.
     */
    private String getScriptDirVariable() {
        if (getPlatform() == OperatingSystem.WINDOWS) {
            return "%SCRIPT_DIR%";
        }
        return "$SCRIPT_DIR";
    }

    private String getCommentPrefix() {
        if (getPlatform() == OperatingSystem.WINDOWS) {
            return "@REM ";
        }
        return "# ";
    }

    /**
     * Cygwin also needs the ".exe" name, so both Windows flavours get "java.exe".
     */
    private String getJavaExecutable() {
        if (getPlatform() == OperatingSystem.WINDOWS
                || getPlatform() == OperatingSystem.CYGWIN) {
            return "java.exe";
        }
        return "java";
    }

    private CharSequence getPathSeparator() {
        if (getPlatform() == OperatingSystem.WINDOWS) {
            return ";";
        }
        return ":";
    }

    private char getFileSeparatorChar() {
        if (getPlatform() == OperatingSystem.WINDOWS) {
            return '\\';
        }
        return '/';
    }

    /**
     * true gives "0002", so files the hook creates stay group-writable; false gives "0022", where
     * only the owner may write.
     */
    private String getUmask(boolean loadAvgFromEnv) {
        return loadAvgFromEnv ? "0002" : "0022";
    }
}
