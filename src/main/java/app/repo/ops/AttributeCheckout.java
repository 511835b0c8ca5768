/*
 * Points a remote entry at one branch path and fetches a single revision into it, retrying once
 * when the fetched .gitattributes is large. performCheckout backs up the current entry, saves a
 * new entry whose URLs are the old ones extended by the branch path, resolves the target revision
 * and hands off to checkoutWithFallback. That method fetches once. If the saved sync options are a
 * special entry and the .gitattributes blob exceeds sizeLimit, it resets the options in the main
 * and the detached repository, rewrites core.autocrlf, rewinds and clears matching entries and
 * refs, then fetches again. The result may check out a local branch, and the detached ref, branch,
 * revision and commit are recorded in the state.
 */
package app.repo.ops;

import app.soldevel.BranchEntry;
import app.soldevel.BranchResolver;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.GitConfigWrapper;
import app.soldevel.GitSvnConfig;
import app.soldevel.Layout;
import app.soldevel.RemoteConfigs;
import app.soldevel.RepoContext;
import app.repo.tree.EmptyCommitFactory;
import app.repo.tree.ReplayEditor;
import app.errors.RepoException;

import java.io.File;
import java.util.Collection;

public class AttributeCheckout extends AbstractOperation {
	// .gitattributes blobs larger than this trigger a second checkout with some features turned off
	private static long sizeLimit = 128 * 1024;
	/**
	 * The field is static, so the new limit applies to later checks in every instance.
	 */
	public static void setSizeLimit(long sizeLimit) {
		AttributeCheckout.sizeLimit = sizeLimit;
	}
	public static final long DEFAULT_SIZE_LIMIT = 128 * 1024;

	private final EntryKind ref;
	private final Branch remote;
	/**
	 * Used as the revision to fetch, not as a size; -1 asks for the latest revision.
	 */
	private final long expectedSize;
	private final FetchOptions observer;
	/**
	 * runUpdate hands each fetcher options.copy() rather than this object, and applyCheckoutResult
	 * reads the branch to check out from it.
	 */
	private SyncContext options;
	/**
	 * initialize sets this to StepObserver.NONE, so a value from setMode survives only if it is
	 * set after that.
	 */
	private StepObserver mode;

	public AttributeCheckout(RepoContext repository, EntryKind ref,
							   Branch remote, long expectedSize, FetchOptions observer) {
		super(repository);
		this.remote = remote;
		this.ref = ref;
		this.expectedSize = expectedSize;
		this.observer = observer;
		this.options = SyncContext.createDefault();
	}

	@Override
	protected void prepare() {
	}

	@Override
	protected void initialize() {
		mode = StepObserver.NONE;
	}

	public void setMode(StepObserver mode) {
		this.mode = mode;
	}

	public void setOptions(SyncContext options) {
		this.options = options;
	}

	@Override
	protected void execute(ProgressMonitor pm) throws RepoException {
		performCheckout(pm);
	}

	/**
	 * Resets the saved options through ReplayEditor.resetRecursive, stores them in the given
	 * repository's state, writes it, and reopens that repository after the write; returns the
	 * reset options.
	 */
	private Notifier stripAttributes(RepoContext baseRepository, Notifier saved)
			throws RepoException {
		GitSvnConfig state = baseRepository.getSvnState();

		Notifier attrs = ReplayEditor.resetRecursive(saved);
		state.saveSyncOptions(attrs);
		state.save();
		baseRepository.reopen();

		return attrs;
	}

	/**
	 * Clears the revision info of each working file whose path matches a branch spec of the
	 * remote's layout; files without a matching spec are left alone.
	 */
	private void updateEntries(RepoContext repo, CommitInfo trans)
			throws RepoException {
		Layout bindings = trans.getRemoteConfig().getBranchConfig();
		for (BranchName hash: (Collection<BranchName>) repo.listWorkingFiles()) {
			Branch binding = bindings.findSpecForPath(hash);
			if (binding != null)
				trans.getRevisionInfo(hash).clear();
		}
	}

	/**
	 * Deletes each ref that maps to a branch spec of the layout; refs outside the layout stay.
	 */
	private void removeMatchingRefs(RepoContext repo, CommitInfo trans)
			throws RepoException {
		Layout bindings = trans.getRemoteConfig().getBranchConfig();
		for (BranchName ref: (Collection<BranchName>) repo.listRefs()) {
			Branch binding = bindings.findSpecForPath(ref);
			if (binding != null)
				RefUpdateOp.deleteRef(repo, ref);
		}
	}

