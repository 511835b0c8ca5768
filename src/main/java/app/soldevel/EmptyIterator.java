package app.soldevel;

import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Iterator over nothing: hasNext is always false, next returns null instead of throwing, and
 * remove is unsupported.
 */
class EmptyIterator implements Iterator
{
	@Override
	public boolean hasNext()
	{
		return false;
	}

	@Override
	public RevCommit next()
	{
		return null;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
