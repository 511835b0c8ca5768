/*
 * Finds two SVN URLs for a branch, HEAD by default: the head URL and the tracking URL, which
 * getHead and getTracking obtain through ensureLoaded and load. When the SVN layout lists no
 * remotes, the head comes from the url of the only remote subsection in the SVN config, and
 * tracking comes from resolving that head. Otherwise both come from a commit view opened on the
 * blob resolved for the branch name. forceFlag is passed to both head resolutions.
 */
package app.soldevel;

import app.errors.ConfigException;
import app.errors.RepoException;
import app.repo.ops.BranchName;
import app.repo.ops.EntryKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SvnUrl;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class SvnSubmoduleHelper {

    public static final String remoteName = "remote";

    private final RepoContext config;
    private final BranchName branchName;
    private SvnUrl remoteHead;
    private SvnUrl remoteTracking;
    private boolean loaded;
    private boolean forceFlag;

    public SvnSubmoduleHelper(RepoContext config, boolean force) {
        this(config, BranchName.HEAD, force);
    }

    public SvnSubmoduleHelper(RepoContext config, BranchName branchName, boolean force) {
        this.config = config;
        this.forceFlag = force;

        forceFlag = force;
        loaded = false;
        this.branchName = branchName;
    }

    public SvnUrl getHead() throws RepoException {
        ensureLoaded();
        return remoteHead;
    }

    public SvnUrl getTracking() throws RepoException {
        ensureLoaded();
        return remoteTracking;
    }

    private void ensureLoaded() throws RepoException {
        if (loaded)
            return;

        load();
    }

    private void load() throws RepoException {

        if (config.getSvnLayout().getRemotes().size() == 0) {
            loadWithoutLayout();
        } else {
            loadWithLayout();
        }
    }

    private void loadWithoutLayout() throws ConfigException {

        // Null when the config has zero or several remote subsections, has no url, or uses a
        // scheme other than ssh, http or https; fetchRemoteRef then returns null as well.
        remoteHead = findRemoteUrl();

        try {
            remoteTracking = fetchRemoteRef(remoteHead);
        } catch (RepoException e) {
            remoteTracking = null;
        }
    }

    private SvnUrl findRemoteUrl() throws ConfigException {
        Set remoteIds = config.getSvnConfig().getSubsections(remoteName);

        if (!isSingle(remoteIds))
            return null;

        String remoteNameString = firstElement(remoteIds);
        String remoteUrl = config.getSvnConfig().getString(remoteName, remoteNameString, "url");

        if (remoteUrl == null)
            return null;

        return buildRemoteRef(remoteUrl);
    }

    private String firstElement(Collection aCollection) {
        Iterator iterator = aCollection.iterator();
        Check.check(iterator.hasNext());
        return (String)iterator.next();
    }

    private boolean isSingle(Collection aCollection) {
        return aCollection.size() == 1;
    }

    // Only ssh and http remotes are mapped to an SVN url
    private SvnUrl buildRemoteRef(String remoteUrl) throws ConfigException {
        if (isSshUrl(remoteUrl)) {
            return SvnUrl.parseEncoded("svn+" + remoteUrl);
        }

        if (isHttpUrl(remoteUrl)) {
            return SvnUrl.parseEncoded(remoteUrl);
        }

        return null;
    }

    private boolean isHttpUrl(String remoteUrl) {
        return remoteUrl.startsWith("http://") || remoteUrl.startsWith("https://");
    }

    private boolean isSshUrl(String remoteUrl) {
        return remoteUrl.startsWith("ssh://");
    }

    private void loadWithLayout() throws RepoException {
        ObjectRef tree = config.resolveBlob(branchName);
        BranchSyncState commitView = config.openCommitView(tree);

        commitView.countCommits();

        // The head is the view's own remote info, and tracking is resolved from the remote entry
        // the view requires.
        BranchEntry remote = commitView.requireRemote();
        remoteHead = commitView.getRemoteInfo();
        remoteTracking = remoteUrlOf(remote);
    }

    private SvnUrl remoteUrlOf(BranchEntry branch) throws RepoException {
        // Resolves with true as the first flag, whereas fetchRemoteRef passes false for the entry
        // it builds.
        return config.openRemote(branch).resolveHead(true, forceFlag);
    }

    private SvnUrl fetchRemoteRef(SvnUrl remoteHead) throws RepoException {
        if (remoteHead == null)
            return null;

        // Builds a BRANCH entry for the head URL under the INITIAL layout, whose only spec is the
        // git-svn one.
        BranchEntry remoteBranch = new BranchEntry(EntryKind.BRANCH, remoteHead, Layout.INITIAL, null, null, false);
        return config.openRemote(remoteBranch).resolveHead(false, forceFlag);
    }

}
