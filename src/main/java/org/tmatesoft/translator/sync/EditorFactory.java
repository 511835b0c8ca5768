/*
 * Builds the Subversion editor that receives one revision's changes and writes them into the Git
 * side of a mirror. createEditor finds the root remote section, and each private step resolves one
 * more input: the head URL and repository UUID, the path relative to the remote, and whether this
 * is a first fetch. createEditorForPath then assembles a FanoutEditor feeding a revision editor, a
 * file dump editor and a fetch editor that all write through one TreeWriter. buildCommitInfo turns
 * the SVNLogEntry into the commit metadata handed to the fetch editor, and the finished chain is
 * wrapped for error mapping and cancellation.
 */
package org.tmatesoft.translator.sync;

import app.errors.ConfigException;
import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.EntryKind;
import app.repo.ops.ProgressMonitor;
import app.repo.ops.ReceiveStats;
import app.repo.ops.SvnUrl;
import app.soldevel.BranchEntry;
import app.soldevel.CancelAdapter;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.GitSvnConfig;
import app.soldevel.Layout;
import app.soldevel.LogEntry;
import app.soldevel.NodeInfo;
import app.soldevel.PathMapEntry;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.soldevel.RevisionResolver;
import app.author.LogOptions;
import app.bridge.svn.core.repo.events.ChangeListener;
import app.bridge.fetch.ExceptionMappingEditor;
import app.bridge.fetch.EditDriver;
import app.bridge.fetch.FanoutEditor;
import app.bridge.fetch.FetchEditor;
import app.bridge.fetch.FileDumpEditor;
import app.bridge.fetch.FileSink;
import app.bridge.fetch.RevisionEditor2;
import app.bridge.fetch.TraversalFilter;
import app.bridge.fetch.TreeWriter;
import app.git.attributes.ForwardingCache;
import app.git.attributes.RepositoryPropertyCache;

import java.util.Date;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.util.SVNDebugLog;

public class EditorFactory {

    public static ISVNEditor createEditor(
            RepoContext repo, SVNLogEntry logEntry,
            EditDriver editDriver, LogOptions logger
    ) throws RepoException {

        // Only the ROOT entry kind is looked up; a missing section stops with RepoException before
        // any remote is opened.
        final EntryKind kind = EntryKind.ROOT;
        BranchEntry branch = repo.getSvnLayout().getRemote(kind);
        if (branch == null) {
            throw new RepoException("Cannot find remote section \"" + kind + "\"");
        }
        return createEditorForRemote(repo, repo.openRemote(branch), logEntry, editDriver, logger);

    }

    private static ISVNEditor createEditorForRemote(
            RepoContext repo, CommitInfo remote,
            SVNLogEntry logEntry, EditDriver editDriver,
            LogOptions logger
    ) throws RepoException {

        // The URL and UUID both come from the opened remote; the UUID is used later only when the
        // remote section has no rewrite UUID.
        final SVNURL svnurl = remote.resolveHead(true, true).getUrl();
        final String uuid = remote.fetchUuid(true);
        return createEditorForUrl(repo, remote, logEntry, svnurl, uuid, editDriver, logger);

    }

    private static ISVNEditor createEditorForUrl(
            RepoContext repo, CommitInfo remote,
            SVNLogEntry logEntry, SVNURL svnurl, String uuid,
            EditDriver editDriver, LogOptions logger
    ) throws RepoException {

        // The path is taken relative to the remote and later serves as the prefix that filters and
        // shortens changed paths.
        final String remotePath = remote.getRelativePath(SvnUrl.wrap(svnurl));
        // force is true only when the remote has not fetched anything yet. For example, a last
        // fetched revision of 0 gives true, and 42 gives false.
        final boolean force = remote.getLastFetchedRevision() < 1L;
        return createEditorForPath(repo, remote, logEntry, remotePath, uuid, force, editDriver, logger);

    }

