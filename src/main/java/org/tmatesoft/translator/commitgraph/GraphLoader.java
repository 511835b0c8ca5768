/*
 * Loads a RefSnapshot for a repository, failing with RepoException.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.RepoContext;
import app.errors.RepoException;

public interface GraphLoader
{

	public abstract RefSnapshot loadGraph(RepoContext repository) throws RepoException;
}
