/*
 * Broadcasts delta-editor callbacks to a list of child editors while following which branch the
 * drive is inside. Directory calls made while no branch is active are looked up in the layout, and
 * a match starts a branch node; deleting a branch path outside a node ends it. Inside a branch,
 * currentPath tracks the position relative to the branch root, and a composite filter suppresses
 * excluded subtrees. Opening and content calls go to editors in registration order, while the
 * closing calls closeDir, closeFile, closeEdit and finishNode use rootEditors order. Editing calls
 * other than abortEdit and flush check for cancellation first.
 */
package app.bridge.fetch;

import app.soldevel.Check;
import app.soldevel.Layout;
import app.soldevel.PathUtils;
import app.repo.ops.Branch;
import app.repo.ops.ChangeKind;
import app.repo.ops.ProgressMonitor;
import app.repo.ops.ReceiveStats;
import app.errors.CancelException;
import app.errors.RepoException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class FanoutEditor implements DeltaEditor
{
	/**
	 * Receives every opening, content, node and abort call, in the order the editors were added.
	 */
	private final List editors;
	// Editors in the order the closing calls are passed to them.
	private final List rootEditors;

	/**
	 * While active, it marks the drive as inside an excluded subtree; enter and exit track each
	 * file or directory opened inside it so the matching close can leave it.
	 */
	private final CompositeFilter skipper;
	/**
	 * Checked for cancellation at the start of most calls, and given a report for each change kind
	 * with the revision, the path, whether a branch is active, and the total from auth.
	 */
	private final ProgressMonitor validator;

	private ReceiveStats auth;

	/**
	 * -1 means the insertion slot in rootEditors is not yet fixed; the first insertEditor call
	 * fixes it, and addBranch clears it.
	 */
	private int insertIndex;
	private Branch currentEntry;
	/**
	 * Counts the directories forwarded below the branch root; a closeDir seen at zero closes the
	 * branch root itself.
	 */
	private int depth;
	private final Layout source;
	/**
	 * The first openRoot starts the root node with beginNode, and later ones with
	 * beginNodeRevision, until setRootOpened resets it.
	 */
	private boolean rootOpened;
	private String currentPath;
	/**
	 * Taken from targetRevision and used only in progress reports.
	 */
	private long revision;

	public FanoutEditor(Layout source, ProgressMonitor validator, ReceiveStats auth)
	{
		this.editors = new ArrayList();
		this.rootEditors = new ArrayList();
		this.validator = validator;
		this.auth = auth;
		this.source = source;

		currentEntry = null;
		depth = 0;
		insertIndex = -1;
		rootOpened = false;
		skipper = new CompositeFilter();
	}

	/**
	 * Clears the branch state after the children finish, so the next directory call outside a
	 * branch is looked up in the layout again.
	 */
	public void finishNode() throws RepoException
	{
		validator.checkCanceled();
		Iterator iter = rootEditors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.finishNode();
		}

		currentPath = "";
		currentEntry = null;
	}

	public void endNode(Branch id) throws RepoException
	{
		validator.checkCanceled();
		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.endNode(id);
		}

		currentPath = "";
		currentEntry = null;
	}

	/**
	 * Resets depth and path before forwarding, so the branch root directory is position "" with
	 * nothing yet forwarded below it.
	 */
	public void beginNode(Branch id, String p, long rev) throws RepoException
	{
		validator.checkCanceled();
		currentEntry = id;
		depth = 0;
		currentPath = "";
		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.beginNode(id, p, rev);
		}
	}

	public void beginNodeRevision(Branch id, long rev) throws RepoException, SVNException
	{
		validator.checkCanceled();
		currentEntry = id;
		depth = 0;
		currentPath = "";
		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.beginNodeRevision(id, rev);
		}
	}

	/**
	 * Appends the editor to both lists, so it closes in the same order as it opens, and clears
	 * insertIndex so the next insertEditor call recomputes its slot.
	 */
	public void addBranch(DeltaEditor start)
	{
		insertIndex = -1;
		editors.add(start);
		rootEditors.add(start);
	}

	// Places the editor ahead of the last editor present at the first insertion in the closing order.
	public void insertEditor(DeltaEditor node)
	{
		editors.add(node);

		if (rootEditors.size() == 0)
		{
			rootEditors.add(node);
		}
		else
		{
			// Example: with rootEditors A, B, inserting X fixes the slot at 1, giving A, X, B;
			// inserting Y then gives A, Y, X, B, so later inserts close ahead of earlier ones but
			// all close before B.
			if (insertIndex == -1)
			{
				insertIndex = rootEditors.size() - 1;
			}

			rootEditors.add(insertIndex, node);
		}
	}

	public void targetRevision(long rev) throws CancelException, SVNException
	{
		validator.checkCanceled();
		revision = rev;
		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.targetRevision(rev);
		}
	}

	/**
	 * The branch spec for the empty path stands for the repository root; with none, the call is
	 * dropped entirely, including the forwarding to children.
	 */
	public void openRoot(long rev) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();
		Branch root = source.findSpecForRef("");

		if (root == null)
		{
			return;
		}

		if (!rootOpened)
		{
			rootOpened = true;
			beginNode(root, null, -1);
		}
		else
		{
			beginNodeRevision(root, rev);
		}

		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.openRoot(rev);
		}
	}

	/**
	 * Reports before any filtering; the filter sees the base name joined to currentPath without
	 * currentPath itself changing, since a deletion opens nothing.
	 */
	public void deleteEntry(String p, long rev) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();
		validator.report(revision, p, currentEntry != null, ChangeKind.DELETE_ENTRY, auth.getTotal());

		if (currentEntry != null && (skipper.isActive() || skipper.accepts(currentEntry, PathUtils.joinPath(currentPath, PathUtils.baseName(p)), false)))
		{
			return;
		}

		// Outside a branch, deleting a path that maps to a branch spec ends that node; no
		// deleteEntry reaches the children in that case.
		if (currentEntry == null)
		{
			Branch id = source.findSpecForRef(p);

			if (id != null)
			{
				endNode(id);
			}

			return;
		}
		else
		{
			Iterator iter = editors.iterator();

			while (iter.hasNext())
			{
				DeltaEditor node = (DeltaEditor) iter.next();
				node.deleteEntry(p, rev);
			}
		}
	}

	/**
	 * Forwarded even outside a branch and inside a skipped subtree.
	 */
	public void absentDir(String p) throws RepoException, IOException, SVNException
	{
		Check.getLogger().debug("Absent dir: " + p);
		validator.checkCanceled();
		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.absentDir(p);
		}
	}

	public void absentFile(String path) throws RepoException, IOException, SVNException
	{
		Check.getLogger().debug("Absent file: " + path);
		validator.checkCanceled();
		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.absentFile(path);
		}
	}

	public void addDir(String name, String p2, long rev) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();

		// The directory that maps to a branch becomes the node root: it is not forwarded as addDir
		// and does not change currentPath, and the children get beginNode instead.
		if (currentEntry == null)
		{
			Branch entry = source.findSpecForRef(name);
			validator.report(revision, name, entry != null, ChangeKind.ADD_DIR, auth.getTotal());

			if (entry == null)
			{
				return;
			}

			beginNode(entry, p2, rev);
			depth = 0;
			return;
		}
		else
		{
			if (p2 != null)
			{
				Check.getLogger().debug("addDir is called with path=" + name + ", copyFromPath=" + p2 + ", copyFromRevision=" + rev);
			}
		}

		currentPath = PathUtils.joinPath(currentPath, PathUtils.baseName(name));

		// A skipped directory enters the filter and leaves depth unchanged, so its closeDir exits
		// the filter instead of being forwarded.
		if (skipper.isActive() || skipper.accepts(currentEntry, currentPath, false))
		{
			skipper.enter();
			return;
		}
		else
		{
			Iterator iter = editors.iterator();

			while (iter.hasNext())
			{
				DeltaEditor node = (DeltaEditor) iter.next();
				node.addDir(name, p2, rev);
			}

			++depth;
		}
	}

	public void openDir(String name, long rev) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();

		// Handled like addDir, except that a matched branch starts with beginNodeRevision, as an
		// existing branch opened at rev.
		if (currentEntry == null)
		{
			Branch id = source.findSpecForRef(name);
			validator.report(revision, name, id != null, ChangeKind.OPEN_DIR, auth.getTotal());

			if (id == null)
			{
				return;
			}

			beginNodeRevision(id, rev);
			depth = 0;
			return;
		}

		currentPath = PathUtils.joinPath(currentPath, PathUtils.baseName(name));

		if (skipper.isActive() || skipper.accepts(currentEntry, currentPath, false))
		{
			skipper.enter();
			return;
		}

		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.openDir(name, rev);
		}

		++depth;
	}

	public void changeDirProperty(String name, SVNPropertyValue value) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();

		if (currentEntry == null)
		{
			return;
		}

		// Tests the filter on the current directory's path without entering it, since a property
		// change opens nothing.
		if (skipper.isActive() || skipper.accepts(currentEntry, currentPath, false))
		{
			return;
		}

		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.changeDirProperty(name, value);
		}
	}

	public void closeDir() throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();

		if (currentEntry == null)
		{
			return;
		}

		// Trims currentPath even when the call is not forwarded, keeping it matched to the add and
		// open calls.
		currentPath = PathUtils.parentPath(currentPath);

		if (skipper.isActive())
		{
			skipper.exit();
			return;
		}
		else if (depth == 0)
		{
			finishNode();
			return;
		}

		Iterator iter = rootEditors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.closeDir();
		}

		--depth;
	}

	public void addFile(String path, String p2, long rev) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();
		validator.report(revision, path, currentEntry != null, ChangeKind.ADD_FILE, auth.getTotal());

		if (currentEntry == null)
		{
			return;
		}

		currentPath = PathUtils.joinPath(currentPath, PathUtils.baseName(path));

		// Passes true as the filter's last argument, where directory calls pass false; a skipped
		// file enters the filter so its closeFile can exit it.
		if (skipper.isActive() || skipper.accepts(currentEntry, currentPath, true))
		{
			skipper.enter();
			return;
		}

		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.addFile(path, p2, rev);
		}
	}

	public void openFile(String path, long rev) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();
		validator.report(revision, path, currentEntry != null, ChangeKind.OPEN_FILE, auth.getTotal());

		if (currentEntry == null)
		{
			return;
		}

		currentPath = PathUtils.joinPath(currentPath, PathUtils.baseName(path));

		if (skipper.isActive() || skipper.accepts(currentEntry, currentPath, true))
		{
			skipper.enter();
			return;
		}

		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.openFile(path, rev);
		}
	}

	public void changeFileProperty(String path, String name2, SVNPropertyValue value) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();
		validator.report(revision, path, currentEntry != null, ChangeKind.CHANGE_FILE_PROPERTY, auth.getTotal());

		// Only the active-skip state is checked, not the filter against this path.
		if ((currentEntry == null) || skipper.isActive())
		{
			return;
		}

		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.changeFileProperty(path, name2, value);
		}
	}

	public void closeFile(String path, String chksum) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();

		if (currentEntry == null)
		{
			return;
		}

		currentPath = PathUtils.parentPath(currentPath);

		if (skipper.isActive())
		{
			skipper.exit();
			return;
		}

		Iterator iter = rootEditors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.closeFile(path, chksum);
		}
	}

	/**
	 * Returns the last non-null commit info in rootEditors order, or null if every child returned
	 * null.
	 */
	public SVNCommitInfo closeEdit() throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();

		SVNCommitInfo ci = null;

		Iterator iter = rootEditors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			SVNCommitInfo nci = node.closeEdit();

			if (nci != null)
			{
				ci = nci;
			}
		}

		return ci;
	}

	/**
	 * Skips the cancellation check, so an abort can still reach every child after a cancel.
	 */
	public void abortEdit() throws RepoException, IOException, SVNException
	{
		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.abortEdit();
		}
	}

	public void applyTextDelta(String path, String chksum) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();
		validator.report(revision, path, currentEntry != null, ChangeKind.APPLY_TEXT_DELTA, auth.getTotal());

		if (currentEntry == null)
		{
			return;
		}

		if (skipper.isActive())
		{
			return;
		}

		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.applyTextDelta(path, chksum);
		}
	}

	/**
	 * Every child receives the diff window; the last non-null stream is returned, and null is
	 * returned outside a branch or while skipping.
	 */
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diff) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();

		OutputStream ds = null;

		if (currentEntry == null)
		{
			return null;
		}

		if (skipper.isActive())
		{
			return null;
		}

		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			OutputStream out = node.textDeltaChunk(path, diff);

			if (out != null)
			{
				ds = out;
			}
		}

		return ds;
	}

	public void textDeltaEnd(String path) throws RepoException, IOException, SVNException
	{
		validator.checkCanceled();

		if (currentEntry == null)
		{
			return;
		}

		if (skipper.isActive())
		{
			return;
		}

		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.textDeltaEnd(path);
		}
	}

	public void setRootOpened(boolean v)
	{
		this.rootOpened = v;
	}

	public Branch getCurrentEntry()
	{
		return currentEntry;
	}

	public String getCurrentPath()
	{
		return currentPath;
	}

	public void flush() throws RepoException
	{
		Iterator iter = editors.iterator();

		while (iter.hasNext())
		{
			DeltaEditor node = (DeltaEditor) iter.next();
			node.flush();
		}
	}

	/**
	 * Adds the filter to the composite and returns whatever addFilter reports.
	 */
	public boolean shouldSkip(TraversalFilter check)
	{
		return skipper.addFilter(check);
	}

}