    private static ISVNEditor createEditorForPath(
            RepoContext repo, CommitInfo remote,
            SVNLogEntry logEntry, String pathPrefix, String uuid,
            boolean force, EditDriver editDriver, LogOptions logger
    ) throws RepoException {

        GitSvnConfig state = repo.getSvnState();
        // load runs before any flag is read, so every process flag below reflects its result.
        state.load();
        final boolean processIgnores = state.isProcessIgnores();
        final boolean processExternals = state.isProcessExternals();
        final boolean processIgnoreEols = state.isProcessEols();
        final boolean processTags = state.isProcessTags();
        final boolean processProperties = state.isProcessOtherProperties();
        // The same progress monitor is wrapped in the CancelAdapter at the end, so cancellation is
        // checked through it.
        ChangeListener changeListener = ChangeListener.NONE;
        ProgressMonitor callback = ProgressMonitor.DEFAULT;

        BranchEntry entry = remote.getRemoteConfig();
        Layout layout = entry.getBranchConfig();
        // one attribute cache is shared by the tree writer and the file dump editor
        ForwardingCache attributeCache = new ForwardingCache(new RepositoryPropertyCache(repo));
        // The fanout editor is built from the same branch layout that is read into layout above.
        final FanoutEditor fanoutEditor = new FanoutEditor(
                entry.getBranchConfig(), callback, new ReceiveStats()
        );
        // This one writer is passed to the fetch, revision and dump editors, so all three write
        // into the same tree.
        final FileSink writer = new TreeWriter(
                repo, remote, processIgnores, processExternals, processIgnoreEols, processProperties,
                attributeCache
        );
        final FetchEditor fetchEditor = new FetchEditor(writer, repo, remote, false, pathPrefix, processTags, new ReceiveStats());
        writer.setListener(changeListener);

        // The copy filter is skipped only when ignores are processed, and the replace filter only
        // when externals are processed. The add filter is skipped in every case.
        if (processIgnores) {
            fanoutEditor.shouldSkip(TraversalFilter.copyFilter);
        }
        if (processExternals) {
            fanoutEditor.shouldSkip(TraversalFilter.replaceFilter);
        }
        fanoutEditor.shouldSkip(TraversalFilter.addFilter);
        RevisionEditor2 revEditor = new RevisionEditor2(writer, repo, remote, processIgnores, processExternals, processIgnoreEols, processProperties);
        FileDumpEditor fileDumper = new FileDumpEditor(writer, repo, remote, attributeCache, ProgressMonitor.DEFAULT, new ReceiveStats(), processIgnores, processExternals, processIgnoreEols, processProperties);
        // The dump editor is registered with insertEditor while the other two use addBranch. Keep
        // these calls as they are when changing the chain.
        fanoutEditor.addBranch(revEditor);
        fanoutEditor.insertEditor(fileDumper);
        fanoutEditor.addBranch(fetchEditor);

        // A branch mapped to the empty (root) path whose ref already resolves to a blob marks the
        // fanout root as opened. Without such a branch, the root-opened flag is left unset.
        for (Branch branch : (java.util.Collection<Branch>) layout.getAllRefs()) {
            if ("".equals(branch.getPath()) && repo.findBlob(branch.withPath("").toRef()) != null) {
                fanoutEditor.setRootOpened(true);
            }
        }

        // A rewrite UUID configured on the remote section takes precedence over the UUID fetched
        // from the server.
        LogEntry commitInfo = buildCommitInfo(
                logEntry, pathPrefix, entry.getRepositoryRoot(),
                entry.getRewriteUuid() != null ? entry.getRewriteUuid() : uuid,
                logger
        );
        // All four settings are applied after the editor chain is wired and before the editor is
        // returned, so they are in place before any edit arrives.
        fetchEditor.setForce(force);
        fetchEditor.setCallback(commitInfo);
        fetchEditor.setReportHandler(RevisionResolver.DEFAULT_RESOLVER);
        fetchEditor.setFilter(editDriver);

        // Errors pass through ExceptionMappingEditor, and cancellation is checked through the
        // progress monitor.
        return SVNCancellableEditor.newInstance(new ExceptionMappingEditor(fanoutEditor), new CancelAdapter(callback), SVNDebugLog.getDefaultLog());

    }

    /**
     * Returns null for a null log entry, so the fetch editor then gets no commit metadata.
     * Otherwise every changed path under pathPrefix is kept with the prefix removed, and paths
     * outside it are dropped. A kept path whose copy source lies outside the prefix is marked
     * skipped and sets the entry's changed flag. A missing author becomes "(no author)" and a
     * missing date becomes the epoch before the identity is looked up.
     */
    private static LogEntry buildCommitInfo(
            SVNLogEntry logEntry, String pathPrefix,
            SvnUrl svnRoot, String uuid,
            LogOptions logger
    ) throws ConfigException {

        if (logEntry == null) {
            return null;
        }

        final long revision = logEntry.getRevision();
        final Map paths = logEntry.getChangedPaths();
        final String author = logEntry.getAuthor();
        final Date authorDate = logEntry.getDate();
        final String commitText = logEntry.getMessage();
        final PathMapEntry logPaths = new PathMapEntry();
        boolean changed = false;

        for (Object o : paths.keySet()) {
            String key = (String) o;
            final SVNLogEntryPath logEntryPath = (SVNLogEntryPath) paths.get(key);
            // Subversion log paths start with a slash, while the prefix is compared without one,
            // so the slash is removed before the prefix test.
            key = PathUtils.stripLeadingSlash(key);
            if (PathUtils.isPathPrefix(key, pathPrefix, false)) {
                key = PathUtils.removePathPrefix(pathPrefix, key);
                String copyPath = logEntryPath.getCopyPath();
                long copyRevision = logEntryPath.getCopyRevision();
                boolean skipped = false;
                // A copy from inside the prefix keeps its source, made relative to the prefix. A
                // copy from outside cannot be followed within this remote, so the node is marked
                // skipped.
                if (copyPath != null) {
                    copyPath = PathUtils.stripLeadingSlash(copyPath);
                    if (!PathUtils.isPathPrefix(copyPath, pathPrefix, false)) {
                        skipped = true;
                        changed = true;
                    } else {
                        copyPath = PathUtils.removePathPrefix(pathPrefix, copyPath);
                    }
                }
                NodeInfo nodeInfo = new NodeInfo(
                        key, revision, copyPath, copyRevision,
                        logEntryPath.getType(), false
                );
                nodeInfo.setSkipped(skipped);
                logPaths.addRange(nodeInfo);
            }
        }

        // The author, UUID and date are mapped to a Git identity by the logger, and the result is
        // required to be non-null.
        final PersonIdent personIdent = Check.requireNonNull(logger.getIdent(
            author != null ? author : "(no author)", uuid,
            authorDate != null ? authorDate : new Date(0L)
        ));

        final LogEntry commitInfo = new LogEntry(
                revision, logPaths, personIdent,
                commitText, svnRoot, uuid
        );
        // changed stays true if at least one kept path had its copy source outside the prefix.
        commitInfo.setChanged(changed);
        return commitInfo;

    }

}
