/*
 * Rewrites the git-svn submodules file from the current definitions. It first runs an
 * SvnSubmoduleReader with status checking, then either appends one new definition (create) or
 * rebuilds the list, replacing the entries matched by name or path. Each new or changed definition
 * is filled in from its nested working copy by running a RemoteFetchTask with a
 * ReconfigureCallback. If that callback leaves the written flag unset, addRepository fills the
 * definition instead. Nothing is saved when no entry matches. initialize clears name, path
 * (through setName), create and newPath, but not newUrl or newBranch.
 */
package app.repo.ops;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.soldevel.BranchEntry;
import app.soldevel.Check;
import app.soldevel.ExternalBuilder;
import app.soldevel.ExternalDefinition;
import app.soldevel.Layout;
import app.soldevel.RepoContext;
import app.soldevel.SubmoduleList;
import app.soldevel.SvnSubmoduleHelper;
import app.soldevel.ExternalUrl;
import app.errors.ConfigException;
import app.errors.RepoException;

public class SvnSubmoduleWriter extends AbstractOperation {
    private String name;
    private String path;
    private String newPath;
    private String newBranch;
    private boolean create;
    private String newUrl;
    /**
     * Created on first use with forceRemote set to true, then reused.
     */
    private SvnSubmoduleHelper helper;

    public SvnSubmoduleWriter(RepoContext context) {
        super(context);
    }

    @Override
    protected void execute(ProgressMonitor monitor) throws RepoException {
        // buildConfig returns null when no entry matched; in that case the file is left untouched.
        SubmoduleList config = buildConfig(readSubmodules(monitor));

        if (config != null) {
            writeConfig(config);
        }
    }

    @Override
    protected void prepare() {
        Check.check(name == null || path == null);
    }

    @Override
    protected void initialize() {
        setName((String) null);
        setCreate(false);
        setNewPath((String) null);
    }

    public void setName(String name) {
        this.name = name;
        this.path = null;
    }

    public void setPath(String path) {
        this.path = path;
        this.name = null;
    }

    public void setNewUrl(String newUrl) {
        this.newUrl = newUrl;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }

    public void setNewBranch(String newBranch) {
        this.newBranch = newBranch;
    }

    private SubmoduleList buildConfig(List submodules) throws RepoException {
        SubmoduleList configuration;
        // Create mode ignores the name and path selectors and builds the new entry only from
        // newPath, newBranch and newUrl.
        if (create) {
            configuration = this.rewriteAll(submodules);
        } else {
            configuration = this.rewriteMatching(submodules);
        }
        return configuration;
    }

    private void writeConfig(SubmoduleList config) throws RepoException {
        File file = repo.getWorkingCopy().getGitSvnModulesFile();
        config.save(file, repo);
    }

    private List readSubmodules(ProgressMonitor monitor) throws RepoException {
        SvnSubmoduleReader snapshot = loadConfigRepo(monitor);
        return snapshot.getConfig().getPickList();
    }

    private SvnSubmoduleReader loadConfigRepo(ProgressMonitor monitor) throws RepoException {
        SvnSubmoduleReader snapshot = new SvnSubmoduleReader(repo);
        // Status checking is required, because applyStatusAction branches on the real status.
        // Without it, every entry would be UNKNOWN and reach Check.fail.
        snapshot.setCheckStatus(true);
        snapshot.perform(monitor);
        return snapshot;
    }

    private SubmoduleList rewriteAll(List submodules) throws RepoException {
        // newPath is checked against existing names and newBranch against existing paths, matching
        // how newSubmoduleEntry uses them. For example, a newPath of "ext" fails if any definition
        // is named "ext".
        ensureUnique(submodules, newPath, newBranch);
        return appendSubmodule(submodules, newSubmoduleEntry(StatusType.UNKNOWN));
    }

    /**
     * Existing definitions are copied in their current order, and the new one is added last.
     */
    private SubmoduleList appendSubmodule(List current, ExternalDefinition definition) {
        SubmoduleList result = new SubmoduleList();
        for (Iterator it = current.iterator(); it.hasNext(); ) {
            SubmoduleStatus submodule = (SubmoduleStatus) it.next();
            result.add(submodule.getTarget());
        }
        result.add(definition);
        return result;
    }

    /**
     * Starts from default builder values and applies only the non-null new settings. newBranch
     * then serves as the path used to find the nested working copy.
     */
    private ExternalDefinition newSubmoduleEntry(StatusType status) throws RepoException {
        ExternalBuilder b = ExternalBuilder.defaults();
        if (newUrl != null) {
            b.setOwner(newUrl);
        }
        if (newBranch != null) {
            b.setPath(newBranch);
        }
        if (newPath != null) {
            b.setName(newPath);
        }
        return updateSubmodule(b, status, newPath, newBranch);
    }