	/**
	 * Stores 0 as the fetched revision before the second fetch.
	 */
	private void rewind(CommitInfo trans) throws RepoException {
		trans.storeFetchedRevision(0);
	}

	/**
	 * Fetches exactly one revision: start and end are both target, changes are not included and
	 * copies are ignored.
	 */
	private void runUpdate(long target, ProgressMonitor pm) throws RepoException {
		LayoutFetcher fetcher = new LayoutFetcher(repo, ref, observer);
		fetcher.setSyncContext(options.copy());
		fetcher.setProperty(null);
		fetcher.setIncludeChanges(false);
		fetcher.setStartRevision(target);
		fetcher.setEndRevision(target);
		fetcher.setIgnoreCopies(true);
		fetcher.setSettings(mode);
		fetcher.perform(pm);
	}

	private void performCheckout(ProgressMonitor pm) throws RepoException {
		RemoteConfigs configs = repo.getSvnLayout();
		BranchEntry entry = configs.getRequiredRemote(ref);

		CommitInfo trans = repo.openRemote(entry);
		// The current entry is backed up before addRemote replaces it below.
		backupRemote(entry);

		// For example, a URL head ending in /repo plus a remote path of branches/x gives
		// /repo/branches/x.
		SvnUrl newUrl = entry.getUrlHead().appendPath(remote.getPath());
		SvnUrl newRemoteUrl = entry.getRootUrl();
		// A missing root URL stays null rather than gaining the path.
		newRemoteUrl = newRemoteUrl == null ? null : newRemoteUrl.appendPath(remote.getPath());
		// The branch spec loses its path here because both new URLs already end in that path.
		Layout bcfg = new Layout(remote.replacePath(""), null, null);

		BranchEntry newEntry = new BranchEntry(ref, newUrl, bcfg,
				newRemoteUrl, entry.getRewriteUuid(), false);
		configs.addRemote(newEntry);
		configs.save(repo, repo.getSvnConfig(), repo.getSvnState());

		// -1 stands for the latest revision
		long target = expectedSize;
		// A resolved latest revision is used both for the fetch and for the recorded detached
		// revision.
		if (target == -1)
			target = trans.fetchLatestRevision(true);

		checkoutWithFallback(pm, trans, target);

		// Looks up the commit the branch ref points to after the fetch; it becomes the detached
		// commit.
		ObjectRef oc = repo.resolveBlob(remote.toRef());
		updateRef(ref, remote, target, oc);
	}

	private void checkoutWithFallback(ProgressMonitor pm, CommitInfo info, long target)
			throws RepoException {
		runUpdate(target, pm);

		// Read after the first fetch, so it reflects the options that fetch saved.
		Notifier saved = repo.getSvnState().getSyncOptions();
		// Because of &&, the blob size is only read when the options are a special entry.
		if (ReplayEditor.isSpecialEntry(saved)
				&& isAttributesTooLarge(repo, info)) {
			Check.getLogger().info
				(".gitattributes file is too large, trying to turn some features off and perform detached checkout again");

			// The main repository is reset first; the detached repository below is reset from the
			// same original options, while autocrlf is taken from the reset ones.
			Notifier attrs = stripAttributes(repo, saved);
			updateAttributesFrom(repo, saved);
			updateAutocrlf(repo, attrs);
			// The rewind and cleanup must come before the second fetch so it starts from revision
			// 0 without the old entries and refs.
			resetCheckout(repo, info);
			runUpdate(target, pm);
		}

		// Runs once, whether or not the retry happened.
		applyCheckoutResult(repo, info);
	}

	/**
	 * Writes core.autocrlf to match the options and saves the config; returns the value written.
	 */
	private boolean updateAutocrlf(RepoContext baseRepository, Notifier saved) throws RepoException {
		boolean createCrlf = RepoContext.isAutocrlf(saved);
		GitConfigWrapper config = baseRepository.getSvnConfig();
		config.setSubsectionBoolean("core", null, "autocrlf", createCrlf);
		config.save();
		return createCrlf;
	}

