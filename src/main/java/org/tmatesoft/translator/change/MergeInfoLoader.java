/*
 * Computes the merge info that a multi-parent node brings in beyond its natural line. It starts
 * from the svn:mergeinfo property of the natural ancestor and, for each other ancestor, adds both
 * that ancestor's property and its history as merge info. It then removes the natural ancestor's
 * own history. Property reads open an SVNRepository from the CommitInfo context and close the
 * session afterwards, while history comes from the SVNKit diff client. Both use the authentication
 * manager of the optional provider, and any SVNException is rethrown as a RepoException.
 */
package org.tmatesoft.translator.change;

import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.SvnUrl;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.MergeInfo;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc16.SVNDiffClient16;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.PushedRef;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.auth.AuthenticationProvider;

import java.util.List;
import java.util.Map;

public class MergeInfoLoader {

    private final CommitInfo context;
    private final AuthenticationProvider auth;

    public MergeInfoLoader(CommitInfo commitContext, AuthenticationProvider authProvider) {
        this.context = commitContext;
        this.auth = authProvider;
    }

    public MergeInfo loadMergeInfo(TailNode node) throws RepoException {

        // A node with a count of one or fewer returns null before any repository access.
        if (node.countChildNodes() <= 1) {
            return null;
        }
        // A node that gets this far must have a natural ancestor.
        DiffNode natural = Check.requireNonNull(node.getNaturalAncestor());

        MergeInfo info = initialMergeInfo(natural);
        List others = node.getOtherAncestors();

        //мержим mergeinfo остальных предков
        for (Object other : others) {
            // Each pass merges the accumulated info with the ancestor's property and then with its
            // history, and the result becomes the accumulator for the next ancestor.
            info = mergeNode(info, (DiffNode) other);
        }
        // Removes the ranges the natural line already holds in its own history, leaving only what
        // the other ancestors add.
        info = subtractHistory(info, natural);

        return info;
    }

    private MergeInfo initialMergeInfo(DiffNode node) throws RepoException {
        PushedRef commit = Check.requireNonNull(node.getCommitInfo());
        Branch tree = commit.getTree();
        long offset = commit.getOffset();

        return readMergeInfo(tree.getPath(), offset);
    }

    private MergeInfo mergeNode(MergeInfo info, DiffNode node) throws RepoException {

        MergeInfo initial = initialMergeInfo(node);
        MergeInfo history = historyMergeInfo(node);

        MergeInfo merge = MergeInfo.merge(info, initial);
        return MergeInfo.merge(merge, history);
    }

    private MergeInfo subtractHistory(MergeInfo info, DiffNode node) throws RepoException {
        // A null accumulated info passes through as null, without a history lookup.
        if (info == null) {
            return null;
        }

        MergeInfo history = historyMergeInfo(node);
        return info.removeMergeInfo(history);
    }

    private MergeInfo historyMergeInfo(DiffNode node) throws RepoException {
        SvnUrl url = svnUrl();

        PushedRef commit = Check.requireNonNull(node.getCommitInfo());

        // Appends the tree path to the repository URL from the context, so the history is asked
        // for that directory.
        url = url.appendPath(commit.getTree().getPath());

        long offset = commit.getOffset();

        return historyMergeInfo(offset, url);
    }

    private MergeInfo historyMergeInfo(long endRevission, SvnUrl url) throws RepoException {
        // With no provider, the diff client is created with a null authentication manager.
        SVNDiffClient16 svnDiffClient16 = new SVNDiffClient16(authManager(), null);
        try {
            SVNURL urlStr = url.getUrl();
            // SVNKit converts the history of the URL, as of endRevission, into merge-info form,
            // and the resulting map is wrapped in a MergeInfo.
            Map results = svnDiffClient16.getHistoryAsMergeInfo(urlStr,
                    null, SVNRevision.create(endRevission), endRevission, -1, null, null);

            return new MergeInfo(results);
        } catch (SVNException e){
            throw RepoException.wrap(e);
        }
    }

    /**
     * Читаем свойство svn:mergeinfo каталога path в ревизии ref
     */
    private MergeInfo readMergeInfo(String path, long ref) throws RepoException {

        SVNProperties values = new SVNProperties();

        SVNRepository repository = null;
        try {
            repository = createRepository();
            // A null entry handler means no entries are handled; the call is used only to fill
            // values with the directory's properties at that revision.
            repository.getDir(path, ref, values, (ISVNDirEntryHandler) null);

            // When the property is absent, getStringValue gives null and that null is what
            // MergeInfo.parse receives.
            String mergeInfo = values.getStringValue("svn:mergeinfo");
            return MergeInfo.parse(mergeInfo);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        } finally {
            // The session is closed even when getDir fails, since each read creates its repository
            // through createRepository.
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    private SVNRepository createRepository() {
        SVNRepository repository = context.getUncachedRepository();
        configureAuth(repository);

        return repository;
    }

    private void configureAuth(SVNRepository repository) {
        // Without a provider, no authentication manager is set on the repository.
        if (auth == null) {
            return;
        }

        ISVNAuthenticationManager manager = authManager();
        repository.setAuthenticationManager(manager);
    }

    private ISVNAuthenticationManager authManager() {
        if (auth == null) {
            return null;
        }

        auth.isAuthPromptDisabled();

        return auth.getAuthenticationManager();
    }

    private SvnUrl svnUrl() {
        return context.getUrl();
    }

}
