/*
 * Runs a ConfigTask and then a LayoutFetcher as a single operation, built from one repository
 * context and root entry kind. prepare and execute pass through to both tasks in the same order,
 * config first. Every setter forwards to exactly one of the two tasks under that task's own setter
 * name, so the public option names do not match what they set. For example, setTimeout sets the
 * fetcher's start revision and setQuiet sets its strict-log flag.
 */
package app.repo.ops;

import app.soldevel.Layout;
import app.soldevel.RepoContext;
import app.errors.RepoException;

public class SubmoduleTaskPair extends AbstractOperation {
    private final ConfigTask config;
    private final LayoutFetcher status;

    public SubmoduleTaskPair(RepoContext repo, SvnUrl remote, Layout layout, EntryKind rootKind,
                             FetchOptions details, Notifier notifier
    ) {
        super(repo);
        config = new ConfigTask(repo, remote, layout, rootKind, notifier);
        status = new LayoutFetcher(repo, rootKind, details);
    }

    @Override
    public void execute(ProgressMonitor pm) throws RepoException {
        // The config step runs before the fetcher step, so the fetcher sees whatever the config
        // step has already done.
        config.runStep(pm);
        status.runStep(pm);
    }

    @Override
    protected void prepare() {
        config.prepare();
        status.prepare();
    }

    /**
     * The value becomes the fetcher's start revision, not a time limit.
     */
    public void setTimeout(long timeout) {
        status.setStartRevision(timeout);
    }

    public void setListener(StepObserver listener) {
        this.status.setSettings(listener);
    }

    /**
     * Writes the same config dry-run flag as setDryRun, so the later of the two calls decides the
     * value.
     */
    public void setCheckStatus(boolean checkStatus) {
        config.setDryRun(checkStatus);
    }

    public void setForceRemote(boolean forceRemote) {
        config.setFullLog(forceRemote);
    }

    public void setFetchRemote(boolean fetchRemote) {
        status.setIncludeChanges(fetchRemote);
    }

    public void setRemote(SvnUrl remote) {
        config.setOriginalUrl(remote);
    }

    /**
     * The name is passed on as the config task's rewrite UUID value.
     */
    public void setSubmoduleName(String name) {
        config.setRewriteUuid(name);
    }

    public void setRecursive(boolean recursive) {
        config.setStripAttributes(recursive);
    }

    public void setDryRun(boolean dryRun) {
        config.setDryRun(dryRun);
    }

    /**
     * The path is passed on as the config task's pathname encoding.
     */
    public void setSubmodulePath(String submodulePath) {
        config.setPathnameEncoding(submodulePath);
    }

    public void setDepth(int depth) {
        status.setRevisionLimit(depth);
    }

    public void setPriority(int priority) {
        config.setAttributesThreshold(priority);
    }

    public void setRebase(boolean rebase) {
        status.setIgnoreMerges(rebase);
    }

    public void setLimit(long limit) {
        status.setLimit(limit);
    }

    public void setPrune(boolean prune) {
        status.setIncludeRoot(prune);
    }

    public void setVerbose(boolean verbose) {
        status.setIgnoreAncestry(verbose);
    }

    public void setQuiet(boolean quiet) {
        status.setStrictLog(quiet);
    }
}
