/*
 * Converts symlinks between a tree SYMLINK entry and a blob whose content is "link " plus the
 * target, with svn:special set to "*". onScan rewrites each SYMLINK blob with the prefix and
 * records its path, and onProperty records paths given svn:special from outside. onCheckout later
 * applies those records to entries directly under a directory and then forgets them. getProperties
 * reports svn:special for SYMLINK entries and recorded paths.
 */
package app.git.attributes;

import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.repo.ops.NodeKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.repo.tree.EditContext;
import app.errors.RepoException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class SymlinkPropertyHandler extends AbstractNoOpHandler {
	private static final Map specialPropertyMap;
	private static final String linkPrefix;
	private final RepoContext store;
	/**
	 * Maps a path to its svn:special value. onScan and onProperty fill it, and onCheckout removes
	 * records one by one as it applies them.
	 */
	private final Map symlinkTargets;

	static {
		specialPropertyMap = Collections.singletonMap("svn:special", SVNPropertyValue.create("*"));
		linkPrefix = "link ";
	}

	public SymlinkPropertyHandler(RepoContext store) {
		this.store = store;
		this.symlinkTargets = new HashMap();
	}

	@Override
	public boolean handles(String name) {
		return "svn:special".equals(name);
	}

	@Override
	public void onCheckout(EditContext editContext, String path) throws RepoException {
		Iterator targets = this.symlinkTargets.keySet().iterator();

		while (targets.hasNext()) {
			String target = (String)targets.next();
			if (PathUtils.isPathPrefix(target, path, true)) {
				String relPath = PathUtils.relativize(path, target);
				// Only a non-empty, single-component relative path is handled, e.g. "link" but not
				// "sub/link"; deeper targets wait for their own directory.
				if (relPath != null && relPath.length() != 0 && !relPath.contains("/")) {
					editContext.setName(relPath);
					SubmoduleRecord submoduleRecord = editContext.getEntry();
					if (!submoduleRecord.isMissing()) {
						NodeKind sourceNodeKind = submoduleRecord.getState();
						if (sourceNodeKind.isBlob()) {
							SVNPropertyValue symlinkFlag = (SVNPropertyValue)this.symlinkTargets.get(target);
							ObjectRef symlinkBlob = this.readSymlinkBlob(submoduleRecord.getCommit());
							// isFile means the entry is already a SYMLINK, and isLink means a
							// property was recorded and the blob carries the prefix. Both together
							// strip the prefix, SYMLINK alone becomes FILE, and isLink alone
							// becomes SYMLINK. With neither, the entry is left unchanged.
							boolean isFile = sourceNodeKind == NodeKind.SYMLINK;
							boolean isLink = symlinkFlag != null && symlinkBlob != null;
							if (isFile && isLink) {
								submoduleRecord.setCommit(symlinkBlob);
							} else if (isFile && !isLink) {
								submoduleRecord.setState(NodeKind.FILE);
							} else if (isLink) {
								submoduleRecord.setState(NodeKind.SYMLINK);
								submoduleRecord.setCommit(symlinkBlob);
							}
						}
					}

					// Removed through the iterator even when the entry is missing, so each record
					// is applied at most once.
					targets.remove();
				}
			}
		}

	}

	@Override
	public Map getProperties(EditContext editContext, String path) throws RepoException {
		return editContext.getEntry().getState() != NodeKind.SYMLINK && this.symlinkTargets.get(path) == null
				? SubmoduleRecord.NO_PROPERTIES
				: specialPropertyMap;
	}

	@Override
	public void onScan(EditContext editContext, String path, boolean incremental) throws RepoException {
		// Visits entries from the start until the first one reported missing.
		editContext.reset();

		while(true) {
			editContext.advance();
			SubmoduleRecord submoduleRecord = editContext.getEntry();
			if (!submoduleRecord.isMissing()) {
				if (submoduleRecord.getState() != NodeKind.SYMLINK) {
					continue;
				}

				submoduleRecord.setCommit(this.writeSymlinkBlob(submoduleRecord.getCommit()));
				this.symlinkTargets.put(PathUtils.joinPath(path, submoduleRecord.getUrl()), SVNPropertyValue.create("*"));
				continue;
			}

			return;
		}
	}

	@Override
	public void onProperty(EditContext editContext, String path, String name, SVNPropertyValue value) {
		this.symlinkTargets.put(path, value);
	}

	private ObjectRef readSymlinkBlob(ObjectRef objectRef) throws RepoException {
		byte[] content = this.store.readBlob(objectRef);
		String str = new String(content);
		// Returns null when the prefix is absent, which onCheckout treats as not a link. Both blob
		// methods decode and encode with the platform default charset.
		if (!str.startsWith(linkPrefix)) {
			return null;
		} else {
			byte[] targetRef = str.substring(linkPrefix.length()).getBytes();
			return this.store.writeBlob(targetRef);
		}
	}

	private ObjectRef writeSymlinkBlob(ObjectRef objectRef) throws RepoException {
		byte[] content = this.store.readBlob(objectRef);
		String str = new String(content);
		byte[] targetRef = ("link " + str).getBytes();
		return this.store.writeBlob(targetRef);
	}
}
