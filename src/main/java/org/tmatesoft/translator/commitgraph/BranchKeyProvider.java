/*
 * Supplies the SourceKind that CommitGraphPath matches against each processor's type.
 */
package org.tmatesoft.translator.commitgraph;

public interface BranchKeyProvider
{

	public abstract SourceKind getKey();
}
