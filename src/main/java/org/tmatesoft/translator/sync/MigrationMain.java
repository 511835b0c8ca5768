/*
 * Configures and runs a one-shot conversion of a bare Git repository linked to a Subversion URL.
 * Settings are given through the setters. migrate then validates them and opens the repository
 * with a NoAuthProvider. It installs a GitNotesMetadataStorage as revision index, checks that the
 * repository is bare and executes the task from submoduleTaskPair with the URL and layout mapping.
 * The repository context is closed in a finally block on every path once it was opened.
 */
package org.tmatesoft.translator.sync;

import app.soldevel.ConfigEntry;
import app.soldevel.TreePair;
import app.repo.ops.EntryKind;
import app.repo.ops.GitSvnContext;
import app.repo.ops.Notifier;
import app.repo.ops.ProgressMonitor;
import app.repo.ops.SvnUrl;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.translator.util.TranslatorException;
import app.errors.RepoException;

public class MigrationMain {

    private static final boolean forceOverwrite = false;
    private static final boolean keepOldRefs = true;
    private static final boolean validateRemote = true;
    private static final boolean deleteRemoteBranches = false;
    private static final boolean skipRepack = false;

    /**
     * Runs a migration with fixed sample settings: the default layout, no naming rules and the
     * default mapping mode.
     */
    public static void main(String[] args) throws SVNException, TranslatorException {
        MigrationMain am = new MigrationMain();
        am.setGitDirectory(new File("/Users/dev/workspace/sandbox/inittest/repo/.git"));
        am.setSvnUrl(SvnUrl.wrap(SVNURL.parseURIDecoded("http://svn.example/repos/sample")));
        am.setRepositoryLayout(RepositoryContext.DEFAULT_LAYOUT);
        am.setNamingRules(CommandContext.NONE);
        am.setMappingMode(RevisionListener.DEFAULT);
        am.migrate();
    }

    private static final Notifier defaultOptions = new Notifier(false, true, true, false, false);

    private File gitDirectory;
    private SvnUrl svnUrl;
    private RepositoryContext repositoryLayout;
    private RevisionListener mappingMode;
    private CommandContext namingRules;

    public MigrationMain() {}

    public File getGitDirectory() {
        return gitDirectory;
    }

    public void setGitDirectory(File gitDirectory) {
        this.gitDirectory = gitDirectory;
    }

    public SvnUrl getSvnUrl() {
        return svnUrl;
    }

    public void setSvnUrl(SvnUrl svnUrl) {
        this.svnUrl = svnUrl;
    }

    public RepositoryContext getRepositoryLayout() {
        return repositoryLayout;
    }

    public void setRepositoryLayout(RepositoryContext repositoryLayout) {
        this.repositoryLayout = repositoryLayout;
    }

    public RevisionListener getMappingMode() {
        return mappingMode;
    }

    public void setMappingMode(RevisionListener mappingMode) {
        this.mappingMode = mappingMode;
    }

    public CommandContext getNamingRules() {
        return namingRules;
    }

    public void setNamingRules(CommandContext namingRules) {
        this.namingRules = namingRules;
    }

    /**
     * Git directory, URL and layout are required. Naming rules and mapping mode fall back to NONE
     * and DEFAULT when unset, so later steps never see null for them.
     */
    private void validateSettings() throws TranslatorException {
        if (gitDirectory == null) {
            throw TranslatorException.createFormatted("Git directory is not specified");
        }
        if (svnUrl == null) {
            throw TranslatorException.createFormatted("SVN URL is not specified");
        }
        if (repositoryLayout == null) {
            throw TranslatorException.createFormatted("Repository layout is not specified");
        }
        if (namingRules == null) {
            namingRules = CommandContext.NONE;
        }
        if (mappingMode == null) {
            mappingMode = RevisionListener.DEFAULT;
        }
    }

    public void migrate() throws TranslatorException {
        validateSettings();
        GitSvnContext ctx = null;
        try {
            ctx = openRepository();
            // Only bare repositories are accepted; the message tells the user the git config
            // command that makes the repository bare.
            if (!ctx.getRepository().isBare()) {
                throw TranslatorException.createFormatted("Git repository at '%s' is not bare\n" +
                    "Run `git config core.bare true` on this repository", gitDirectory);
            }
            ctx.submoduleTaskPair(getConfigEntry().getHeadUrl(), repositoryLayout.getMapping(), EntryKind.DEFAULT, defaultOptions)
                .execute(ProgressMonitor.DEFAULT);
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        } finally {
            if (ctx != null) {
                ctx.closeRepository();
            }
        }
    }

    /**
     * Reopens the repository and sets a revision index built with the current mapping mode. On
     * failure the half-opened context is closed here, because migrate's finally only sees a
     * context that was returned.
     */
    private GitSvnContext openRepository() throws TranslatorException {
        GitSvnContext ctx = null;
        try {
            ctx = GitSvnContext.open(gitDirectory, new NoAuthProvider(), null);
            ctx.getRepository().reopen();
            ctx.getRepository().setRevisionIndex(new GitNotesMetadataStorage(ctx.getRepository(), mappingMode));
            return ctx;
        } catch (RepoException e) {
            if (ctx != null) {
                ctx.closeRepository();
            }
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Wraps the configured URL in a TreePair with a null second value; migrate reads only its head
     * URL.
     */
    private ConfigEntry getConfigEntry() {
        return new TreePair(svnUrl, null);
    }
}
