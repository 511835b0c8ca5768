/*
 * Forwards DeltaEditor calls to a delegate except for subtrees that the subclass rejects through
 * acceptPath. A rejected begin or open calls filter.enter(). While filter.isActive() holds, every
 * further open also calls enter and every close calls exit, so opens and closes stay paired. The
 * delegate therefore sees no opens, closes, property changes or text deltas inside a skipped
 * subtree. Absent entries, targetRevision, abortEdit and flush carry no nesting and pass through
 * unconditionally.
 */
package app.bridge.fetch;

import app.errors.CancelException;
import app.errors.RepoException;
import app.repo.ops.Branch;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class FilteringEditor implements DeltaEditor 
{
	private final DeltaEditor delegate;
	/**
	 * Consulted by every filtered method to tell whether calls fall inside a skipped subtree;
	 * starts as TraversalFilter.deleteFilter.
	 */
	private TraversalFilter filter;

	/**
	 * Checks whether the given path be forwarded to the
	 * delegate editor's corresponding method
	 *
	 * @param   path    the path in question
	 * @param   isFile  true if the path is a file
	 * @return      true if the path be included
	 */
	protected abstract boolean acceptPath(String path, boolean isFile);


	public FilteringEditor(DeltaEditor delegate) { this.delegate = delegate; filter = TraversalFilter.deleteFilter;}


	/**
	 * Sets the traversal filter
	 *
	 * @param   filter  the filter to use
	 */
	public void setFilter(TraversalFilter filter)
	{
		this.filter = filter;
	}


	public void beginNode(Branch branch, String copyFrom, long copyRev)  throws RepoException
	{

		// Branch paths are checked as directories; a rejected branch enters the filter, so its
		// finishNode is swallowed instead of reaching the delegate.
		if (filter.isActive() || !acceptPath(branch.getPath(), false)){
			filter.enter();
		 return;
		}
 
		 delegate.beginNode(branch, copyFrom, copyRev);
	}

	public void beginNodeRevision(Branch branch, long rev)  throws RepoException, SVNException
	{
		if (filter.isActive() || !acceptPath(branch.getPath(), false)){
			filter.enter();
		return;} 
 
		delegate.beginNodeRevision(branch, rev);
	}

	public void finishNode() throws RepoException
	{
		if (filter.isActive())
		{
			filter.exit();
			return;
		}
		// Delegates only when the branch was not filtered, so the delegate finishes only nodes it began.
		delegate.finishNode();
	}
	public void endNode(Branch branch) throws RepoException
	{
		// A branch deletion has no matching close, so it neither enters nor exits the filter; it
		// is only dropped when inside a skipped subtree or rejected.
		if (filter.isActive() || !acceptPath(branch.getPath(), false)) 
		{
			return;
		}
 		delegate.endNode(branch);
	}


	public void targetRevision(final long rev) throws CancelException, SVNException
	{
		delegate.targetRevision(rev);
	}


	public void openRoot(final long rev) throws RepoException, IOException, SVNException
	{
		// The root is tested as the empty path; rejecting it skips the whole edit, and the later
		// closeEdit then exits instead of delegating.
		if (filter.isActive() || !acceptPath("", false)){

		filter.enter();
		return;} delegate.openRoot(rev);
	}


	public void deleteEntry(
		final String        path,
		final long          rev)
		throws RepoException, IOException, SVNException
	{
		// A delete opens nothing, so a rejected path is dropped without touching the filter.
		if (filter.isActive() || !acceptPath(path, false))
			return;

		delegate.deleteEntry(path, rev);
	}


	public void absentDir(String path) throws RepoException, IOException, SVNException
	{
		// Absent entries are forwarded even inside a skipped subtree, since no path check or
		// filter state is applied here.
		delegate.absentDir(path);
	}


	public void absentFile(String path) throws RepoException, IOException, SVNException
	{
		delegate.absentFile(path);
	}


	public void addDir(String path, String copyFrom, long copyRev) throws RepoException, IOException, SVNException
	{
		if (filter.isActive() || !acceptPath(path, false))
 		{filter.enter();
			return;}

		delegate.addDir(path, copyFrom, copyRev);
	}


	public void openDir(String path, long rev)  throws RepoException, IOException, SVNException
	{
		if (filter.isActive() || !acceptPath(path, false))
 		{filter.enter();
			return;}

		delegate.openDir(path, rev);
	}


	public void changeDirProperty(String key, SVNPropertyValue value) throws RepoException, IOException, SVNException
	{
		// Property changes are not path-checked; they follow the enclosing open and reach the
		// delegate only when that open was forwarded.
		if (filter.isActive()){
		 return;}

		delegate.changeDirProperty(key, value);
	}


	public void closeDir() throws RepoException, IOException, SVNException
	{
		// Every close seen while active pairs with an enter from a skipped open, so one exit
		// unwinds one level.
		if (filter.isActive())
		{filter.exit();
			return;}

		delegate.closeDir();
	}


	public void addFile(
		final String        path,
		final String        copyFrom,
		final long          copyRevision)
		throws RepoException, IOException, SVNException
	{
		if (filter.isActive() || !acceptPath(path, true))
		{
 			filter.enter();
			return;
		}

		delegate.addFile(path, copyFrom, copyRevision);
	}


	public void openFile(final String path, final long expectedRevision) throws RepoException, IOException, SVNException
	{
		if (filter.isActive() || !acceptPath(path, true))
	 {
			filter.enter();
			return;}

		delegate.openFile(path, expectedRevision);
	}


	public void changeFileProperty(String path, String key, SVNPropertyValue value)
		throws RepoException, IOException, SVNException
	{
		if (filter.isActive()){
		 return;

		}

		delegate.changeFileProperty(path, key, value);
	}


	public void closeFile(String path, String md5) throws RepoException, IOException, SVNException
	{
		if (filter.isActive())
		{
			filter.exit();
			return;
		}

		delegate.closeFile(path, md5);
	}


	public SVNCommitInfo closeEdit() throws RepoException, IOException, SVNException
	{
		if (filter.isActive())
		{ 
			filter.exit();
			return null;
		}

		return delegate.closeEdit();
	}


	public void abortEdit() throws RepoException, IOException, SVNException
	{
 		delegate.abortEdit();
	}


	public void applyTextDelta(String path, String base) throws RepoException, IOException, SVNException
	{
		if (filter.isActive()){
		 return;

		}
		delegate.applyTextDelta(path, base);
	}


	/**
	 * Returns null instead of a stream for skipped files, so the caller gets nothing to write
	 * window data to.
	 */
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws RepoException, IOException, SVNException
	{
		if (filter.isActive()){
		 return null;

		}
		return delegate.textDeltaChunk(path, diffWindow);
	}


	public void textDeltaEnd(String path) throws RepoException, IOException, SVNException
	{
		if (filter.isActive()){
		 return;

		}
		delegate.textDeltaEnd(path);
	}

	/**
	 * Flush always reaches the delegate, whatever the filter state.
	 */
	public void flush() throws RepoException
	{
		delegate.flush();
	}

}
