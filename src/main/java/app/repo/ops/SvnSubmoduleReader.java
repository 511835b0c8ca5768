/*
 * Collects svn submodule definitions from the working copy's git-svn modules file and from the
 * index entries for ".gitsvnextmodules", stores them in a StepPlan, and passes each selected entry
 * to the SubmoduleReinitHandler. readConfig scans the file for merge conflict markers and parses
 * it only when none are found. It then parses the blob of each index stage. Every definition
 * becomes a SubmoduleStatus, and the status is checked against the nested working copy only when
 * checkStatus is on. Selection is by name or by path, never both, and with neither set every
 * definition is selected. The SvnSubmoduleHelper is created lazily and keeps the forceRemote value
 * current at that moment.
 */
package app.repo.ops;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;

import app.soldevel.BranchEntry;
import app.soldevel.Check;
import app.soldevel.CommitEntry;
import app.soldevel.CommitInfo;
import app.soldevel.ExternalDefinition;
import app.soldevel.IoUtils;
import app.soldevel.Layout;
import app.soldevel.RepoContext;
import app.soldevel.SubmoduleList;
import app.soldevel.SvnSubmoduleHelper;
import app.soldevel.ExternalUrl;
import app.errors.ConfigException;
import app.errors.RepoException;

public class SvnSubmoduleReader extends AbstractOperation {
    // parameters
    private String submoduleName = null;
    private String submodulePath;
    /**
     * Handler invoked for each selected submodule during execute; it can be replaced through
     * setMode.
     */
    private SubmoduleReinitHandler updateMode = SubmoduleReinitHandler.DEFAULT;
    private boolean checkStatus = false;
    /**
     * Read when the helper is first created and on every getRevisionInfoAt call. Changing it after
     * the helper exists does not affect the helper.
     */
    private boolean forceRemote;

    // results
    private StepPlan config;

    /**
     * Created on first use by helper() and reused for all later URL resolution.
     */
    private SvnSubmoduleHelper svnHelper;

    public SvnSubmoduleReader(RepoContext repo){
        super(repo);
        this.submodulePath = null;
    }

    @Override
    protected void prepare() {
        // Name and path selection are mutually exclusive; each setter clears the other field to
        // keep this true.
        Check.check(submoduleName == null || submodulePath == null);
    }

    /**
     * Sets the desired update strategy
     */
    public void setMode(SubmoduleReinitHandler updateMode) {
        this.updateMode = updateMode;
    }

    /**
     * If set to true, the status of each submodule is checked as well.
     * Default is false.
     */
    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    public void setForceRemote(boolean forceRemote) {
        this.forceRemote = forceRemote;
    }

    /**
     * sets the name of the svn submodule to be operated with. <tt>null</tt> means all.
     * Resets the submodule path.
     */
    public void setSubmoduleName(String submoduleName) {
        this.submoduleName = submoduleName;
        this.submodulePath = null;
    }

    /**
     * sets the path of the svn submodule to be operated with. <tt>null</tt> means all.
     * Resets the submodule name.
     */
    public void setSubmodulePath(String submodulePath) {
        this.submodulePath = submodulePath;
        this.submoduleName = null;
    }

    @Override
    protected void execute(ProgressMonitor pm) throws RepoException {

        // read current git and svn state
        this.config = readConfig(repo);

        // Records whether any target matched, so that an unmatched name or path can be reported
        // afterwards.
        boolean actionPerformed = false;

        // Each element of the pick list is a SubmoduleStatus.
        List targets = this.config.getPickList();

        for (Iterator it = targets.iterator(); it.hasNext();) {
            SubmoduleStatus submoduleStatus = (SubmoduleStatus) it.next();
            // This local variable shadows the config field, which still holds the StepPlan.
            ExternalDefinition config = submoduleStatus.getTarget();

            if (isSelected(config)) {
                actionPerformed = true;
                updateMode.handle(submoduleStatus, config, submoduleStatus.getRevision());
            }
        }
        // Warns only when definitions exist but none matched. An empty list produces no warning,
        // and with no selector every entry matches, so this never fires.
        if (!targets.isEmpty() && !actionPerformed) {
            if (this.submoduleName != null) {
                Check.getLogger().warn("Couldn't find svn submodule named \"" + this.submoduleName + "\"");
            }
            if (this.submodulePath != null) {
                Check.getLogger().warn("Couldn't find svn submodule with path \"" + this.submodulePath + "\"");
            }
        }
    }

