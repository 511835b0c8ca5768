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
	/**
	 * True by default, so a remote is a snapshot only when asked for.
	 */
	private boolean fullLog = true;
	private boolean stripAttributes;
	private String pathnameEncoding;
	private String rewriteUuid;
	private boolean dryRun;
	/**
	 * Negative means the options keep their own threshold.
	 */
	private int attributesThreshold = -1;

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
		// With an original URL, the head URL is paired with it; otherwise the given URLs are used
		// as they are.
		ConfigEntry entryUrls = originalUrl == null ? urls : new TreePair(urls.getHeadUrl(), originalUrl);
		BranchEntry remote = new BranchEntry(remoteName, entryUrls, layout, rewriteUuid, false);
		// Stripping comes first, and the threshold override is built from the stripped options, so
		// both settings apply together.
		Notifier options = stripAttributes ? ReplayEditor.resetRecursive(syncOptions) : syncOptions;
		if (attributesThreshold >= 0) {
			options = new Notifier(options.isProcessExternals(), options.isProcessIgnores(), options.isProcessEols(),
					options.isProcessTags(), options.isProcessOtherProperties(), attributesThreshold);
		}
		// Returns after the remote and options are built and before anything is written.
		if (dryRun) {
			return;
		}
		// Keeps the repository's current bare setting.
		repo.initRepository(remote, repo.isBare(), false, pathnameEncoding, options);
		GitSvnConfig state = repo.getSvnState();
		state.saveSyncOptions(options);
		// Only ever sets the snapshot flag; a full log never clears a flag already stored.
		if (!fullLog) {
			state.setSnapshot(remoteName, true);
		}
		// Sync options and the snapshot flag go out in a single save.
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

	/**
	 * The svn.pathnameencoding written to the Git config; null takes the platform's default.
	 */
	public void setPathnameEncoding(String pathnameEncoding) {
		this.pathnameEncoding = pathnameEncoding;
	}

	/**
	 * The UUID stored as the remote's rewriteUUID; null keeps the server's.
	 */
	public void setRewriteUuid(String rewriteUuid) {
		this.rewriteUuid = rewriteUuid;
	}

	/**
	 * A dry run builds the remote and options but writes nothing.
	 */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	/**
	 * The size up to which svn properties become .gitattributes values in the stored sync
	 * options; a negative value keeps the given options' threshold.
	 */
	public void setAttributesThreshold(int attributesThreshold) {
		this.attributesThreshold = attributesThreshold;
	}
}
