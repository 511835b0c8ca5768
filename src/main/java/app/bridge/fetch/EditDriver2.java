/*
 * Builds tree contexts for replaying a change between two branch revisions onto repository trees.
 * An open call clears the node stack and pushes a root context, based on an existing commit's tree
 * or on an empty base, with a replay editor whose listeners depend on the constructor flags.
 * descend pushes a child context for one path segment, and ascend pops it, writes its tree and
 * records the new id and segment name in the parent's entry. strictMode and deltaSink must be set
 * before opening, because they are read only when the editor is built.
 */
package app.bridge.fetch;

import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.repo.tree.BindingHandler;
import app.repo.tree.EditContext;
import app.repo.tree.ReplayEditor;
import app.repo.tree.ReplayWrapper;
import app.repo.tree.TreeReplay;
import app.git.attributes.ConflictHandler;
import app.git.attributes.ContentHandler;
import app.git.attributes.ExecutableHandler;
import app.git.attributes.ExternalsHandler;
import app.git.attributes.EolPropertyHandler;
import app.git.attributes.IgnoreHandler;
import app.git.attributes.NodeBinding;
import app.git.attributes.RevisionEditor;
import app.git.attributes.SymlinkPropertyHandler;
import app.bridge.svn.core.repo.events.ChangeListener;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.errors.RepoException;

import java.util.Stack;

import org.eclipse.jgit.lib.ObjectId;

public class EditDriver2
{
	private final RepoContext repository;
	private final CommitInfo remote;
	private final RevisionEditor bindingFactory;
	private final boolean keepDeletes;
	private final boolean checkCopies;
	private final boolean detectRenames;
	private final boolean detectMerges;
	private final boolean trackBindings;

	/**
	 * Holds EditContext objects with the root at the bottom; pathStack holds the segment name
	 * pushed with each, "" for the root, and descend and ascend push and pop both together.
	 */
	private final Stack nodeStack;
	private final Stack pathStack;

	/**
	 * The editor made by the last open; flushEditor acts only once one exists.
	 */
	private ReplayEditor currentEditor;
	private boolean strictMode;
	private ChangeListener deltaSink;

	public EditDriver2(RepoContext repository, CommitInfo remote, boolean keepDeletes, boolean checkCopies, boolean detectRenames, boolean detectMerges, boolean trackBindings, RevisionEditor bindingFactory)
	{
		this.repository = repository;
		this.remote = remote;
		this.keepDeletes = keepDeletes;
		this.checkCopies = checkCopies;
		this.detectRenames = detectRenames;
		this.detectMerges = detectMerges;
		this.trackBindings = trackBindings;
		this.bindingFactory = bindingFactory;

		nodeStack = new Stack();
		pathStack = new Stack();
	}

	/**
	 * True when only the root context is on the stack.
	 */
	public boolean isAtRoot()
	{
		return depth() == 1;
	}

	public EditContext currentNode()
	{
		return (EditContext) nodeStack.peek();
	}

	/**
	 * Needs a non-empty stack; at the root it returns the root itself, and for a stack of root, a,
	 * b it returns a.
	 */
	public EditContext parentNode()
	{
		Check.check(nodeStack.size() > 0);

		if (nodeStack.size() == 1)
		{
			return (EditContext) nodeStack.peek();
		}
		else
		{
			return (EditContext) nodeStack.get(nodeStack.size() - 2);
		}
	}

	public void setDeltaSink(ChangeListener listener)
	{
		this.deltaSink = listener;
	}

	public void setStrictMode(boolean v)
	{
		this.strictMode = v;
	}

	/**
	 * Finds the commit at or after toRev on the target branch; when there is none, openCommit
	 * starts from an empty base instead.
	 */
	public EditContext openBetween(Branch fromEntry, long fromRev, Branch toEntry, long toRev) throws RepoException
	{
		openCommit(remote.getRevisionInfo(toEntry.toRef()).getCommitAtOrAfter(toRev), fromEntry, fromRev, toEntry, toRev);
		EditContext head = (EditContext) nodeStack.peek();
		head.enterRoot();
		return head;
	}

	/**
	 * Resolves the branch spec that covers tip, fails with an exception if none does, then
	 * descends once per segment of tip relative to that branch, so the depth ends at one plus the
	 * number of segments.
	 */
	public EditContext openBranch(Branch fromEntry, long fromRev, String tip, long toRev) throws RepoException
	{
		Branch toEntry = remote.getRemoteConfig().getBranchConfig().findSpecForBranchPath(tip);

		if (toEntry == null)
		{
			throw new RepoException("Cannot compute branch binding for " + tip + " for remote " + remote.getRemoteName());
		}

		EditContext top = openBetween(fromEntry, fromRev, toEntry, toRev);

		// Walk down from the branch root to the requested path.
		for (String path : (Iterable<String>) PathUtils.segments(toEntry.relativePath(tip)))
		{
			top = descend(path);
		}

		top.enterRoot();
		return top;
	}

	/**
	 * Starts from an empty base without clearing the stacks first, so the new root is pushed on
	 * top of whatever they hold.
	 */
	public EditContext openRevisionPair(Branch fromEntry, long fromRev, Branch toEntry, long toRev) throws RepoException
	{
		openWithoutBase(fromEntry, fromRev, toEntry, toRev);
		EditContext head = (EditContext) nodeStack.peek();
		head.enterRoot();
		return head;
	}