    public StepPlan getConfig() {
        // Before the first execute, callers get StepPlan.EMPTY instead of null.
        return this.config == null ? StepPlan.EMPTY : this.config;
    }

    /**
     * Name takes precedence: when it is set, only getName is compared, using exact String.equals.
     * For example, a submodulePath of "lib/a" matches only a definition whose getPath() is exactly
     * "lib/a".
     */
    public boolean isSelected(ExternalDefinition note) {
        if (submoduleName == null && submodulePath == null) {
            return true;
        } else if (submoduleName != null) {
            return submoduleName.equals(note.getName());
        } else if (submodulePath != null) {
            return submodulePath.equals(note.getPath());
        }
        return false;
    }

    private StepPlan readConfig(RepoContext gitRepository) throws RepoException {

        File raw = gitRepository.getWorkingCopy().getGitSvnModulesFile();

        // raw svn config
        List svnSubmodules;
        boolean conflict;

        // A missing file is handled like a conflicted one: svnSubmodules is null and conflict is
        // true.
        if (!raw.isFile()) {
            svnSubmodules = null;
            conflict = true;
        } else {
            byte[] contents = IoUtils.readFileBytes(raw);
            // Conflict markers are checked before parsing, so a file with unresolved merge markers
            // is never parsed.
            conflict = hasConflictMarkers(contents);

            if (conflict) {
                svnSubmodules = null;
            } else {
                svnSubmodules = parseSubmodules(contents);
            }
        }

        // list of submodule definitions for different stages
        List base = null;
        List head = null;
        List other = null;
        List index = null;

        List reader = readIndexEntries(gitRepository);

        for (Iterator it = reader.iterator(); it.hasNext(); ) {
            DirCacheEntry entry = (DirCacheEntry) it.next();

            List config = loadBlobSubmodules(gitRepository, entry);
            // In git's index numbering, stage 0 is the merged entry, 1 the common ancestor, 2 ours
            // and 3 theirs. If several entries share a stage, the last one read wins.
            switch (entry.getStage()) {
                case 0:
                    index = config;
                    break;
                case 1:
                    base = config;
                    break;
                case 2:
                    head = config;
                    break;
                case 3:
                    other = config;
                    break;
                // Any stage outside 0–3 is logged and its parsed list is dropped.
                default:
                    Check.getLogger().warn("Unknown index stage " + entry.getStage()
                        + " for entry " + entry.getPathString()
                        + " for repository at " + gitRepository.getWorkingCopy().getWorkTree()
                    );
                    break;
            }
        }

        return new StepPlan(conflict, svnSubmodules, base, head, other, index);
    }