    /**
     * Every target is kept: matched ones are rebuilt and the others are copied as they are. With
     * both name and path null, nothing matches, so null is returned and nothing is written.
     */
    private SubmoduleList rewriteMatching(List targets) throws RepoException {
        SubmoduleList updated = new SubmoduleList();
        boolean found = false;

        for (Iterator it = targets.iterator(); it.hasNext(); ) {
            SubmoduleStatus svnSubmodule = (SubmoduleStatus) it.next();

            if (matchesNameOrPath(svnSubmodule, name, path)) {
                found = true;
                updated.add(reconfigureOne(svnSubmodule));
            } else {
                updated.add(svnSubmodule.getTarget());
            }
        }

        if (!found) {
            Check.getLogger().info("Couldn't find a submodule to reconfigure");
            return null;
        }

        return updated;
    }

    /**
     * The original name and path are used to find the nested copy and in messages, even when
     * applyOverrides has changed them in the builder. The builder is changed in place, so the
     * result of build() includes both the overrides and the status-based settings.
     */
    private ExternalDefinition reconfigureOne(SubmoduleStatus svnSubmodule) throws RepoException {
        ExternalDefinition definition = svnSubmodule.getTarget();

        ExternalBuilder builder = applyOverrides(
            ExternalBuilder.fromExternal(definition)
        );

        return applyStatusAction(svnSubmodule.getSource(), builder,
            definition.getName(), definition.getPath()
        ).build();
    }

    private ExternalBuilder applyOverrides(ExternalBuilder builder) {
        if (newPath != null) {
            builder.setName(newPath);
        }

        if (newUrl != null) {
            builder.setOwner(newUrl);
        }

        if (newBranch != null) {
            builder.setPath(newBranch);
        }

        return builder;
    }

    /**
     * OK keeps only the overrides. NOT_INITIALIZED and NO_HEAD stop the whole rewrite with an
     * exception. SWITCHED and URL_MISMATCH refill the builder from the nested copy. UNKNOWN has no
     * break and continues into the default branch.
     */
    private ExternalBuilder applyStatusAction(StatusType type, ExternalBuilder defaults, String name, String path) throws RepoException {
        switch (type) {
            case OK:
                // do nothing
                break;

            case NOT_INITIALIZED:
                throw new RepoException("Cannot update svn submodule \"" + name + "\": it is not initialized");

            case NO_HEAD:
                throw new RepoException("Cannot update svn submodule \"" + name + "\": it has no HEAD commit");

            case SWITCHED:
            case URL_MISMATCH:
                Check.getLogger().info("Altering svn submodule \"" + name + "\" configuration");
                updateSubmodule(defaults, type, name, path);
                break;

            case UNKNOWN:
                Check.fail("Status type " + type + " is not supported yet in svn submodule reconfiguration");

            default:
                Check.fail("Unknown status type " + type + " of svn submodule \"" + name + "\"");
                break;
        }
        return defaults;
    }

    private ExternalDefinition updateSubmodule(ExternalBuilder builder, StatusType type, String name, String path) throws RepoException {
        // The path is normalized with the svn URL mapper before being resolved under the work
        // tree, and a null result stops the update.
        File location = repo.getWorkingCopy().getWorkTreeFile(repo.getSvnUrlMapper().normalize(path));

        if (location == null) {
            throw new RepoException("Attempting to access to " + path + ", not updating such submodule");
        }

        RepoContext existing = RepoContext.openWorkingCopy(location, null, repo.getOptions());


        try {
            // A one-element array passed to the callback and read after the fetch. If it is still
            // false, addRepository fills the builder instead.
            boolean[] written = {false};

            RemoteFetchTask refresh = new RemoteFetchTask(existing);
            // Forces a remote fetch and leaves out local data, so the callback sees the remote
            // side of the nested copy.
            refresh.setForceRemote(true);
            refresh.setIncludeLocal(false);
            refresh.setReportSink(new ReconfigureCallback(this, builder, type, name, existing, written));

            refresh.perform(ProgressMonitor.DEFAULT);

            if (!written[0]) {
                addRepository(builder, name, existing);
            }

            return builder.build();
        } finally {
            // The nested context is closed even when the fetch or addRepository throws.
            existing.close();
        }
    }

    /**
     * Requires exactly one svn remote, so a copy with zero or two remotes is rejected. It fills
     * the builder as NO_HEAD with no unpushed commits, the remote's trunk as target, and revision
     * -1, which the reader treats as the latest fetched revision.
     */
    private void addRepository(ExternalBuilder definition, String name, RepoContext nested) throws RepoException {
        Collection branches = nested.getSvnLayout().getRemotes();

        if (branches.size() != 1) {
            throw new RepoException("Cannot add repository at " + nested.getWorkingCopy().getWorkTree() +
                " as a submodule: its has " + branches.size() + " svn remotes");
        }

        Iterator it = branches.iterator();

        Check.check(it.hasNext());
        BranchEntry remote = (BranchEntry) it.next();

        long pushed = 0;
        long latest = -1;

        fillConfig(definition, StatusType.NO_HEAD,
            remote.getRemoteName(), pushed,
            remote.getBranchConfig().getTrunk(), latest,
            name, nested
        );
    }