	/**
	 * Opens the detached repository inside the working copy with default proxy and file-system
	 * settings and applies the same reset there.
	 */
	private void updateAttributesFrom(RepoContext baseRepository, Notifier saved) throws RepoException {
		File repoDir = baseRepository.getWorkingCopy().getDetachedRepoDir();
		RepoContext repository = RepoContext.openWorkingCopy(repoDir, ProxySettings.DEFAULT, FileSystemOps.DEFAULT);
		stripAttributes(repository, saved);
	}

	private void resetCheckout(RepoContext baseRepository, CommitInfo info)
			throws RepoException {
		rewind(info);
		updateEntries(baseRepository, info);
		removeMatchingRefs(baseRepository, info);
	}

	/**
	 * The binding is the settings' binding if set, else the remote branch, else the layout's
	 * trunk; nothing is checked out without a local branch name, without a binding, or in a bare
	 * repository.
	 */
	private void applyCheckoutResult(RepoContext repository, CommitInfo info) throws RepoException {
		FetchSettings settings = options.getSettings();
		BranchName checkout = settings.getLocalBranchToCheckout();
		Branch binding = settings.getBranchBindingToCheckout() == null
			? remote == null
				? info.getRemoteConfig().getBranchConfig().getTrunk()
				: remote
			: settings.getBranchBindingToCheckout();
		if (checkout != null && binding != null && !repo.isBare()) {
			// A target revision of -1 means the last revision fetched, which after a retry is the
			// one fetched second.
			long rev = settings.getTargetRevision() == -1
				? info.getLastFetchedRevision()
				: settings.getTargetRevision();
			LayoutFetcher.checkoutBranch(repository, ref, rev, checkout, binding,
					settings.isCreateEmptyDirectories(),
					observer);
		}
	}

	private void backupRemote(BranchEntry entry) throws RepoException {
		GitSvnConfig state = repo.getSvnState();
		// The entry is saved under the name "backup-remote", then the state is written.
		entry.saveConfig(repo, state, "backup-remote");
		state.save();
	}

	private void updateRef(EntryKind ref, Branch branch,
						   long rev, ObjectRef copy) throws RepoException {
		GitSvnConfig state = repo.getSvnState();
		state.setDetached(ref, branch, rev);
		state.setDetachedCommit(copy);
		state.save();
	}

	/**
	 * Returns false as soon as any step finds nothing: no commit for the layout, no .gitattributes
	 * child in its tree, or no id on that child; otherwise compares the blob size with sizeLimit.
	 */
	private static boolean isAttributesTooLarge(RepoContext baseRepository, CommitInfo info) throws RepoException {
		Layout layout = info.getRemoteConfig().getBranchConfig();
		ObjectRef attributes = findAttributesId(baseRepository, layout);
		if (attributes == null)
			return false;

		ObjectRef root = baseRepository.findTreeOfCommit(attributes);

		EmptyCommitFactory loader = new EmptyCommitFactory();
		loader.read(baseRepository, root, false);
		SubmoduleRecord entry = loader.findChild(".gitattributes");
		if (entry == null)
			return false;

		ObjectRef sc = entry.getCommit();
		if (sc == null)
			return false;

		long size = getBlobSize(baseRepository, sc);
		return exceedsSizeLimit(size);
	}

	private static boolean exceedsSizeLimit(long size) {
		return size > sizeLimit;
	}

	private static long getBlobSize(RepoContext baseRepository, ObjectRef sc) throws RepoException {
		return BranchResolver.openBlobLoader(baseRepository
				.getRepository(), sc).getSize();
	}

	// Trunk first, then the first ref that matches a branch spec of the layout
	private static ObjectRef findAttributesId(RepoContext repository, Layout layout) throws RepoException {
		// Returns null when neither the trunk nor any matched ref resolves.
		Branch trunkSpec = layout.getTrunk();
		if (trunkSpec != null) {
			ObjectRef oc = repository.findBlob(trunkSpec.toRef());
			if (oc != null)
				return oc;
		}

		// The lookup uses the matched spec's ref, not refName itself.
		for (BranchName refName : (Collection<BranchName>) repository.listRefs()) {
			Branch binding = layout.findSpecForPath(refName);
			if (binding != null) {
				ObjectRef oc = repository.findBlob(binding.toRef());
				if (oc != null)
					return oc;
			}
		}
	
		return null;
	}
}