	/**
	 * Names the current context after the segment and, when its entry is missing, finishes it
	 * before entering the child.
	 */
	public EditContext descend(String path) throws RepoException
	{
		EditContext n = (EditContext) nodeStack.peek();
		n.setName(path);
		SubmoduleRecord s = n.getEntry();

		if (s.isMissing())
		{
			n.finish();
		}

		EditContext next = n.enterChild();
		nodeStack.push(next);
		pathStack.push(path);
		return next;
	}

	/**
	 * Needs at least two contexts on the stack; with only the root, the peek after the pops throws
	 * EmptyStackException.
	 */
	public void ascend() throws RepoException
	{
		String path = (String) pathStack.pop();
		// Writing the child tree yields the id that the parent's entry then points to, so children
		// must be ascended before the parent's own tree is written.
		ObjectRef id = ((EditContext) nodeStack.pop()).writeTree();
		SubmoduleRecord s = ((EditContext) nodeStack.peek()).getEntry();
		s.setCommit(id);
		s.setUrl(path);
		((EditContext) nodeStack.peek()).setEntry(s);
	}

	/**
	 * Writes the top context's tree and returns the resulting id; it does not pop anything.
	 */
	public ObjectRef currentCommit() throws RepoException
	{
		EditContext entry = (EditContext) nodeStack.peek();
		return entry.writeTree();
	}

	public int depth()
	{
		return nodeStack.size();
	}

	public void reset()
	{
		nodeStack.clear();
		pathStack.clear();
	}

	public void flushEditor()
	{
		if (currentEditor != null)
		{
			bindingFactory.finishEdit();
		}
	}

	/**
	 * Clears only the node stack; a null commit means the target branch has nothing at or after
	 * the revision, so there is no base tree.
	 */
	private void openCommit(ObjectRef commit, Branch fromEntry, long fromRev, Branch toEntry, long toRev) throws RepoException
	{
		nodeStack.clear();

		if (commit != null)
		{
			openTree(repository.parseCommit(commit).getTree(), fromEntry, fromRev, toEntry, toRev);
		}
		else
		{
			openWithoutBase(fromEntry, fromRev, toEntry, toRev);
		}
	}

	private void openWithoutBase(Branch fromEntry, long fromRev, Branch toEntry, long toRev) throws RepoException
	{
		EditContext parent = TreeReplay.open(repository);
		currentEditor = createEditor(fromEntry, fromRev, toEntry, toRev);
		ReplayWrapper e = new ReplayWrapper(parent, currentEditor, "", true);
		nodeStack.push(e);
		pathStack.push("");
	}

	/**
	 * Passes fromEntry and fromRev as both the source and the target to attachHandlers, so any
	 * binding properties are loaded for the source revision; createEditorFor passes the real
	 * target instead.
	 */
	private ReplayEditor createEditor(Branch fromEntry, long fromRev, Branch toEntry, long toRev) throws RepoException
	{
		NodeBinding fromInfo = bindingFactory.getHandler(fromEntry);
		fromInfo.setRevision(fromRev);
		currentEditor = new ReplayEditor(repository, bindingFactory, fromInfo, toEntry, toRev);

		return currentEditor = attachHandlers(fromEntry, fromRev, fromEntry, fromRev, fromInfo, currentEditor);
	}

	private ReplayEditor createEditorFor(Branch fromEntry, long fromRev, Branch toEntry, long toRev) throws RepoException
	{
		NodeBinding fromInfo = bindingFactory.getHandler(fromEntry);
		fromInfo.setRevision(fromRev);
		currentEditor = new ReplayEditor(repository, bindingFactory, fromInfo, toEntry, toRev);

		return currentEditor = attachHandlers(fromEntry, fromRev, toEntry, toRev, fromInfo, currentEditor);
	}

	/**
	 * Adds the content, executable and symlink handlers in every case, then one handler per true
	 * flag, then the delta sink last. The conflict handler receives the listener list as it stands
	 * at that point.
	 */
	private ReplayEditor attachHandlers(Branch fromEntry, long fromRev, Branch toEntry, long toRev, NodeBinding fromInfo, ReplayEditor root) throws RepoException
	{
		root.addListener(new ContentHandler());
		root.addListener(new ExecutableHandler());
		root.addListener(new SymlinkPropertyHandler(repository));

		if (keepDeletes)
		{
			root.addListener(new IgnoreHandler(repository));
		}

		if (checkCopies)
		{
			root.addListener(new ExternalsHandler(repository, remote, fromEntry));
		}

		if (detectRenames)
		{
			root.addListener(new EolPropertyHandler(repository, root.getIgnoreRules()));
		}

		if (detectMerges)
		{
			root.addListener(new ConflictHandler(repository, root.getIgnoreRules(), root.getListeners()));
		}

		if (trackBindings)
		{
			BindingHandler decorator = new BindingHandler(fromInfo, bindingFactory.loadProperties(toEntry, toRev));
			root.addListener(decorator);
		}

		if (deltaSink != null)
		{
			root.addListener(deltaSink);
		}

		// Reads strictMode now, so later calls to setStrictMode do not change editors already
		// built.
		root.setDirty(strictMode);
		return root;
	}

	/**
	 * A null tree id falls back to the empty-base path, as a missing commit does.
	 */
	private void openTree(ObjectId id, Branch fromEntry, long fromRev, Branch toEntry, long toRev) throws RepoException
	{
		if (id == null)
		{
			openWithoutBase(fromEntry, fromRev, toEntry, toRev);
		}
		else
		{
			TreeReplay parent = new TreeReplay(repository, ObjectRef.fromNonZero(id));
			currentEditor = createEditorFor(fromEntry, fromRev, toEntry, toRev);
			ReplayWrapper e = new ReplayWrapper(parent, currentEditor, "", true);
			nodeStack.push(e);
			pathStack.push("");
		}
	}

}
