/*
 * Maps a Subversion repository directory to the locations the translator uses: the repository's
 * own hooks, db, locks and conf directories, plus a "subgit" data directory inside it for logs,
 * libraries, run files and temp data. Instances are made from a filesystem path or discovered from
 * a Git repository whose configuration names exactly one synchronized Subversion repository.
 * forGitRepository opens the Git context, reads either a stored path or a file URL, turns it into
 * a local directory and builds the locator through forPath, closing the context on every exit. The
 * getters only compose File objects and touch no disk.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.ConfigSnapshot;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.NoAuthProvider;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.FileTranslationException;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

import app.errors.RepoException;
import app.soldevel.BranchEntry;
import app.soldevel.ConfigEntry;
import app.soldevel.RepoContext;
import app.soldevel.TreePair;
import app.repo.ops.GitSvnContext;
import app.repo.ops.SvnUrl;

public class RepositoryLocator implements Configuration {

    private static final String HOOKS_DIR_NAME = "hooks";
    private static final String DB_DIR_NAME = "db";
    private static final String LOCKS_DIR_NAME = "locks";
    private static final String SUBGIT_DIR_NAME = "subgit";
    private static final String DOT_SUBGIT_DIR_NAME = ".subgit";
    private static final String LOGS_DIR_NAME = "logs";
    private static final String LIB_DIR_NAME = "lib";
    private static final String CONF_DIR_NAME = "conf";
    private static final String RUN_DIR_NAME = ".run";

    public static final String PRE_COMMIT_HOOK = "pre-commit";
    public static final String POST_COMMIT_HOOK = "post-commit";
    public static final String START_COMMIT_HOOK = "start-commit";

    private static final String SUBGIT_CONF_NAME = "subgit.conf";

    private static final String CONFIG_FILE_NAME = "config";
    private static final String INFO_FILE_NAME = "info";
    private static final String ERROR_LOG_NAME = "error";
    private static final String REPORT_FILE_NAME = "report";
    private static final String PID_FILE_NAME = "daemon.pid";
    private static final String FORMAT_FILE_NAME = "format";
    private static final String TMP_DIR_NAME = "tmp";
    private static final String AUTHORS_FILE_NAME = "authors.txt";
    private static final String UUID_DIR_NAME = "uuid";

    private final File repoDir;

    /**
     * Canonicalizes the path so different spellings of one repository share a locator; an
     * IOException is rethrown wrapped in a TranslatorException.
     */
    public static RepositoryLocator forPath(File path) throws TranslatorException {
        try {
            File absoluteFile = path.getCanonicalFile();
            if (absoluteFile == null) {
                throw TranslatorException.createFormatted("Failed to resolve svn repository path '%s'", path);
            }

            return forAbsoluteFile(absoluteFile);
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Only makes the path absolute against the current directory; symbolic links and ".." parts
     * are kept as given.
     */
    public static RepositoryLocator forAbsoluteFile(File path) {
        return new RepositoryLocator(path.getAbsoluteFile());
    }

    public static RepositoryLocator forGitRepository(File gitDir) throws TranslatorException {
        GitSvnContext context = null;
        try {
            // The context is opened without credentials; the finally block closes its repository
            // whether the lookup returns or throws.
            context = GitSvnContext.open(gitDir, new NoAuthProvider(), null);
            RepoContext repoContext = context.getRepository();
            repoContext.reopen();
            File configFile = repoContext.getWorkingCopy().getConfigFile();
            // The Git config must exist and be readable before the svn layout is inspected; each
            // check fails with its own message.
            if (!configFile.isFile()) {
                throw new FileTranslationException(gitDir, "Invalid git repository configuration: configuration file '%s' is missing", configFile);
            }

            if (!configFile.canRead()) {
                // The user name is added to the message only when the user.name system property is
                // set.
                String userName = System.getProperty("user.name", null);
                if (userName == null) {
                    throw new FileTranslationException(gitDir, "Invalid git repository configuration: not enough permissions to read configuration file '%s'", configFile);
                } else {
                    throw new FileTranslationException(gitDir, "Invalid git repository configuration: not enough permissions to read configuration file '%s' for user %s", configFile, userName);
                }
            }


            // Exactly one remote is accepted: zero and more than one both fail, each with its own
            // message.
            Collection<BranchEntry> entries = repoContext.getSvnLayout().getRemotes();
            if (entries.size() == 0) {
                throw new FileTranslationException(gitDir, "Invalid git repository configuration: no svn repository specified");
            }

            if (entries.size() != 1) {
                throw new FileTranslationException(gitDir, "Invalid git repository configuration: multiple svn repositories synchronized");
            }
            BranchEntry entry = entries.iterator().next();
            ConfigEntry urlConfig = entry.getUrlConfig();
            SvnUrl urlEntry = entry.getUrlHead();

            File localRepositoryPath;
            // Two ways to find the repository: a TreePair config stores the path in the svn state
            // under the "translator" section keyed by the remote name; otherwise the remote's URL
            // is used and must be a file URL.
            if (urlConfig instanceof TreePair) {
                String repositoryPath = context.getRepository().getSvnState().getString("translator", entry.getRemoteName().toString(), "path");
                if (repositoryPath == null) {
                    throw new FileTranslationException(gitDir, "Invalid git repository configuration: no svn repository specified");
                }

                // A relative stored path is taken relative to the Git directory, e.g. "../svn"
                // with /work/repo.git gives /work/repo.git/../svn, which forPath then
                // canonicalizes to /work/svn.
                if (SVNPathUtil.isAbsolute(repositoryPath)) {
                    localRepositoryPath = new File(repositoryPath);
                } else {
                    localRepositoryPath = new File(gitDir, repositoryPath);
                }
            } else {
                if (urlEntry == null) {
                    throw new FileTranslationException(gitDir, "Could not find synchronized svn repository for git repository at %s", gitDir);
                }

                // Only protocols starting with "file" pass; any other access scheme is rejected
                // here.
                if (!urlEntry.getProtocol().startsWith("file")) {
                    throw new FileTranslationException(gitDir, "Invalid svn repository path specified: %s", urlEntry);
                }

                localRepositoryPath = resolveLocalUrl(gitDir, urlEntry.getUrl());
            }

            RepositoryLocator locator = RepositoryLocator.forPath(localRepositoryPath);
            // The canonical repository directory must exist; its contents are not checked here.
            if (!locator.getWorkDir().exists()) {
                throw new FileTranslationException(gitDir, "Non-existent svn repository path specified: '%s'", urlEntry.getDecoded());
            }

            return locator;
        } catch (RepoException e) {
            // Only RepoException is wrapped here; other exceptions leave the method as thrown.
            throw TranslatorException.createFromCause(e);
        } finally {
            if (context != null) {
                context.closeRepository();
            }
        }
    }

    private RepositoryLocator(File path) {
        repoDir = path;
    }

    @Override
    public SvnRepository createContext(Environment env) {
        return SvnRepository.create(this, env);
    }

    public File getWorkDir() {
        return repoDir;
    }

    public File getDataDir() {
        return new File(getWorkDir(), SUBGIT_DIR_NAME);
    }

    public File getRunDir() {
        return new File(getDataDir(), RUN_DIR_NAME);
    }

    /**
     * Unlike the data files, configuration lives in the repository's own conf directory, so
     * getConfigFile is <repo>/conf/subgit.conf and getAuthorsFile is <repo>/conf/authors.txt.
     */
    public File getConfigDir() {
        return new File(getWorkDir(), CONF_DIR_NAME);
    }

    /**
     * The .subgit directory sits next to the subgit data directory in the repository root, not
     * inside it.
     */
    public File getSvnDir() {
        return new File(getWorkDir(), DOT_SUBGIT_DIR_NAME);
    }

    public File getLogDir() {
        return new File(getDataDir(), LOGS_DIR_NAME);
    }

    public File getPidFile() {
        return new File(getDataDir(), PID_FILE_NAME);
    }

    public File getLibDir() {
        return new File(getDataDir(), LIB_DIR_NAME);
    }

    public File getRunConfigFile() {
        return new File(getRunDir(), CONFIG_FILE_NAME);
    }

    public File getInfoFile() {
        return new File(getRunDir(), INFO_FILE_NAME);
    }

    public File getConfigFile() {
        return new File(getConfigDir(), SUBGIT_CONF_NAME);
    }

    public File getErrorLogDir() {
        return new File(getDataDir(), ERROR_LOG_NAME);
    }

    public File getReportFile() {
        return new File(getRunDir(), REPORT_FILE_NAME);
    }

    public File getAuthorsFile() {
        return new File(getConfigDir(), AUTHORS_FILE_NAME);
    }

    @Override
    public File getHooksDir() {
        return new File(getWorkDir(), HOOKS_DIR_NAME);
    }

    @Override
    public File getDbDir() {
        // getUuidFile builds "db/uuid" on top of this directory.
        return new File(getWorkDir(), DB_DIR_NAME);
    }

    @Override
    public File getLocksDir() {
        return new File(getWorkDir(), LOCKS_DIR_NAME);
    }

    @Override
    public File getPostCommitMessageFile() {
        // The message file is kept in the hooks directory as <repo>/hooks/POST_COMMIT_MESSAGE.
        File settingsDir = getHooksDir();
        return new File(settingsDir, "POST_COMMIT_MESSAGE");
    }

    @Override
    public File getPreCommitHook(OperatingSystem platform) {
        return getHookFile(PRE_COMMIT_HOOK, platform);
    }

    public File getStartCommitHook(OperatingSystem platform) {
        return getHookFile(START_COMMIT_HOOK, platform);
    }

    @Override
    public File getPostCommitHook(OperatingSystem platform) {
        return getHookFile(POST_COMMIT_HOOK, platform);
    }

    /**
     * On Windows the hook name gets a .cmd suffix, so "pre-commit" becomes
     * <repo>/hooks/pre-commit.cmd; on every other platform the bare name is used.
     */
    public File getHookFile(String hookName, OperatingSystem platform) {
        if (platform == OperatingSystem.WINDOWS) {
            hookName = hookName + ".cmd";
        }

        return new File(getHooksDir(), hookName);
    }

    @Override
    public File getFormatFile() {
        return new File(getDataDir(), FORMAT_FILE_NAME);
    }

    @Override
    public File getTempDir() {
        return new File(getDataDir(), TMP_DIR_NAME);
    }

    public File getLinkFile() {
        return new File(getDataDir(), ProductInfo.getInstance().getRegistrationKeyName());
    }

    @Override
    public ConfigSnapshot getSvnSettings() {
        return RefMappings.fromRepositoryRoot(this);
    }

    @Override
    public ConfigSnapshot getGitSettings() {
        return RefMappings.fromDbRoot(this);
    }

    @Override
    public File getUuidFile() {
        return new File(getDbDir(), UUID_DIR_NAME);
    }

    @Override
    public File getPasswdFile() {
        // Returns null because this layout has no passwd file, so callers must allow null.
        return null;
    }

    /**
     * Turns a file URL into a local repository root directory, rejecting any host name other than
     * empty or localhost unless running on Windows, where such a host is treated as a network
     * share.
     */
    private static File resolveLocalUrl(File gitDir, SVNURL url) throws FileTranslationException {
        String hostname = url.getHost();
        boolean remote = !"".equals(hostname) && !"localhost".equalsIgnoreCase(hostname);
        if (!SVNFileUtil.isWindows && remote) {
            throw new FileTranslationException(gitDir, "Local URL '%s' contains unsupported hostname", url.toDecodedString());
        }

        // The path is decoded first so escaped characters such as %20 reach the filesystem lookup
        // as plain characters.
        String path = SVNEncodingUtil.uriDecode(url.getURIEncodedPath());
        // FSFS resolves the repository root for the path, with the host passed only for a network
        // share; a null result means no repository was found.
        String root = FSFS.findRepositoryRoot(remote ? hostname : null, path);
        if (root == null) {
            throw new FileTranslationException(gitDir, "Failed to find Subversion repository by local URL '%s'", url.toDecodedString());
        }

        // Replaces the first "|" with ":", so a drive written as "C|" in the URL path becomes
        // "C:".
        root = root.replaceFirst("\\|", "\\:");
        // For a network host the root is placed under a "\\host" UNC prefix; otherwise the root is
        // used as is. Both results are made absolute.
        return remote ? new File("\\\\" + hostname, root).getAbsoluteFile() : new File(root).getAbsoluteFile();
    }

}
