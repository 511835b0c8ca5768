/*
 * Default IdentSelector: each method ignores the branch and any base commit and returns the
 * commit's author-or-committer ident.
 */
package org.tmatesoft.translator.command2;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.RefEntry;

final class AuthorIdentSelector implements IdentSelector {

    public PersonIdent selectAuthor(RefEntry branch, NodeInfo commitInfo) {
        return commitInfo.getAuthorOrCommitter();
    }

    public PersonIdent selectDefaultAuthor(RefEntry branch, NodeInfo commitInfo) {
        return commitInfo.getAuthorOrCommitter();
    }

    /**
     * The merged case takes its identity from the merged commit, never from the base.
     */
    public PersonIdent selectMergedAuthor(RefEntry branch, NodeInfo baseCommitInfo, NodeInfo commitInfo) {
        return selectAuthor(branch, commitInfo);
    }
}
