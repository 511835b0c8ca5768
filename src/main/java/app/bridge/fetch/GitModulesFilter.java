/*
 * Traversal filter that accepts every path except the exact name ".gitsvnextmodules", for files
 * and directories alike.
 */
package app.bridge.fetch;

import app.repo.ops.Branch;

public class GitModulesFilter extends TraversalFilter
{

		
	@Override
	public boolean accepts(Branch parentBranch, String path, boolean isFile)
	{

		if (".gitsvnextmodules".equals(path))
			return false;

		return true;
	}

}