    /**
     * Returns true at the first line that starts with seven '<', '>' or '=' characters, which are
     * the markers git writes into conflicted files. Bytes are decoded with the platform default
     * charset. An IOException becomes a ConfigException, and the reader is closed on every path.
     */
    private boolean hasConflictMarkers(byte[] data) throws ConfigException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("<<<<<<<")
					|| line.startsWith(">>>>>>>")
					|| line.startsWith("=======")) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			throw new ConfigException(e);
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}

    /**
     * A failure in readBlob propagates. A parse failure is logged and gives null, so one bad stage
     * does not stop the other stages from being read.
     */
    private List loadBlobSubmodules(RepoContext repo, DirCacheEntry entry) throws RepoException {
        // The entry's object id must yield a non-null ref, or the check fails.
        ObjectRef blobId = Check.requireNonNull(ObjectRef.fromNonZero(entry.getObjectId()));

        byte[] gitSubmoduleConfig = repo.readBlob(blobId);

        try {
            return parseSubmodules(gitSubmoduleConfig);
        } catch (RepoException e) {
            Check.getLogger().error("Unable to load submodules from the blob " + blobId +
                " for repository at " + repo.getWorkingCopy().getWorkTree(), e);
            return null;
        }
    }

    private List readIndexEntries(RepoContext gitRepository) {
        Repository repository = gitRepository.getRepository();

        // A bare repository has no index to read, so no entries are returned.
        if (gitRepository.isBare()) {
            return Collections.emptyList();
        }

        DirCache indexReader;
        try {
            indexReader = DirCache.read(repository.getIndexFile(), repository.getFS());
        } catch (IOException e) {
            // An unreadable index is logged and treated as having no submodule entries, instead of
            // failing the whole read.
            Check.getLogger().error("Unable to load submodules from the index for repository at " +
                gitRepository.getWorkingCopy().getWorkTree(), e);
            return Collections.emptyList();
        }

        // A negative result means the path is not in the index.
        int start = indexReader.findEntry(".gitsvnextmodules");

        if (start < 0) {
            return Collections.emptyList();
        }

        // nextEntry skips past all stages of the same path. For example, stages 1, 2 and 3 at
        // positions 10, 11 and 12 give an end of 13, and the loop reads three entries.
        int end = indexReader.nextEntry(start);

        List entries = new ArrayList(end - start);

        for (int i = start; i < end; i++) {
            DirCacheEntry entry = indexReader.getEntry(i);

            // only regular and executable files are accepted
            boolean isFile = FileMode.REGULAR_FILE.equals(entry.getFileMode())
                || FileMode.EXECUTABLE_FILE.equals(entry.getFileMode());

            // Gitlinks, symlinks and other modes are logged and skipped, so only file blobs reach
            // the parser.
            if (!isFile) {
                Check.getLogger().warn("Index contains a record of .gitsvnextmodules " +
                    "with mode " + entry.getFileMode().toString() + ", skipping");
                continue;
            }

            entries.add(entry);
        }

        return entries;
    }

    private List parseSubmodules(byte[] contents) throws RepoException {
        SubmoduleList subs = new SubmoduleList();
        // URLs in the content are interpreted through the repository's svn URL mapper.
        subs.parseBytes(contents, repo.getSvnUrlMapper());
        return collectSubmodules(subs);
    }


    /**
     * Wraps each parsed definition in a SubmoduleStatus, in the list's iteration order.
     */
    private List collectSubmodules(SubmoduleList conf) {
        List submoduleObjects = new ArrayList();

        for (Iterator it = conf.iterator(); it.hasNext();) {
            ExternalDefinition config = (ExternalDefinition) it.next();
            submoduleObjects.add(buildSubmodule(config));
        }

        return submoduleObjects;
    }

    /**
     * Every definition yields a status, and a failure gives UNKNOWN instead of an exception. A
     * RepoException from resolveUrl leaves the URL null. resolveUrl also returns null on a
     * ConfigException, and in that case the status check still runs with a null URL.
     */
    private SubmoduleStatus buildSubmodule(ExternalDefinition config) {
        SvnUrl url;
        try {
            url = resolveUrl(config);
        } catch (RepoException e) {
            return new SubmoduleStatus(StatusType.UNKNOWN, config, null, null, null, false, false);
        }

        if (!checkStatus) {
            return new SubmoduleStatus(StatusType.UNKNOWN, config, url, null, null, false, false);
        }

        try {
            return computeStatus(config, url);
        } catch (RepoException e) {
            Check.getLogger().error("An error occured while checking status of svn submodule \""
                + config.getName() + "\" at " + config.getPath(), e);
            return new SubmoduleStatus(StatusType.UNKNOWN, config, url, null, null, false, false);
        }
    }

    /**
     * Returns false if either layout or either URL is null, or if the roots differ. Otherwise
     * Layout.sameBranchRefs is tried in both argument orders, and a match in either direction
     * counts.
     */
    public static boolean sameLocation (
        SvnUrl first, Layout firstLayout, SvnUrl second, Layout secondLayout
    ) {
        if (firstLayout == null || secondLayout == null)
            return false;
        if (second == null || first == null)
            return false;

        if (!SvnUrl.sameRoot(first, second))
            return false;
        if (Layout.sameBranchRefs(first, firstLayout, second, secondLayout)) {
            return true;
        } else if (Layout.sameBranchRefs(second, secondLayout, first, firstLayout)) {
            return true;
        }

        return false;
    }


    private SubmoduleStatus computeStatus(ExternalDefinition config, SvnUrl url) throws RepoException {
        // getWorkTreeFile may return null for the normalized path. That case is logged and
        // reported as NOT_INITIALIZED without opening anything.
        File target = repo.getWorkingCopy().getWorkTreeFile(repo.getSvnUrlMapper().normalize(config.getPath()));
        boolean strict = config.isStrict();

        if (target == null) {
            Check.getLogger().warn("Attepting to access to path " + config.getPath() +
                ", status is set to \"not initialized\"");
            return new SubmoduleStatus(StatusType.NOT_INITIALIZED, config, url, null, null, strict, false);
        }

        // Opens a context for the nested directory that shadows the repo field; the finally block
        // closes it on every path.
        RepoContext repo = this.repo.withDirectory(target);

        try {
            if (!repo.workingCopyExists()) {
                return new SubmoduleStatus(StatusType.NOT_INITIALIZED, config, url, null, null, strict, false);
            }

            // A nested copy with no svn remote for the definition's finder counts as not
            // initialized.
            BranchEntry subRemote = repo.getSvnLayout().getRemote(config.getObjectFinder());

            if (subRemote == null) {
                return new SubmoduleStatus(StatusType.NOT_INITIALIZED, config, url, null, null, strict, false);
            }

            // Statuses are checked in order: no HEAD gives NO_HEAD, and a HEAD equal to the
            // expected commit gives OK. A null expected commit never equals a non-null HEAD. After
            // that, a null URL gives URL_MISMATCH, a URL at the same location gives SWITCHED, and
            // anything else gives URL_MISMATCH.
            ObjectRef head = repo.findBlob(BranchName.HEAD);
            ObjectRef commit = resolveCommit(repo, config);
            boolean pushed = repo.isLinked(subRemote.getRemoteName());

            if (head == null) {
                return new SubmoduleStatus(StatusType.NO_HEAD, config, url, null, commit, strict, pushed);
            }
            if (head.equals(commit)) {
                return new SubmoduleStatus(StatusType.OK, config, url, head, commit, strict, pushed);
            }

            if (url == null) {
                return new SubmoduleStatus(StatusType.URL_MISMATCH, config, url, head, commit, strict, pushed);
            }

            if (sameLocation(url, config.getRevisionSpec(), subRemote.getEffectiveUrl(), subRemote.getBranchConfig())) {
                return new SubmoduleStatus(StatusType.SWITCHED, config, url, head, commit, strict, pushed);
            }
            return new SubmoduleStatus(StatusType.URL_MISMATCH, config, url, head, commit, strict, pushed);
        } finally {
            repo.close();
        }
    }

    /**
     * Only a ConfigException is turned into null; any other RepoException propagates to
     * buildSubmodule.
     */
    private SvnUrl resolveUrl(ExternalDefinition config) throws RepoException {
        ExternalUrl spec = config.getUrl();
        try {
            return spec.resolve(helper(), config.getOwner());
        } catch (ConfigException e) {
            return null;
        }
    }

    private SvnSubmoduleHelper helper() {
        if (this.svnHelper == null) {
            this.svnHelper = new SvnSubmoduleHelper(repo, forceRemote);
        }
        return this.svnHelper;
    }

    /**
     * Revision -1 means the latest fetched revision. For example, with 120 fetched, -1 targets
     * 120, 100 targets 100, and 150 gives null because it has not been fetched yet. A last-fetched
     * revision of 0 or less also gives null.
     */
    private ObjectRef resolveCommit(RepoContext repo, ExternalDefinition config) throws RepoException {
        SvnUrl remote = resolveRemote(config);

        if (remote == null) {
            return null;
        }

        EntryKind finder = config.getObjectFinder();
        BranchEntry gitRemote = repo.getSvnLayout().getRemote(finder);
        if (gitRemote == null) {
            return null;
        }

        CommitInfo head = repo.openRemote(gitRemote);
        long maxRevision = head.getLastFetchedRevision();
        if (maxRevision <= 0) {
            return null;
        }

        long target;
        if (config.getRevision() == -1) {
            target = maxRevision;
        } else if (maxRevision < config.getRevision()) {
            return null;
        } else {
            target = config.getRevision();
        }

        return resolveCommitAt(repo, head, remote, target);
    }

    /**
     * Resolves the submodule url and appends the path of its target branch.
     */
    private SvnUrl resolveRemote(ExternalDefinition config) throws RepoException {
        ExternalUrl spec = config.getUrl();

        String name = config.getOwner();

        // Unlike resolveUrl, resolve failures are not caught here. The target branch path is
        // appended to the resolved URL.
        return spec.resolve(helper(), name).appendPath(config.getTarget().getPath());
    }

    /**
     * Returns null when no remote matches the URL or when the revision lookup throws, so either
     * failure shows up as "no expected commit" and never reaches the caller as an error.
     */
    private ObjectRef resolveCommitAt(RepoContext repo, CommitInfo remote, SvnUrl url, long revision) throws RepoException {
        CommitEntry latest = repo.findMatchingRemote(url);
        if (latest == null) {
            return null;
        }

        try {
            return remote.getRevisionInfoAt(latest.getInfo().toRef(), forceRemote).getCommitAtOrAfter(revision);
        } catch (RepoException e) {
            return null;
        }
    }


}
