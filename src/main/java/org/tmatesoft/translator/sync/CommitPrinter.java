/*
 * Commit handler that prints each commit's hex object id on its own line.
 */
package org.tmatesoft.translator.sync;

import org.eclipse.jgit.revwalk.RevCommit;

final class CommitPrinter implements CommitHandler {
    @Override
    public void handle(RevCommit commit) {
        System.out.println(commit.name());
    }
}
