package app.repo.ops;

import app.errors.RepoException;
import app.soldevel.BranchEntry;
import app.soldevel.ConfigEntry;
import app.soldevel.GitSvnConfig;
import app.soldevel.Layout;
import app.soldevel.RepoContext;
import app.soldevel.TreePair;

/**
 * Configures a repository to mirror an svn remote: creates the repository when it has no config
 * yet, adds the remote with its URLs and layout, and stores which properties the sync translates.
 */
public class ConfigTask extends AbstractOperation {
	private final ConfigEntry urls;
	private final Layout layout;
	private final EntryKind remoteName;
	private final Notifier syncOptions;

	public ConfigTask(RepoContext repo, SvnUrl url, Layout layout, EntryKind remoteName, Notifier syncOptions) {
		this(repo, new TreePair(url, null), layout, remoteName, syncOptions);
	}

	public ConfigTask(RepoContext repo, ConfigEntry urls, Layout layout, EntryKind remoteName, Notifier syncOptions) {
		super(repo);
		this.urls = urls;
		this.layout = layout;
		this.remoteName = remoteName;
		this.syncOptions = syncOptions;
	}

	@Override
	protected void prepare() {
	}

	@Override
	protected void execute(ProgressMonitor monitor) throws RepoException {
		BranchEntry remote = new BranchEntry(remoteName, urls, layout, null, false);
		repo.initRepository(remote, repo.isBare(), false, null, syncOptions);
		GitSvnConfig state = repo.getSvnState();
		state.saveSyncOptions(syncOptions);
		state.save();
	}
}
