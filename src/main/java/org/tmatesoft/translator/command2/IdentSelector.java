/*
 * Strategy for choosing the person identity for a branch in the plain, default and merged cases.
 * DEFAULT returns the commit's author-or-committer ident.
 */
package org.tmatesoft.translator.command2;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.RefEntry;

public interface IdentSelector {

    public static final IdentSelector DEFAULT = new AuthorIdentSelector();

    public abstract PersonIdent selectAuthor(RefEntry refEntry, NodeInfo nodeInfo);

    public abstract PersonIdent selectDefaultAuthor(RefEntry refEntry, NodeInfo baseNodeInfo);

    public abstract PersonIdent selectMergedAuthor(RefEntry refEntry, NodeInfo baseNodeInfo, NodeInfo nodeInfo);

}