    /*pp*/ final void fillConfig(ExternalBuilder builder, StatusType status, EntryKind finder, long pushed, Branch target, long revision, String name, RepoContext nested) throws RepoException {
        // Rejects a submodule with unpushed commits (a non-zero pushed) and one with a null target
        // branch. Only after both checks does it set the revision, finder, layout and target
        // branch. The URL is handled as follows: create mode sets a spec relative to the tracking
        // URL, URL_MISMATCH sets the remote's absolute URL, and otherwise the URL is left alone
        // and the status must be SWITCHED or NO_HEAD. Create mode takes precedence over status.
        if (pushed != 0) {
            throw new RepoException("Cannot update svn submodules configuration file: svn submodule \"" +
                name + "\" has unpushed local commits");
        }

        if (target == null) {
            throw new RepoException("Bad HEAD commit of the svn submodule \"" +
                name + "\": git branch " + target + " contradict the repository layout");
        }

        BranchEntry remote = findRemote(nested, finder);
        Layout layout = remote.getBranchConfig();

        builder.setRevision(revision);
        builder.setObjectFinder(finder);
        builder.setRevisionSpec(layout);
        builder.setTarget(resolveBranch(nested, finder, target));


        if (create) {
            builder.setUrl(buildUrlSpec(remote));
        } else if (status == StatusType.URL_MISMATCH) {
            builder.setUrl(buildDetachedUrlSpec(remote));
        } else {
            Check.check(status == StatusType.SWITCHED || status == StatusType.NO_HEAD);
        }
    }

    /**
     * When the nested copy has an svn root, a BranchEntry named "backup-remote" is built from its
     * svn state; otherwise the layout's required remote for the finder is used.
     */
    private BranchEntry findRemote(RepoContext nested, EntryKind finder) throws RepoException {
        if (nested.hasSvnRoot()) {
            return new BranchEntry(nested, finder, nested.getSvnState(), "backup-remote");
        }
        return nested.getSvnLayout().getRequiredRemote(finder);
    }

    /**
     * In the svn-root case, the detached branch recorded in the svn state replaces the given
     * branch, and a missing one is a ConfigException. Otherwise the given branch is returned
     * unchanged.
     */
    private Branch resolveBranch(RepoContext nested, EntryKind finder, Branch currentLocal) throws RepoException {
        if (nested.hasSvnRoot()) {
            Branch value = nested.getSvnState().getDetachedBranch(finder);
            if (value == null) {
                throw new ConfigException("Incorrect detached state of the repsoritory at \"" +
                    nested.getWorkingCopy().getWorkTree() + "\": no detachedBranch is specified in the config"
                );
            }
            return value;
        }

        return currentLocal;
    }

    /**
     * The stored spec is relative to the helper's tracking URL instead of holding the remote's
     * full URL.
     */
    private ExternalUrl buildUrlSpec(BranchEntry remote) throws RepoException {
        SvnUrl config = helper().getTracking();
        return ExternalUrl.relative(remote.getEffectiveUrl(), config);
    }

    /**
     * Stores the remote's effective URL in full, with no relative form.
     */
    private ExternalUrl buildDetachedUrlSpec(BranchEntry remote) throws ConfigException {
        return new ExternalUrl(remote.getEffectiveUrl().toString());
    }

    private SvnSubmoduleHelper helper() {
        if (helper == null) {
            helper = new SvnSubmoduleHelper(repo, true);
        }
        return helper;
    }

    private static void ensureUnique(List existing, String name, String path) throws RepoException {
        if (hasDuplicate(existing, name, path)) {
            throw new RepoException("Cannot create an svn submodule : a submodule with such name or path already exists");
        }
    }

    private static boolean hasDuplicate(List existing, String name, String path) {
        return findDuplicate(existing, name, path) != null;
    }

    private static SubmoduleStatus findDuplicate(List existing, String name, String path) {
        for (Iterator it = existing.iterator(); it.hasNext(); ) {
            SubmoduleStatus submodule = (SubmoduleStatus) it.next();
            if (matchesNameOrPath(submodule, name, path)) {
                return submodule;
            }
        }
        return null;
    }

    /**
     * A null name or path never matches, so passing both as null matches no submodule. Either
     * field matching on its own is enough.
     */
    private static boolean matchesNameOrPath(SubmoduleStatus svnSubmodule, String name, String path) {
        ExternalDefinition subConfig = svnSubmodule.getTarget();
        return (name != null && name.equals(subConfig.getName()))
            || (path != null && path.equals(subConfig.getPath()));
    }

}
