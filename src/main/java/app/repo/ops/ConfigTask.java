package app.repo.ops;

import app.errors.RepoException;
import app.soldevel.BranchEntry;
import app.soldevel.ConfigEntry;
import app.soldevel.GitSvnConfig;
import app.soldevel.Layout;
import app.soldevel.RepoContext;
import app.soldevel.TreePair;
import app.repo.tree.ReplayEditor;

/**
 * Configures a repository to mirror an svn remote: creates the repository when it has no config
 * yet, adds the remote with its URLs and layout, and stores which properties the sync translates
 * and whether the remote is a snapshot.
 */
public class ConfigTask extends AbstractOperation {
	private final ConfigEntry urls;
	private final Layout layout;
	private final EntryKind remoteName;
	private final Notifier syncOptions;
	private SvnUrl originalUrl;
	private boolean fullLog = true;
	private boolean stripAttributes;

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
		ConfigEntry entryUrls = originalUrl == null ? urls : new TreePair(urls.getHeadUrl(), originalUrl);
		BranchEntry remote = new BranchEntry(remoteName, entryUrls, layout, null, false);
		Notifier options = stripAttributes ? ReplayEditor.resetRecursive(syncOptions) : syncOptions;
		repo.initRepository(remote, repo.isBare(), false, null, options);
		GitSvnConfig state = repo.getSvnState();
		state.saveSyncOptions(options);
		if (!fullLog) {
			state.setSnapshot(remoteName, true);
		}
		state.save();
	}

	/**
	 * The URL the remote's revisions are recorded under when it differs from the URL it is read
	 * from; null keeps them the same.
	 */
	public void setOriginalUrl(SvnUrl originalUrl) {
		this.originalUrl = originalUrl;
	}

	/**
	 * Without the full log the remote is marked as a snapshot.
	 */
	public void setFullLog(boolean fullLog) {
		this.fullLog = fullLog;
	}

	/**
	 * Stored sync options then have eol and other property translation turned off, as a detached
	 * checkout does for a too large .gitattributes.
	 */
	public void setStripAttributes(boolean stripAttributes) {
		this.stripAttributes = stripAttributes;
	}
}
